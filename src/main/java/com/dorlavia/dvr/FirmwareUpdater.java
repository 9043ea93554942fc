/*
 * Checks a remote server for newer app and camera firmware, downloads firmware and MCU zip
 * packages into a local firmware folder, and pushes their unpacked files to the camera over
 * SocketService. One shared instance holds the server and local version state. setContext must run
 * first: it fixes the storage paths, creates the folders and registers mReceiver, and most methods
 * read the static context. Update checks and downloads run on new threads and report back only
 * through broadcasts. The upgrade in startUpgrade is a command-and-ack protocol: each command goes
 * out through SocketService, the worker thread spins on a volatile flag, and mReceiver or mHandler
 * sets that flag when the camera's ack broadcast arrives, while paused, set by a socket disconnect
 * or a timeout, ends any wait early.
 */
package com.dorlavia.dvr;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtained through getInstance, which builds one shared instance lazily. Its fields carry state
 * between the check, download and upgrade calls, so downloadFirmware, for example, relies on the
 * hasNew flags and file names set by the last version check.
 */
public class FirmwareUpdater {
    /**
     * Computed once at class load from external storage, unlike tmpDir, which can fall back to
     * internal storage. Finished zips and their extracted files both live here, and the local
     * version scans read only this folder.
     */
    private static final String firmwareDir = Environment.getExternalStorageDirectory()+"/CarDVR/Firmware"; //固件存放路径
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile FirmwareUpdater instance = null;
    /**
     * Static and set only by the first setContext call. The static isNetworkAvailable also depends
     * on it, so these methods throw a NullPointerException if called before setContext.
     */
    private static Context mContext = null;
    /**
     * Downloads are written here under their final names and are renamed into firmwareDir only
     * once complete, so a file left here is a partial download that hasLocalFirmwareForRemote can
     * find for a resume.
     */
    private static String tmpDir = null; //临时存放固件包路径

    /**
     * Set from the last entry of the app version JSON whenever it parses; other classes can read
     * it without an instance.
     */
    public static String latestAppVersion = null;
    /**
     * Set by isNetworkAvailable and true only for a mobile connection, in which case parseAppJson
     * picks the mobile-specific update action.
     */
    private static boolean isMobileNetwork = false; //判断网络状态

    /**
     * Taken once at construction; every camera command and every binary chunk goes through it.
     */
    private SocketService mSocketService = SocketService.getInstance();

    //固件基本信息
    private String apkName = null;
    private String mcuName = null;
    private String firmwareName = null;
    private String errorCode = null;
    /**
     * Server versions parsed in parseFirmwareJson. They stay 0 until a check succeeds and keep
     * their previous values when a later JSON fails to parse.
     */
    private int firmwareVersion = 0;
    private int mcuVersion = 0;
    /**
     * Rewritten on each scan by getLocalFirmwareVersion and getLocalMcuVersion, with -1 when no
     * matching zip exists; isSameVersion and getLocalVersionInfo read whatever the last scan left.
     */
    private int localFirmwareVersion = 0;
    private int localMcuVersion = 0;
    /**
     * Sizes in bytes: the server sizes come from the JSON, and the local ones are the lengths of
     * the newest local zips. They feed the size text of getFirmwareInfo and getLocalVersionInfo.
     */
    private long mcuSize = 0, firmwareSize = 0, localMcuSize = 0, localFirmwareSize = 0;
    /**
     * Set only when hasLocalFirmwareForRemote finds a temp zip for the server version;
     * downloadFirmwareFile uses it as the Range start.
     */
    private long partialFirmwareSize = 0; //已下载的固件包大小
    /**
     * Reset at the start of each parseFirmwareJson; they decide which packages downloadFirmware
     * fetches and which label getFirmwareInfo builds.
     */
    private boolean hasNewFirmware = false;
    private boolean hasNewMcu = false;
    /**
     * Set from outside through the setTransfer flag methods. transferFile skips any file whose
     * kind is not selected and reports success for it, and a socket disconnect clears both flags.
     */
    private volatile boolean transferFirmwareFlag = false;
    private volatile boolean transferMcuFlag = false;
    /**
     * Polled after every downloaded chunk. stopDownload sets it; each download sets it false when
     * the server answers and true again when it ends or fails.
     */
    private volatile boolean downloadStopped = false;

    /**
     * Public, and cleared by mReceiver on SOCKET_DISCONNECT.
     */
    public boolean socketConnected = false;
    /**
     * Every wait loop checks it each 10 ms and returns early when it is set. It is set by a socket
     * disconnect or by the three-minute start timeout, and cleared when startUpgrade opens the
     * socket.
     */
    private volatile boolean paused = false; //暂停升级
    /**
     * Becomes true only when the camera reports UPGRADE_FINISH, and onUpgradeFailed resets it. The
     * timeout task in startUpgrade pauses only while it is false.
     */
    private volatile boolean upgrading = false;

    /**
     * Handshake flags shared between the upgrade thread and the receiver and handler callbacks;
     * volatile so the busy-wait loops see the callback's write. waitingDataAck and waitingFileInfo
     * are set true before sending and cleared by the ack, while the finished and acked flags are
     * cleared before sending and set true by the ack.
     */
    private volatile boolean waitingDataAck = false;
    private volatile boolean dataFinished = false;
    private volatile boolean fileFinished = false;
    private volatile boolean waitingFileInfo = false;
    private volatile boolean fileStartAcked = false;
    private volatile boolean upgradeStartAcked = false;
    /**
     * Result of the last TRANSFER_DATA_START ack: true only for ERRNO_NONE, and forced false when
     * a wait is cut short by a pause.
     */
    private volatile boolean dataAckOk = false;

    /**
     * Entry names from the last unzipFirmware run, firmware zip entries first and then MCU zip
     * entries; startUpgrade transfers them in this order.
     */
    private List<String> unzippedNames = new ArrayList<String>();
    /**
     * Resume offset per name the camera knows a file by, with MCU binaries stored under
     * skymcu.bin. mHandler fills it from FILE_INFO_GET replies; startUpgrade reads it to choose
     * RFBP, and transferFile reads it to skip bytes already sent.
     */
    private Map<String,Long> fileOffsets = new LinkedHashMap<String,Long>();
    /**
     * Turns the camera's ack broadcasts into flag changes for the waiting upgrade thread. Each
     * action must match a string registered in setContext character for character, including
     * spaces.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("AppUpdate","onReceive: ========= action = "+intent.getAction());
            // A lost socket pauses any wait in progress and deselects both file kinds, so no
            // further data is sent.
            if("SOCKET_DISCONNECT".equals(intent.getAction())){
                socketConnected = false;
                paused = true;
                transferMcuFlag = false;
                transferFirmwareFlag = false;

            }
            // Not chained to the disconnect check, so the ack actions below are tested on their
            // own chain.
            if("CMD_REMOTE_UPGRADE_ACK TRANSFER_DATA_START".equals(intent.getAction())){
                String msg = intent.getStringExtra("msg");
                // The error code is everything after the ERRNO: tag. For example, a message ending
                // in ERRNO:ERRNO_NONE yields ERRNO_NONE, which marks the chunk as accepted.
                int p = msg.indexOf("ERRNO:")+6;
                String err = msg.substring(p);
                if(err.equals("ERRNO_NONE")){
                    dataAckOk = true;
                }
                else{
                    // Kept so transferFile can tell a CRC error, which it retries, from other
                    // errors, which end the transfer.
                    errorCode = err;
                    dataAckOk = false;
                }
                // Cleared last, after dataAckOk and errorCode are written, so the waiting thread
                // reads the result only once it is final.
                waitingDataAck = false;
                Log.d("AppUpdate","dealMsg: ================ set transferflag "+err);
            }
            else if("CMD_REMOTE_UPGRADE_ACK TRANSFER_DATA_FINISH ".equals(intent.getAction())){
                dataFinished = true;
            }
            else if("CMD_REMOTE_UPGRADE_ACK TRANSFER_FILE_FINISH".equals(intent.getAction())){
                fileFinished = true;
                Log.d("AppUpdate","dealMsg: ================ set transfer finish flag");
            }
            else if("CMD_REMOTE_UPGRADE_ACK TRANSFER_FILE_START".equals(intent.getAction())){
                String msg = intent.getStringExtra("msg");
                int p = msg.indexOf("ERRNO:")+6;
                String err = msg.substring(p);
                Log.d("AppUpdate","onReceive: ========= tarnsfer file start errno = "+err);
                // errorCode is written before the ack flag, so startUpgrade finds it set as soon
                // as waitForFileStartAck returns.
                errorCode = err;
                fileStartAcked = true;
            }
            else if("CMD_REMOTE_UPGRADE_ACK FILE_INFO_GET".equals(intent.getAction())){
                // Parsing and the CRC check are passed to mHandler, which records the resume
                // offset and then clears waitingFileInfo.
                String msg = intent.getStringExtra("msg");
                Message message = new Message();
                message.what = 0;
                message.obj = msg;
                mHandler.sendMessage(message);
            }
            else if("CMD_REMOTE_UPGRADE_ACK UPGRADE_START ERRNO".equals(intent.getAction())){
                String msg = intent.getStringExtra("msg");
                int p = msg.indexOf("ERRNO:")+6;
                String err = msg.substring(p);
                Log.d("AppUpdate","onReceive: ========= upgrade  start errno = "+err);
                errorCode = err;
                upgradeStartAcked = true;
            }
            else if("CMD_REMOTE_UPGRADE_ACK UPGRADE_FINISH".equals(intent.getAction())){
                // This is the camera's reply to the UPGRADE_FINISH that startUpgrade sends after
                // the last file; it completes the upgrade.
                onUpgradeFinished();
            }

        }
    };
    /**
     * Built without a Looper argument, so it delivers messages on the Looper of the thread that
     * creates the FirmwareUpdater.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case 0:
                    String data = msg.obj.toString();
                    // Parses a reply shaped like FILENAME:name SIZE:n CRC:c ERRNO. For example,
                    // FILENAME:a.img SIZE:7600 CRC:99 ERRNO:ERRNO_NONE gives a.img, 7600 and 99,
                    // where SIZE is how many bytes the camera already holds.
                    String filename = data.substring(data.indexOf("FILENAME:")+9,data.indexOf(" SIZE:"));
                    int progress = Integer.parseInt(data.substring(data.indexOf("SIZE:")+5,data.indexOf(" CRC")));
                    long crc = Long.parseLong(data.substring(data.indexOf("CRC:")+4,data.indexOf(" ERRNO")));
                    // If the CRC32 of the local file's first SIZE bytes matches, the transfer
                    // resumes after them; otherwise the offset is 0 and the file is sent from the
                    // start.
                    if(verifyFileCrc(filename,progress,crc)){
                        Log.d("AppUpdate","onReceive: ====== success  filename = "+filename+" progress = "+progress+"  crc = "+crc);
                        putFileOffset(filename,progress);
                    }
                    else{
                        Log.d("AppUpdate","onReceive: ====== failed  filename = "+filename+" progress = "+progress+"  crc = "+crc);
                        putFileOffset(filename,0);
                    }
                    // Cleared only after the offset is stored, so startUpgrade never looks up
                    // fileOffsets for this name before the entry exists.
                    waitingFileInfo = false;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only the first context is kept and later calls change nothing, so the receiver is registered
     * once. It decides tmpDir, creates both folders and subscribes mReceiver to every ack action.
     */
    public void setContext(Context context){
        if(mContext == null) {
            mContext = context;
            // Temp files go to external storage when it is mounted and to app-private storage
            // otherwise; firmwareDir has no such fallback.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                tmpDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "CarDVR/.tmp";
            } else {
                tmpDir = mContext.getFilesDir().getAbsolutePath() + File.separator + "CarDVR/.tmp";
            }
            Log.d("LogcatHelper", "init: ============ path = " + tmpDir);
            File f = new File(tmpDir);
            if (!f.exists()) f.mkdirs();

            File firmware = new File(firmwareDir);
            if(!firmware.exists()) firmware.mkdirs();

            // Registers every action mReceiver handles; an action left out of this filter would
            // never reach it.
            IntentFilter filter = new IntentFilter();
            filter.addAction("CMD_REMOTE_UPGRADE_ACK TRANSFER_DATA_START");
            filter.addAction("CMD_REMOTE_UPGRADE_ACK TRANSFER_FILE_FINISH");
            filter.addAction("CMD_REMOTE_UPGRADE_ACK FILE_INFO_GET");
            filter.addAction("CMD_REMOTE_UPGRADE_ACK UPGRADE_START ERRNO");
            filter.addAction("CMD_REMOTE_UPGRADE_ACK UPGRADE_FINISH");
            filter.addAction("CMD_REMOTE_UPGRADE_ACK TRANSFER_FILE_START");
            filter.addAction("CMD_REMOTE_UPGRADE_ACK TRANSFER_DATA_FINISH ");
            filter.addAction("SOCKET_DISCONNECT");
            mContext.registerReceiver(mReceiver, filter);
        }

    }

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
     * and the second check inside the lock stops two threads from both creating one.
     */
    public static FirmwareUpdater getInstance(){
        if(instance == null){
            synchronized (FirmwareUpdater.class){
                if(instance ==null){
                    instance = new FirmwareUpdater();
                }
            }
        }
        return instance;
    }

    /**
     * Removes the receiver registered by setContext and is valid only after it. mContext stays
     * set, so a later setContext call will not register the receiver again.
     */
    public void unregister(){
        mContext.unregisterReceiver(mReceiver);
    }

    /**
     * Runs the app version check on a new thread after a five-second delay; the result arrives
     * only as broadcasts from fetchAppVersion and parseAppJson.
     */
    public void checkAppUpdate(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("AppUpdate","run: ======== check app update");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                fetchAppVersion();
            }
        }).start();
    }

    /**
     * Fetches the server firmware JSON on a new thread. When canUpdateFirmware returns true, it
     * broadcasts the label and size from getFirmwareInfo.
     */
    public void notifyFirmwareUpdate(){
        new Thread(){
            @Override
            public void run(){
                if(FirmwareUpdater.this.canUpdateFirmware()){
                    Intent intent = new Intent();
                    // isSameVersion compares against the local version fields left by the scans in
                    // parseFirmwareJson. When they match, the intent goes out with no action set.
                    if(!isSameVersion()){
                        Log.d("AppUpdate","run: ======== is not same version");
                        intent.setAction("ACTION_CAN_UPDATE_FIRMWARE");
                        if(hasLocalFirmwareForRemote()){
                        }
                    }
                    Log.d("AppUpdate","run: =========== version"+getFirmwareInfo());
                    intent.putExtra("version",getFirmwareInfo());
                    mContext.sendBroadcast(intent);
                }
            }
        }.start();
    }

    /**
     * Same delayed app check, but the firmware check runs only when fetchAppVersion returns false:
     * the network test failed, no newer matching app was found, or the request failed.
     */
    public void checkAppAndFirmwareUpdate(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("AppUpdate","run: ======== check app update");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(!fetchAppVersion()){
                    notifyFirmwareUpdate();
                }
            }
        }).start();
    }

    //获取服务器固件版本信息
    public boolean canUpdateFirmware(){
        // Downloads the firmware version JSON and returns what parseFirmwareJson decides. A status
        // other than 200 passes an empty string, which fails to parse and yields false; an
        // IOException also returns false without parsing.
        boolean connResult = false;
        Log.d("AppUpdate","canUpdateFirmware: ===== ");
        String versionUrl = "http://m.dvr-update.example/Download/Vendor/dvr/qx700/Firmware/Firmware.json";
        int bufferSize = 1024;
        StringBuilder json = new StringBuilder();
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(versionUrl);
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.connect();

            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                InputStream inputStream = urlConnection.getInputStream();
                byte[] buffer = new byte[bufferSize];
                int len = 0;
                while((len = inputStream.read(buffer)) != -1){
                    json.append(new String(buffer,0,len,"utf-8"));
                }

                inputStream.close();
                urlConnection.disconnect();
            }
            connResult = parseFirmwareJson(json.toString());

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(urlConnection != null) urlConnection.disconnect();
        }
        return connResult;
    }

    //解析服务器固件版本信息
    private boolean parseFirmwareJson(String json) {
        // Starts true and turns false when the server firmware is older than the newest local zip
        // or missing, and a newer MCU version sets it back to true. For example, server firmware 5
        // with local 6 gives false, but server MCU 3 over local 2 makes it true again. Equal
        // firmware versions keep it true with hasNewFirmware false.
        boolean canUpdate = true;
        Log.d("AppUpdate","checkFirmwareVersion: =====");
        hasNewFirmware = false;
        hasNewMcu = false;
        String firmwareVersionText = null;
        String mcuVersionText = null;
        try {
            JSONArray jsonArray = new JSONArray(json);
            // Every element overwrites the same fields, so only the last entry in the array
            // counts. A missing key throws and keeps whatever that entry had already written.
            for(int i=0;i<jsonArray.length();i++){
                JSONObject object = jsonArray.getJSONObject(i);
                firmwareVersionText = object.getString("software_version");
                firmwareName = object.getString("firmware_name");
                firmwareSize = object.getInt("firmware_size");

                mcuVersionText = object.getString("mcu_version");
                mcuName = object.getString("mcu_name");
                mcuSize = object.getInt("mcu_size");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(firmwareVersionText!=null) {
            // Versions are plain integers; a non-numeric value throws NumberFormatException out of
            // this method and out of canUpdateFirmware, whose catches don't cover it.
            firmwareVersion = Integer.parseInt(firmwareVersionText);
            // Each call also rescans firmwareDir, refreshing localFirmwareVersion and
            // localFirmwareSize.
            if(firmwareVersion >= getLocalFirmwareVersion()){
                if(firmwareVersion > getLocalFirmwareVersion()) {
                    hasNewFirmware = true;
                }
            }
            else{
                canUpdate = false;
            }
        }
        else{
            canUpdate = false;
        }
        if(mcuVersionText!=null){
            mcuVersion = Integer.parseInt(mcuVersionText);
            // A strictly newer MCU makes the result true even when the firmware check above set it
            // false.
            if(mcuVersion > getLocalMcuVersion()){
                hasNewMcu = true;
                canUpdate = true;
            }
        }
        return canUpdate;
    }

    //判断本地的安装包是否可以用来升级
    public boolean hasLocalFirmwareForRemote(){
        // Looks in tmpDir for a Firmware zip whose number equals the server firmwareVersion and,
        // when it finds one, stores its length in partialFirmwareSize. For example,
        // Firmware.12.zip matches firmwareVersion 12, while Firmware.11.zip does not.
        boolean exists = false;
        File tmp = new File(tmpDir);
        if(tmp == null || !tmp.isDirectory()){
            return exists;
        }
        File[] files = tmp.listFiles();
        for(int i=files.length-1;i>=0;i--){
            File file = files[i];
            if(file.getName().startsWith("Firmware") && file.getName().endsWith(".zip")){
                // The version is the text between the first dot and .zip, so Firmware.12.zip
                // yields 12.
                int version = Integer.parseInt(file.getName().substring(
                        file.getName().indexOf(".")+1,file.getName().lastIndexOf(".zip")));
                if(version == firmwareVersion){
                    exists = true;
                    partialFirmwareSize = file.length();
                    break;
                }
            }
        }
        return exists;
    }

    //获取本地最新的固件版本文件，返回版本号
    public int getLocalFirmwareVersion(){
        // Starts at -1, so a folder with no Firmware zip reports -1, which unzipFirmware treats as
        // nothing to extract.
        localFirmwareVersion = -1;
        File dir = new File(firmwareDir);
        if(dir == null || !dir.isDirectory()){
            return localFirmwareVersion;
        }

        File[] files = dir.listFiles();
        for(int i=files.length-1;i>=0;i--){
            File file = files[i];
            if(file.getName().startsWith("Firmware") && file.getName().endsWith(".zip")){
                int version = Integer.parseInt(file.getName().substring(
                        file.getName().indexOf(".")+1,file.getName().lastIndexOf(".zip")));
                long len = file.length();
                Log.d("AppUpdate","getLocalFirmwareVersion:  ============ "+version);
                // Keeps the largest version and its size, whatever order listFiles returns.
                if(localFirmwareVersion < version){
                    localFirmwareVersion = version;
                    localFirmwareSize = len;
                }
            }
        }
        return localFirmwareVersion;
    }

    //获取本地的mcu版本
    public int getLocalMcuVersion(){
        // Same scan for skymcu zips; the result is -1 when none is present.
        localMcuVersion = -1;
        File dir = new File(firmwareDir);
        if(dir == null || !dir.isDirectory()){
            return localMcuVersion;
        }

        File[] files = dir.listFiles();
        for(int i=files.length-1;i>=0;i--){
            File file = files[i];
            if(file.getName().startsWith("skymcu") && file.getName().endsWith(".zip")){
                int version = Integer.parseInt(file.getName().substring(
                        file.getName().indexOf(".")+1,file.getName().lastIndexOf(".zip")));
                long len = file.length();
                Log.d("AppUpdate","getLocalMcuVersion:  ============ "+version);
                if(localMcuVersion < version){
                    localMcuVersion = version;
                    localMcuSize = len;
                }
            }
        }
        return localMcuVersion;
    }

    //获取固件版本号
    public int getFirmwareVersion(){
        return firmwareVersion;
    }

    /**
     * Builds the label for the update offer: A for firmware and M for MCU, each followed by its
     * server version, plus the total download size. For example, new firmware 12 and an unchanged
     * MCU give A12 with firmwareSize, and when neither is new both are shown as in the both-new
     * case.
     */
    public String getFirmwareInfo(){
        String info = null;
        long totalSize = 0;
        if(hasNewFirmware && hasNewMcu){
            info = "A"+firmwareVersion+"_M"+mcuVersion;
            totalSize = firmwareSize+mcuSize;
        }
        else if(hasNewMcu && !hasNewFirmware){
            info = "M"+mcuVersion;
            totalSize = mcuSize;
        }
        else if(hasNewFirmware && !hasNewMcu){
            info = "A"+firmwareVersion;
            totalSize = firmwareSize;
        }
        else{
            info = "A"+firmwareVersion+"_M"+mcuVersion;
            totalSize = firmwareSize+mcuSize;
        }
        // formatFileSize turns the byte count into a readable size for the context's locale.
        return info+"("+Formatter.formatFileSize(mContext,totalSize)+")";
    }

    /**
     * Same label for the local packages, chosen by which kinds are selected for transfer; with
     * neither selected, it falls back to the firmware label.
     */
    public String getLocalVersionInfo(){
        String info = null;
        long totalSize = 0;
        if(transferFirmwareFlag && transferMcuFlag){
            info = "A"+localFirmwareVersion+"_M"+localMcuVersion;
            totalSize = localFirmwareSize+localMcuSize;
        }
        else if(transferMcuFlag && !transferFirmwareFlag){
            info = "M"+localMcuVersion;
            totalSize = localMcuSize;
        }
        else{
            info = "A"+localFirmwareVersion;
            totalSize = localFirmwareSize;
        }
        return info+"("+Formatter.formatFileSize(mContext,totalSize)+")";
    }

    //判断是否本地版本与服务器版本相同
    public boolean isSameVersion(){
        // Reads only cached fields, so the result reflects the last local scans and the last
        // parsed server JSON.
        Log.d("AppUpdate","isSameVersion: ==== local firmware "+localFirmwareVersion+" firmware version "+firmwareVersion);
        Log.d("AppUpdate","isSameVersion: ==== local mucversion "+localMcuVersion+" mcu version "+mcuVersion);
        return localFirmwareVersion == firmwareVersion && localMcuVersion == mcuVersion;
    }

    //下载固件包到本地，包含固件版本，mcu版本
    public void downloadFirmware(){
        // Runs on a new thread and reports through ACTION_UPDATE_FIRMWARE_DOWNLOAD_FINISHED with
        // type success or failed. With neither package new, success stays false and failed is
        // sent.
        new Thread(){
            @Override
            public void run(){
                // lets the download tip, started with this download, register for its end
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                boolean success = false;
                if(hasNewFirmware){
                    // The assignment inside the condition records the firmware result, so a failed
                    // firmware download skips the MCU and is reported as failed.
                    if((success = downloadFirmwareFile()) && hasNewMcu){
                        success = downloadMcuFile();
                    }
                }
                else if(hasNewMcu){
                    success = downloadMcuFile();
                }

                if(success){
                    Intent intent = new Intent("ACTION_UPDATE_FIRMWARE_DOWNLOAD_FINISHED");
                    intent.putExtra("type","success");
                    mContext.sendBroadcast(intent);
                }
                else{
                    Intent intent = new Intent("ACTION_UPDATE_FIRMWARE_DOWNLOAD_FINISHED");
                    intent.putExtra("type","failed");
                    mContext.sendBroadcast(intent);
                }
            }
        }.start();
    }

    //下载固件文件Firmware.*.zip
    private boolean downloadFirmwareFile(){
        // Rechecks the server JSON first, which refreshes firmwareName and the version used for
        // the file name. Returns true only when every byte arrived and the zip was moved into
        // firmwareDir.
        boolean connResult = false;
        if(canUpdateFirmware()){
            String version = "";
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            RandomAccessFile randomAccessFile = null;
            long downloadedLen = 0;
            long totalLen = 0;
            long offset = 0; //下载偏移
            long defaultOffset = 0;
            version = ""+getFirmwareVersion();
            String urlStr = "http://m.dvr-update.example/Download/Vendor/dvr/qx700/Firmware/"+firmwareName;
            Log.d("AppUpdate","FirmwareUpdateCheck: ============ connect dowmload firmware");
            try {
                URL url = new URL(urlStr);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // A temp zip for the same version is a download that stopped part way; its length
                // becomes the Range start, so only the rest is requested.
                if(hasLocalFirmwareForRemote()){
                    defaultOffset = partialFirmwareSize;
                }
                urlConnection.setRequestProperty("Range", "bytes=" + defaultOffset + "-"); // 增加下载断点
                // Only a 206 Partial Content answer is accepted, even for a Range starting at 0.
                // Any other status leaves connResult false, and no file is written.
                if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL){
                    downloadStopped = false;
                    // getContentLength is the remaining byte count, so adding the offset gives the
                    // full size. For example, 1000 bytes already held and 4000 remaining give
                    // 5000, and after 2000 more bytes progress is 100*3000/5000 = 60.
                    totalLen = urlConnection.getContentLength() + defaultOffset; // 文件大小加断点累计
                    Log.d("AppUpdate","FirmwareUpdateCheck: ============ start download firmware = "+urlConnection.getContentLength());
                    File file = new File(tmpDir, "Firmware." + version + ".zip");
                    // rwd mode writes each chunk's content through to storage, and seeking to the
                    // offset appends after the bytes already present.
                    randomAccessFile = new RandomAccessFile(file, "rwd");
                    offset = defaultOffset;
                    randomAccessFile.seek(offset);
                    inputStream = urlConnection.getInputStream();
                    byte[] buffer = new byte[4096];
                    int len;
                    Intent intent = new Intent();
                    intent.setAction("ACTION_UPDATE_FIRMWARE_DOWNLOAD_PROGRESS");
                    while((len = inputStream.read(buffer)) != -1){
                        Log.d("AppUpdate","FirmwareUpdateCheck: =========== len = "+len);
                        randomAccessFile.write(buffer, 0, len);
                        offset += len;
                        intent.putExtra("finished",(int)(100*offset/totalLen));
                        mContext.sendBroadcast(intent);
                        Log.d("AppUpdate","FirmwareUpdateCheck: =========== finished "+offset+" "+(100*offset/totalLen));
                        // A stop leaves the partial temp file in place, so the next call can
                        // resume from its length.
                        if(downloadStopped){
                            Log.d("AppUpdate","FirmwareUpdateCheck: ============= stop download");
                            closeResources(urlConnection, randomAccessFile, inputStream);
                            return connResult;
                        }
                    }
                    Log.d("AppUpdate","FirmwareUpdateCheck: ============ download end");
                    closeResources(urlConnection, randomAccessFile, inputStream);
                    downloadedLen = offset; //结束后的累计字节数
                    // Only a complete file is moved; a short file stays in tmpDir and the result
                    // stays false.
                    if(downloadedLen == totalLen){
                        connResult = moveToFirmwareDir(file);
                    }
                    downloadStopped = true;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                downloadStopped = true;
            } catch (IOException e) {
                e.printStackTrace();
                closeResources(urlConnection, randomAccessFile, inputStream);
                downloadStopped = true;
            }
        }
        return connResult;
    }

    /**
     * Same flow as downloadFirmwareFile for the MCU package, except that the request starts at
     * byte 0 and writing starts at the beginning of the skymcu zip in tmpDir.
     */
    private boolean downloadMcuFile(){
        boolean connResult = false;
        if(canUpdateFirmware()){
            String version = "";
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            RandomAccessFile randomAccessFile = null;
            long downloadedLen = 0;
            long totalLen = 0;
            long offset = 0;
            long defaultOffset = 0;
            version = ""+mcuVersion;
            String urlStr = "http://m.dvr-update.example/Download/Vendor/dvr/qx700/Firmware/"+mcuName;
            Log.d("AppUpdate"," ============ connect dowmload mcu");
            try {
                URL url = new URL(urlStr);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Range", "bytes=" + defaultOffset + "-"); // 增加下载断点
                if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL){
                    totalLen = urlConnection.getContentLength() + defaultOffset;
                    downloadStopped = false;
                    Log.d("AppUpdate","============ start download mcu = "+urlConnection.getContentLength());
                    File file = new File(tmpDir, "skymcu." + version + ".zip");
                    randomAccessFile = new RandomAccessFile(file, "rwd");
                    inputStream = urlConnection.getInputStream();
                    byte[] buffer = new byte[4096];
                    int len;
                    Intent intent = new Intent();
                    intent.setAction("ACTION_UPDATE_FIRMWARE_DOWNLOAD_PROGRESS");
                    while((len = inputStream.read(buffer)) != -1){
                        Log.d("AppUpdate","FirmwareUpdateCheck: =========== len = "+len);
                        randomAccessFile.write(buffer, 0 , len);
                        offset += len;
                        intent.putExtra("finished",(int)(100*offset/totalLen));
                        mContext.sendBroadcast(intent);
                        Log.d("AppUpdate","FirmwareUpdateCheck: =========== finished "+offset+" "+(100*offset/totalLen));
                        if(downloadStopped){
                            Log.d("AppUpdate","FirmwareUpdateCheck: ============= stop download");
                            closeResources(urlConnection, randomAccessFile, inputStream);
                            return connResult;
                        }
                    }
                    Log.d("AppUpdate","FirmwareUpdateCheck: ============ download end");
                    closeResources(urlConnection, randomAccessFile, inputStream);
                    downloadedLen = offset;
                    if(downloadedLen == totalLen){
                        connResult = moveToFirmwareDir(file);
                    }
                    downloadStopped = true;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                downloadStopped = true;
            } catch (IOException e) {
                e.printStackTrace();
                closeResources(urlConnection, randomAccessFile, inputStream);
                downloadStopped = true;
            }
        }
        return connResult;
    }

    /**
     * Only sets the flag. The running download notices it after its next chunk and returns false.
     */
    public void stopDownload(){
        downloadStopped = true;
    }

    /**
     * Closes whatever was opened and accepts nulls, so any point of a download can call it. An
     * exception from one close is logged, and the closes after it are skipped.
     */
    private void closeResources(HttpURLConnection con,RandomAccessFile raf,InputStream in){
        try {
            if(con != null){
                con.disconnect();
            }
            if(raf != null){
                raf.close();
            }
            if(in != null){
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * renameTo returns false when the move fails, for example across file systems. After a
     * successful rename the source path no longer exists, so delete does nothing; after a failed
     * one it removes the temp file, and the next download starts from byte 0.
     */
    private boolean moveToFirmwareDir(File file){
        boolean moved = false;
        try {
            moved = file.renameTo(new File(firmwareDir,file.getName()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        file.delete();
        return moved;
    }

    //解压固件包与mcu包，文件名存入unzippedNames
    public boolean unzipFirmware(){
        // Extracts the newest Firmware zip, then the newest skymcu zip, from firmwareDir into
        // firmwareDir itself. A failed entry stops only that zip, so the other one is still
        // extracted, but the result is false.
        boolean unzipSuccess = true;
        unzippedNames.clear();
        try {
            // A version of -1, meaning no zip, skips that package; the scan runs again to build
            // the file name.
            if(getLocalFirmwareVersion() > 0){
                String fileName = firmwareDir+"/Firmware." + getLocalFirmwareVersion() + ".zip";
                Log.d("AppUpdate","Unzip: ___"+fileName);
                FileInputStream fileInputStream = new FileInputStream(fileName);
                ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
                ZipEntry zipEntry;
                String entryName = "";
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    try {
                        Log.d("AppUpdate","Unzip ="+zipEntry);
                        byte[] buffer = new byte[1024*4];
                        int size = 0;
                        entryName = zipEntry.getName();
                        // The name is recorded before the path check, so a rejected entry still
                        // appears in unzippedNames, though the method then returns false.
                        unzippedNames.add(entryName);
                        File file = new File(firmwareDir+"/" + entryName);
                        //防止压缩包内的路径跳出固件目录
                        if (!file.getCanonicalPath().startsWith(new File(firmwareDir).getCanonicalPath() + File.separator)) {
                            throw new IOException("Invalid zip entry: " + entryName);
                        }
                        // Entry names may contain subfolders, which are created before writing.
                        File parent = new File(file.getParent());
                        if (!parent.exists()) {
                            Log.d("AppUpdate", "Unzip: mkdir");
                            parent.mkdirs();
                        }
                        FileOutputStream fos = new FileOutputStream(file);
                        BufferedOutputStream bos = new BufferedOutputStream(fos,1024*4);
                        // read returns -1 at the end of the current entry, so each output file
                        // gets only that entry's bytes.
                        while ((size = zipInputStream.read(buffer, 0, buffer.length)) != -1) {
                            bos.write(buffer, 0, size);
                        }
                        bos.flush();
                        bos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        unzipSuccess = false;
                        break;
                    }
                }
                zipInputStream.close();
            }
            // The MCU zip goes through the same steps, and its entries are appended after the
            // firmware entries.
            if(getLocalMcuVersion() > 0){
                String fileName = firmwareDir+"/skymcu." + getLocalMcuVersion() + ".zip";
                Log.d("AppUpdate","Unzip: ___"+fileName);
                FileInputStream fileInputStream = new FileInputStream(fileName);
                ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
                ZipEntry zipEntry;
                String entryName = "";
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    try {
                        Log.d("AppUpdate","Unzip ="+zipEntry);
                        byte[] buffer = new byte[1024*4];
                        int size = 0;
                        entryName = zipEntry.getName();
                        unzippedNames.add(entryName);
                        File file = new File(firmwareDir+"/" + entryName);
                        //防止压缩包内的路径跳出固件目录
                        if (!file.getCanonicalPath().startsWith(new File(firmwareDir).getCanonicalPath() + File.separator)) {
                            throw new IOException("Invalid zip entry: " + entryName);
                        }
                        File parent = new File(file.getParent());
                        if (!parent.exists()) {
                            Log.d("AppUpdate", "Unzip: mkdir");
                            parent.mkdirs();
                        }
                        FileOutputStream fos = new FileOutputStream(file);
                        BufferedOutputStream bos = new BufferedOutputStream(fos,1024*4);
                        while ((size = zipInputStream.read(buffer, 0, buffer.length)) != -1) {
                            bos.write(buffer, 0, size);
                        }
                        bos.flush();
                        bos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        unzipSuccess = false;
                        break;
                    }
                }
                zipInputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            unzipSuccess = false;
        }
        return unzipSuccess;
    }

    /**
     * Static, and needs the context from setContext. On Wi-Fi it pings the update host once and
     * counts the network as available only if ping exits with status 0. On mobile data it assumes
     * availability without pinging; any other type, or no connection, gives false.
     */
    public static boolean isNetworkAvailable(){
        isMobileNetwork = false;
        boolean connected = false;
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getActiveNetworkInfo();
        Log.d("AppUpdate","onClick: ============= info "+info);
        if(info != null && info.isConnected()){
            if(info.getType() == ConnectivityManager.TYPE_WIFI){
                try {
                    final Process process = Runtime.getRuntime().exec("ping -c 1 -w 3 m.dvr-update.example");//ping once, 3s deadline
                    // The timer kills ping if it is still running after five seconds, so waitFor
                    // cannot block much longer than that; a killed process exits non-zero and
                    // counts as unavailable.
                    Timer timer = new Timer(); // 利用定时器设置超时毫秒数
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            process.destroy();
                        }
                    };
                    timer.schedule(task, 1000 * 5);

                    final int status = process.waitFor();
                    // Cancelled once ping exits, so the kill task never runs later.
                    timer.cancel();
                    Log.d("AppUpdate","checkWifi: ===== status = "+status);
                    connected = (status==0); //ping ok
                    process.destroy();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            else if(info.getType() == ConnectivityManager.TYPE_MOBILE){
                connected = true;
                isMobileNetwork = true;
            }
        }

        return connected;
    }

    /**
     * Returns true only when a newer build for this device is found. With no usable network it
     * broadcasts ACTION_CAN_NOT_UPDATE_APP and returns false without contacting the server.
     */
    private boolean fetchAppVersion(){
        boolean connResult = false;
        if(!isNetworkAvailable()){
            Log.d("AppUpdate","AppUpdateConnectionGet: =========== can not connect to app update");
            Intent intent = new Intent();
            intent.setAction("ACTION_CAN_NOT_UPDATE_APP");
            mContext.sendBroadcast(intent);
        }
        else{
            String versionUrl = "http://m.dvr-update.example/Download/Vendor/CarDVR.json";
            int bufferSize = 1024;
            StringBuilder json = new StringBuilder();
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(versionUrl);
                urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.connect();

                // A status other than 200 leaves json empty; parseAppJson then fails to parse it
                // and broadcasts ACTION_NO_APP_NEW_VERSION.
                if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                    InputStream inputStream = urlConnection.getInputStream();
                    byte[] buffer = new byte[bufferSize];
                    int len = 0;
                    while((len = inputStream.read(buffer)) != -1){
                        json.append(new String(buffer,0,len,"utf-8"));
                    }

                    inputStream.close();
                }
                connResult = parseAppJson(json.toString());

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(urlConnection != null) urlConnection.disconnect();
            }

        }

        return connResult;
    }

    /**
     * Reads the last entry of the app JSON array and sends one of three broadcasts. A matching
     * device with a newer version gets the mobile variant or the normal update action, depending
     * on isMobileNetwork; anything else gets ACTION_NO_APP_NEW_VERSION. It returns true only in
     * the update case.
     */
    private boolean parseAppJson(String json){
        String device = null;
        String softwareVersion = null;
        try {
            JSONArray jsonArray = new JSONArray(json);
            for(int i=0;i<jsonArray.length();i++){
                JSONObject object = jsonArray.getJSONObject(i);
                device = object.getString("device");
                // user_id and hardware_version only have to be present: getString throws if either
                // is missing, which ends parsing of that entry.
                object.getString("user_id");
                object.getString("hardware_version");
                softwareVersion = object.getString("software_version");
                apkName = object.getString("apk_name");
                latestAppVersion = softwareVersion;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        boolean connResult = false;
        // device and softwareVersion stay null when parsing failed, and both checks treat null as
        // no update.
        if(isDeviceMatch(device) && isNewerVersion(softwareVersion)){
            Intent intent = new Intent();
            if(isMobileNetwork) {
                intent.setAction("ACTION_CAN_UPDATE_MOBILE_TYPE");
            }
            else{
                intent.setAction("ACTION_CAM_UPDATE_APP");
            }
            intent.putExtra("version","build "+softwareVersion);
            mContext.sendBroadcast(intent);
            connResult = true;
        }
        else{
            Intent intent = new Intent();
            intent.setAction("ACTION_NO_APP_NEW_VERSION");
            mContext.sendBroadcast(intent);
        }
        return connResult;
    }
    
    private boolean isDeviceMatch(String device){
        return device != null && device.equals("example car dvr");
    }

    /**
     * Compares the server version as an int against getVersion: for example, 44 is newer than 43,
     * and 43 is not. A non-numeric value throws NumberFormatException.
     */
    private boolean isNewerVersion(String version){
        //version on server is an int number
        return version != null && Integer.parseInt(version)>getVersion();
    }

    private int getVersion(){
        return 43;
    }

    /**
     * Uses apkName from the last parseAppJson, and each call creates a new ApkDownloader with its
     * own completion receiver.
     */
    public void downloadApk(){
        new ApkDownloader(mContext).startDownload("http://m.dvr-update.example/Download/Vendor/"+apkName,apkName);
    }

    /**
     * Hands the APK download to the system DownloadManager and opens the package installer once
     * that download succeeds. As an inner class, it reads the outer apkName when installing.
     */
    public class ApkDownloader {

        private DownloadManager downloadManager;
        private Context mContext;
        private long downloadId;
        /**
         * ACTION_DOWNLOAD_COMPLETE is sent for any finished download, so onDownloadComplete
         * filters by downloadId.
         */
        private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onDownloadComplete();
            }
        };

        public ApkDownloader(Context context){
            this.mContext = context;

        }

        public void startDownload(String downloadPath,String fileName){
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadPath));
            request.setAllowedOverRoaming(false);

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

            request.setTitle("CAR DVR");
            request.setDescription("Apk Downloading");
            request.setVisibleInDownloadsUi(true);
            //set the download folder
            //CarDVR is not one of the standard public folders, so it is given as a file Uri
            request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory("CarDVR"), fileName)));
            downloadManager = (DownloadManager)this.mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            // onDownloadComplete looks up the id that enqueue returns. The receiver is registered
            // after enqueue and is removed only in onDownloadComplete.
            downloadId = downloadManager.enqueue(request);
            mContext.registerReceiver(downloadReceiver,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        private void onDownloadComplete(){
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            // With no matching row, the receiver stays registered.
            if(cursor.moveToFirst()){

                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status){
                    // The receiver is removed only on success or failure; any other status keeps
                    // it waiting for the next completion broadcast.
                    case DownloadManager.STATUS_SUCCESSFUL:
                        mContext.unregisterReceiver(downloadReceiver);
                        installApk();
                        break;

                    case DownloadManager.STATUS_FAILED:
                        mContext.unregisterReceiver(downloadReceiver);
                        Toast.makeText(mContext, R.string.download_failed, Toast.LENGTH_SHORT).show();
                        break;

                    default:
                        break;
                }
            }
            cursor.close();
        }

        private void installApk(){
            // Must be the same path as the destination set in startDownload; both are built from
            // apkName.
            File file = new File(Environment.getExternalStoragePublicDirectory("CarDVR"),apkName);
            // From Android 7.0 a file Uri cannot be passed to another app, so a content Uri from
            // the FileProvider authority is used, and the installer is granted read access.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri apkUri = FileProvider.getUriForFile(mContext, "com.dorlavia.dvr.fileprovider", file);
                Intent install = new Intent(Intent.ACTION_VIEW);
                // FLAG_ACTIVITY_NEW_TASK is needed because the stored context need not be an
                // Activity.
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                mContext.startActivity(install);
            }
            else{
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        }
    }

    /**
     * Runs the whole camera upgrade on a new thread. Order: open the transfer socket, unzip, stop
     * recording, send UPGRADE_START, then for each unzipped file FILE_INFO_GET,
     * TRANSFER_FILE_START, the data chunks and TRANSFER_FILE_FINISH, and finally UPGRADE_FINISH.
     * Failures go through onUpgradeFailed, while success completes only when the camera's
     * UPGRADE_FINISH ack reaches onUpgradeFinished.
     */
    public void startUpgrade(){
        new Thread(){
            @Override
            public void run(){
                try {
                    mSocketService.connectTransfer();
                    // Cleared only after connectTransfer, so a pause left by an earlier disconnect
                    // does not end this run; the sleep comes before any command is sent.
                    paused = false;
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    onUpgradeFailed("socket_connect_failed");
                    e.printStackTrace();
                    return;
                }
                // The task pauses only while upgrading is still false. It is cancelled once the
                // start-ack wait ends or unzipping fails, so it cannot pause a later step.
                final Timer timer = new Timer(); // times out the wait for the camera to answer UPGRADE_START
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if(!upgrading){
                            paused = true;
                        }
                    }
                },3*60*1000);

                if(unzipFirmware()) {
                    Intent intent = new Intent();
                    intent.setAction("ACTION_STOP_RECORDING");
                    mContext.sendBroadcast(intent);

                    int fileCount = 0;
                    // Cleared before sending, so the errorCode and ack flag read below can only
                    // come from this reply.
                    errorCode = null;
                    upgradeStartAcked = false;
                    mSocketService.sendTransferMessage("CMD_REMOTE_UPGRADE UPGRADE_START",false);
                    waitForUpgradeStartAck();//等待应答或暂停
                    timer.cancel();
                    // A pause means the wait ended without an ack, because of a disconnect or the
                    // timeout.
                    if(paused){
                        onUpgradeFailed("pause");
                        return;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // errorCode holds the text after ERRNO: in the reply; anything not starting
                    // with ERRNO_NONE aborts before any file is sent.
                    if(!errorCode.startsWith("ERRNO_NONE")){

                        Log.d("AppUpdate","run: ===== err is "+errorCode);
                        onUpgradeFailed(errorCode);
                        return;
                    }
                    String filename = null;
                    while(fileCount < unzippedNames.size()){
                        // The camera knows MCU binaries as skymcu.bin whatever their name in the
                        // zip, so that name keys fileOffsets and the commands, while transferFile
                        // still opens the local name.
                        if(unzippedNames.get(fileCount).startsWith("skymcu") && unzippedNames.get(fileCount).endsWith(".bin")){
                            filename = "skymcu.bin";
                        }
                        else{
                            filename = unzippedNames.get(fileCount);
                        }
                        waitingFileInfo = true;
                        mSocketService.sendTransferMessage("CMD_REMOTE_UPGRADE FILE_INFO_GET FILENAME:"+filename,false); //获取fileinfo
                        waitForFileInfo();//等待fileinfo返回，会在mHandler中更新offsets

                        if(paused){
                            onUpgradeFailed("pause");
                            break;
                        }
                        else{
                            errorCode = null;
                            fileStartAcked = false;
                            // Sends RFBP:0 when mHandler stored offset 0 and RFBP:1 when it stored
                            // a resume offset, which transferFile then skips locally.
                            if(0L == fileOffsets.get(filename)){
                                mSocketService.sendTransferMessage("CMD_REMOTE_UPGRADE TRANSFER_FILE_START FILENAME:"+filename+" RFBP:0",false);
                            }
                            else {
                                mSocketService.sendTransferMessage("CMD_REMOTE_UPGRADE TRANSFER_FILE_START FILENAME:"+filename+" RFBP:1",false);
                            }
                            waitForFileStartAck();

                            if(paused){
                                Log.d("AppUpdate","run: ======== is pause transfer ");
                                mSocketService.sendTransferMessage("CMD_REMOTE_UPGRADE TRANSFER_FILE_ABORT FILENAME:"+filename,false);
                                onUpgradeFailed("pause");
                                break;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The TRANSFER_FILE_START reply is checked the same way, and a
                            // rejected file is aborted on the camera before reporting.
                            if(!errorCode.startsWith("ERRNO_NONE")){
                                Log.d("AppUpdate","run: ===== err is "+errorCode);
                                mSocketService.sendTransferMessage("CMD_REMOTE_UPGRADE TRANSFER_FILE_ABORT FILENAME:"+filename,false);
                                onUpgradeFailed(errorCode);
                                break;
                            }

                        }

                        // Cleared before the data goes out, so only the TRANSFER_FILE_FINISH ack
                        // for this file ends waitForFileFinish.
                        fileFinished = false;
                        // A file of a deselected kind returns true without sending data, and it
                        // still gets TRANSFER_FILE_FINISH below.
                        if(!transferFile(unzippedNames.get(fileCount))){
                            mSocketService.sendTransferMessage("CMD_REMOTE_UPGRADE TRANSFER_FILE_ABORT FILENAME:"+filename,false);
                            onUpgradeFailed("start_error");
                            break;
                        }
                        mSocketService.sendTransferMessage("CMD_REMOTE_UPGRADE TRANSFER_FILE_FINISH FILENAME:"+filename,false);
                        Log.d("AppUpdate","startTransferFirmware: ========== finished ====== !!!!!!!!!!!!!!!!!");
                        waitForFileFinish();
                        // Breaking here leaves fileCount short, so the check after the loop
                        // reports length_error.
                        if(paused){
                            mSocketService.sendTransferMessage("CMD_REMOTE_UPGRADE TRANSFER_FILE_ABORT FILENAME:"+filename,false);
                            break;
                        }
                        fileCount++;
                    }
                    // Every listed file was handled only if fileCount reached the list size. The
                    // camera's ack to UPGRADE_FINISH then reaches onUpgradeFinished through
                    // mReceiver.
                    if(unzippedNames.size() == fileCount){
                        Log.d("AppUpdate","startTransferFirmware: =================== transfer success !!!!!!!!!!!!!!!!");
                        mSocketService.sendTransferMessage("CMD_REMOTE_UPGRADE UPGRADE_FINISH",false);
                    }
                    else{
                        Log.d("AppUpdate","my__startTransferFirmware: ==================  transfer failed !!!!!!!!!! failed name = "+filename);
                        onUpgradeFailed("length_error");
                    }
                }
                else{
                    timer.cancel();
                    onUpgradeFailed("unzip_error");
                }

            }
        }.start();
    }

    /**
     * Reads the first len bytes of the local file in firmwareDir and compares their CRC32 with the
     * camera's value; a missing file or read error gives false. With len 0 the CRC32 of no bytes
     * is 0, so a camera report of SIZE:0 CRC:0 matches.
     */
    private boolean verifyFileCrc(String filename, int len, long crc){
        boolean success = false;
        File file = new File(firmwareDir+"/"+filename);
        if(file.exists()){
            try {
                CRC32 calc = new CRC32();
                byte[] buffer = new byte[len];
                FileInputStream inputStream = new FileInputStream(file);
                inputStream.read(buffer,0,len);
                inputStream.close();
                calc.update(buffer,0,len);
                long r = calc.getValue();
                Log.d("AppUpdate","verifyFileInformation: local crc = "+r);
                if(crc == r){
                    success = true;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    //分块发送CMD_REMOTE_UPGRADE TRANSFER_DATA_START 后等待回复，全部发完后，发TRANSFER_DATA_FINISH等待回复
    public boolean transferFile(String filename){
        // Sends one file as 3800-byte chunks, each carrying its own CRC32 and length and
        // acknowledged before the next is read. Returns true when the file is skipped because its
        // kind is not selected, or when every byte was sent and the TRANSFER_DATA_FINISH ack
        // arrived without a pause.
        Log.d("AppUpdate","startTransferFirmware: ========== start transfer firmware");
        boolean result = false;
        // Cleared before any data goes out, so only this file's TRANSFER_DATA_FINISH ack ends
        // waitForDataFinish.
        dataFinished = false;
        try {
            File file = new File(firmwareDir+"/"+filename);
            String remoteName = null;
            // The remote name must equal the key startUpgrade used, since fileOffsets is looked up
            // with it.
            if(filename.startsWith("skymcu") && filename.endsWith(".bin")){
                remoteName = "skymcu.bin";
                if(!transferMcuFlag){
                    return true;
                }
            }
            else if(filename.startsWith("Firmware") &&
                    (filename.endsWith(".img") || filename.endsWith(".verify"))){
                remoteName = filename;
                if(!transferFirmwareFlag) {
                    return true;
                }
            }
            else{
                remoteName = null;
            }
            FileInputStream inputStream = new FileInputStream(file);
            // Bytes the camera already confirmed are skipped, and read starts at the same offset,
            // so progress and the final length check count them.
            inputStream.skip(fileOffsets.get(remoteName));
            long total = file.length();
            Log.d("AppUpdate","startTransferFirmware: ====== file len = "+total);
            CRC32 crc32 = new CRC32();
            byte[] buffer = new byte[3800];
            int readBytes;
            long read = 0+fileOffsets.get(remoteName);
            Intent intent = new Intent();
            intent.setAction("ACTION_FIRMWARE_TRANSFER_PROGRESS");
            while((readBytes = inputStream.read(buffer)) != -1){
                // reset makes each CRC cover only the current chunk.
                crc32.reset();
                crc32.update(buffer,0,readBytes);
                long crc = crc32.getValue();
                read += readBytes;
                Log.d("AppUpdate","startTransferFirmware: ========== "+read+" finish = "+100*read/total);
                waitingDataAck = true;
                mSocketService.sendBinary("CMD_REMOTE_UPGRADE TRANSFER_DATA_START FILENAME:"+remoteName+" CRC:"+crc
                        +" DATA_LEN:"+readBytes+" DATA:",buffer,readBytes);
                // Progress covers the whole file: with 7600 bytes and offset 0, the first chunk
                // brings it to 100*3800/7600 = 50.
                intent.putExtra("finished",(int)(100*read/total));
                mContext.sendBroadcast(intent);
                waitForDataAck();
                // A CRC error resends the same chunk up to three more times and stops at the first
                // success. Any other error, or three failed retries, leaves the loop with
                // readBytes still positive, so TRANSFER_DATA_ABORT is sent below.
                if(!dataAckOk){
                    if(errorCode.equals("ERRNO_CRC_ERROR")){
                        for(int i=0;i<3;i++){
                            waitingDataAck = true;
                            mSocketService.sendBinary("CMD_REMOTE_UPGRADE TRANSFER_DATA_START FILENAME:"+remoteName+" CRC:"+crc
                                    +" DATA_LEN:"+readBytes+" DATA:",buffer,readBytes);
                            waitForDataAck();
                            if(dataAckOk){
                                break;
                            }
                        }
                        if(!dataAckOk){
                            break;
                        }
                    }
                    else{
                        break;
                    }
                }
            }
            inputStream.close();
            if(readBytes == -1 && read == total){ // read to the end: no chunk was left unacknowledged
                mSocketService.sendTransferMessage("CMD_REMOTE_UPGRADE TRANSFER_DATA_FINISH FILENAME:"+remoteName,false);
                Log.d("AppUpdate","startTransferFirmware: ========== transfer data finished  ====== !!!!!!!!!!!!!!!!!");
                waitForDataFinish();
                if(!paused){
                    result = true;
                }
            }
            else{
                mSocketService.sendTransferMessage("CMD_REMOTE_UPGRADE TRANSFER_DATA_ABORT FILENAME:"+remoteName,false);

                Log.d("AppUpdate","startTransferFirmware: ========== transfer data failed ====== ");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sets upgrading, broadcasts ACTION_FIRMWARE_TRANSFER_FINISHED and closes the transfer socket;
     * unlike onUpgradeFailed, it does not restart recording.
     */
    private void onUpgradeFinished(){
        {
            upgrading = true;
            Intent intent = new Intent("ACTION_FIRMWARE_TRANSFER_FINISHED");
            mContext.sendBroadcast(intent);
            mSocketService.closeTransferSocket();
        }
    }

    /**
     * Tells the camera to abort and broadcasts ACTION_START_RECORDING to undo the stop sent before
     * the upgrade. It then sends the Onkey respond message, reports the error with
     * ACTION_FIRMWARE_TRANSFER_FAILED and closes the transfer socket. The error is a fixed tag
     * such as pause or unzip_error, or the camera's errno text.
     */
    private void onUpgradeFailed(String error){
        upgrading = false;
        mSocketService.sendTransferMessage("CMD_REMOTE_UPGRADE UPGRADE_ABORT",false);
        {
            Intent intent = new Intent();
            intent.setAction("ACTION_START_RECORDING");
            mContext.sendBroadcast(intent);

            mSocketService.sendTransferMessage("CMD_Control_Onkey_Respond:On",false);
            Intent intent2 = new Intent("ACTION_FIRMWARE_TRANSFER_FAILED");
            intent2.putExtra("error",error);
            mContext.sendBroadcast(intent2);
            mSocketService.closeTransferSocket();
        }
    }

    /**
     * Each wait polls its flag every 10 ms with no time limit of its own: only the ack or paused
     * ends it, and an interrupt is logged while the loop keeps waiting.
     */
    private void waitForFileInfo(){
        while (waitingFileInfo){
            try {
                Thread.sleep(10);
                if(paused){
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void waitForDataAck(){
        while(waitingDataAck){
            try {
                Thread.sleep(10);
                if(paused){
                    // Marks the chunk as failed, so transferFile stops instead of treating the
                    // pause as an ack.
                    dataAckOk = false;
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void waitForFileStartAck(){
        while(!fileStartAcked){
            try {
                Thread.sleep(10);
                if(paused){
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void waitForUpgradeStartAck(){
        // Ends on the UPGRADE_START ack or on paused, which the three-minute task in startUpgrade
        // can set.
        while(!upgradeStartAcked){
            try {
                Thread.sleep(10);
                if(paused){
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void waitForFileFinish(){
        while (!fileFinished){
            try {
                Thread.sleep(10);
                if(paused){
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void waitForDataFinish(){
        while (!dataFinished){
            try {
                Thread.sleep(10);
                if(paused){
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from mHandler with the camera's name for the file; a later call for the same name
     * replaces its offset.
     */
    public void putFileOffset(String filename, long offset){
        fileOffsets.put(filename,offset);
    }

    /**
     * Chooses whether Firmware .img and .verify files are sent; transferFile skips them when this
     * is false.
     */
    public void setTransferFirmwareFlag(boolean b){
        transferFirmwareFlag = b;
    }

    /**
     * Chooses whether skymcu .bin files are sent; transferFile skips them when this is false.
     */
    public void setTransferMcuFlag(boolean b){
        transferMcuFlag = b;
    }
}
