/*
 * Keeps one shared client to a camera device over TCP and turns the device's framed text messages
 * into Android broadcasts. getInstance builds the object once. The constructor and each later
 * getInstance call start background connects for the main command and heartbeat sockets, while
 * connectTransfer opens the third socket only on request. Each open socket gets a receiver thread:
 * the main and transfer receivers gather bytes, split '$SKY' frames in parsePackets and pass each
 * text to dealMsg, which picks a broadcast action by prefix; the heartbeat receiver also starts a
 * sender that writes a heartbeat every 2 seconds. Outgoing text goes through sendMessage,
 * sendTransferMessage or sendBinary using the same frame layout. A heartbeat failure, 15 seconds
 * without heartbeat data, or a power-off message calls disconnect; closing main or heartbeat
 * clears GlobalState.cameraAddress, which must be set again before a connect can succeed, and
 * setContext must come before the first message arrives.
 */
package com.dorlavia.dvr;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Single shared holder of three TCP connections to the host named in GlobalState.cameraAddress:
 * main commands, heartbeat and transfer. Each connection has a receiver thread, and incoming
 * messages are turned into broadcasts.
 */
public class SocketService {
    /**
     * Created on the first getInstance call under the class lock; volatile so the double-checked
     * null test outside the lock sees a fully built object.
     */
    private static volatile SocketService instance = null;

    /**
     * Target of every broadcast; it is set once by setContext and must be non-null before any
     * receiver thread dispatches a message or a timeout task fires.
     */
    private Context mContext = null;
    private Socket mSocket = null;
    private InputStream mReader = null;
    private OutputStream mWriter = null;
    /**
     * Loop condition of the main receiver; closeMainSocket clears it so the receiver stops after
     * its current read.
     */
    private boolean mSocketRunning = false;

    private Socket mHeartBeatSocket = null;
    private InputStream mHeartBeatReader = null;
    private OutputStream mHeartBeatWriter = null;
    /**
     * Loop condition of the heartbeat receiver only; the heartbeat sender watches mHeartBeatWriter
     * instead.
     */
    private boolean mHeartBeatRunning = false;

    private Socket mTransferSocket = null;
    private InputStream mTransferReader = null;
    private OutputStream mTransferWriter = null;
    /**
     * Loop condition of the transfer receiver; cleared by closeTransferSocket.
     */
    private boolean mTransferRunning = false;

    /**
     * Selects the wire format for both directions: when true, each message is wrapped in a '$SKY'
     * marker, a 4-byte big-endian length and a 4-byte trailer; when false, raw text is written and
     * each read is treated as one message.
     */
    private boolean mFramed = true;
    /**
     * When true, sendMessage drops any message that contains CMD_GETFCAMFILE.
     */
    private boolean mFilterCameraFile = false;  //是否过滤摄像头文件列表的下载
    /**
     * Set when the device reports that a lock-video operation started, and cleared by its OK or
     * Error reply.
     */
    private boolean mLockVideoPending = false;
    /**
     * Set by a lock-video OK or Error reply; scheduleAckTimeout reads it when its delay ends and
     * then resets it to false.
     */
    private boolean mLockVideoAck = false;
    /**
     * Set by a photograph OK or Error reply and read and reset by scheduleAckTimeout for
     * ACTION_PHOTOGRAPH_START.
     */
    private boolean mPhotographAck = false;
    private String mLock=new String("lock");
    /**
     * Only one main connect thread proceeds at a time: compareAndSet lets overlapping connect
     * calls end without opening a second socket.
     */
    AtomicBoolean mConnecting = new AtomicBoolean(false);
    AtomicBoolean mHeartBeatConnecting = new AtomicBoolean(false);
    /**
     * Set while a transfer connect thread is opening the socket, so a connectTransfer call that
     * sees it set returns without connecting.
     */
    boolean mTransferConnecting = false;
    /**
     * Incremented before each heartbeat and written into its text, so the device sees a running
     * number starting at 1.
     */
    int mHeartBeatCount = 0;
    /**
     * Time of the previous heartbeat; the sender logs when the gap to the next one exceeds 2500
     * ms.
     */
    Date mLastHeartBeat = null;
    boolean mSpareFlag1 =false;
    boolean mSpareFlag2 =false;

    /**
     * Both connects only start threads and return, so the socket fields are still null when the
     * constructor finishes and isConnected is false until the threads succeed.
     */
    protected SocketService() {
    	Log.d("SocketService","SocketService, new socket");
        connect();
        connectHeartBeat();
    }

    /**
     * Returns the shared instance. Every call after the first also retries the main and heartbeat
     * connects; each attempt does nothing when its socket is already open or another attempt is
     * running, so calling this again after cameraAddress is set reconnects.
     */
    public static SocketService getInstance() {
        if (instance == null) {
            synchronized (SocketService.class) {
                if (instance == null)
                    instance = new SocketService();
            }
        }
        else {	
            instance.connect();
            instance.connectHeartBeat();
        }
        return instance;
    }

    /**
     * Keeps only the first context passed; later calls have no effect, so the broadcast target
     * cannot be replaced this way.
     */
    public void setContext(Context context) {
        if (mContext == null) {
            mContext = context;
        }
    }
    
    /**
     * Opens the heartbeat socket on a background thread unless it is already open or an attempt is
     * running, then starts its receiver, which in turn starts the heartbeat sender. The 15-second
     * read timeout makes a silent device raise an exception in the receiver instead of blocking it
     * forever.
     */
    private void connectHeartBeat(){
        new Thread () {
            public void run() {
                if(mHeartBeatConnecting.compareAndSet(false, true)) {
                    try {
                        if (GlobalState.cameraAddress == null) {
                            Log.d("SocketService", "HeartBeat ConnectIP.IP == null");
                        } else {
                        	Log.d("SocketService", "HeartBeat ConnectIP.IP == " + GlobalState.cameraAddress + " mHeartBeatSocket " + mHeartBeatSocket);
                            if (mHeartBeatSocket == null) {

                                mHeartBeatSocket = new Socket(GlobalState.cameraAddress, 8000);

                                mHeartBeatSocket.setSoTimeout(15000);
                                mHeartBeatReader = mHeartBeatSocket.getInputStream();
                                mHeartBeatWriter = mHeartBeatSocket.getOutputStream();
                                mHeartBeatRunning = true;
                                startHeartBeatReceiver();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Cleared after success or an IOException alike; a failed connect leaves
                    // mHeartBeatSocket null, so the next getInstance call tries again.
                    mHeartBeatConnecting.set(false);
                }
            }
        } . start();
    }
  
    /**
     * Opens the main command socket on a background thread unless it is already open or an attempt
     * is running. Does nothing while GlobalState.cameraAddress is null. A failed connect is only
     * logged and leaves mSocket null, so a later call tries again.
     */
    private void connect() {
        new Thread () {
            public void run() {
                // Only the thread that flips the flag from false to true does the work; the others
                // end at once.
                if(mConnecting.compareAndSet(false, true)) {
                    try {
                        if (GlobalState.cameraAddress == null) {
                            Log.d("SocketService", "ConnectIP.IP == null");
                        } else {
                        	Log.d("SocketService", "ConnectIP.IP == " + GlobalState.cameraAddress + " mSocket " + mSocket);                        
                            if (mSocket == null) {

                                // Blocks this background thread until the TCP connection is made
                                // or fails. No read timeout is set on this socket, so the main
                                // receiver waits in read until data arrives, the socket is closed
                                // or an error occurs.
                                mSocket = new Socket(GlobalState.cameraAddress, 8888);

                                mReader = mSocket.getInputStream();
                                mWriter = mSocket.getOutputStream();
                                // Must be true before the receiver starts, because its loop runs
                                // only while this flag holds.
                                mSocketRunning = true;
                                startMainReceiver();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mConnecting.set(false);
                }
            }
        } . start();
    }

    /**
     * Opens the transfer socket on demand; neither the constructor nor getInstance opens it.
     */
    public void connectTransfer() {
    	connectTransferSocket();
    }

    private void connectTransferSocket() {
        new Thread () {
            public void run() {
                if(!mTransferConnecting) {
                    mTransferConnecting = true;
                    try {
                        if (GlobalState.cameraAddress == null) {
                            Log.d("SocketService", "transferConnect.IP == null");
						} else {
                			Log.d("SocketService", "transferConnect.IP == " + GlobalState.cameraAddress + " mSocket " + mTransferSocket);
                            if (mTransferSocket == null) {

                                mTransferSocket = new Socket(GlobalState.cameraAddress, 12306);

                                mTransferReader = mTransferSocket.getInputStream();
                                mTransferWriter = mTransferSocket.getOutputStream();
                                mTransferRunning = true;
                                startTransferReceiver();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Cleared whether or not the connect succeeded, so a later connectTransfer can
                    // try again.
                    mTransferConnecting = false;
                }
            }
        } . start();
    }

    /**
     * Same reassembly loop as startMainReceiver but on the transfer socket; its frames go through
     * the same parsePackets and dealMsg, so transfer replies produce the same broadcasts as main
     * ones.
     */
    private void startTransferReceiver() {
        new Thread() {
            public void run() {
                try {
                    String buf = null;
                    int readsize = -1;
                    byte[] rsp = new byte[1024];
                    byte[] tcp = new byte[2048];
                    int ptr = 0;

                    while (mTransferRunning) {

                        if (mFramed) {
                            if (rsp != null && mTransferReader != null)
                                readsize = mTransferReader.read(rsp);
                            if (readsize > 0) {

                                {
                                    // When the unparsed bytes plus this read would exceed 2048,
                                    // only the free space is filled and readsize is cut to that
                                    // count, so ptr never passes the buffer's end.
                                    if (tcp.length - ptr >= readsize)
                                        System.arraycopy(rsp, 0, tcp, ptr, readsize);
                                    else {
                                        Log.e("SocketService", "why can not contain readsize, please check");
                                        System.arraycopy(rsp, 0, tcp, ptr, tcp.length - ptr);
                                        readsize = tcp.length - ptr;
                                    }

                                    ptr += readsize;

                                    // Returns how many leading bytes were consumed: whole frames,
                                    // bytes skipped before a marker and headers dropped for a bad
                                    // length.
                                    int deal_len = parsePackets(tcp, ptr);

                                    // A result of 0 means no complete frame yet, for example fewer
                                    // than 12 bytes buffered; the bytes stay in tcp and the next
                                    // read appends to them.
                                    if (deal_len > 0){
                                        if (deal_len < ptr) //need move left content
                                            System.arraycopy(tcp, deal_len, tcp, 0, ptr - deal_len);
                                        ptr -= deal_len;
                                    } else {
                                        Log.e("SocketService", "why enter here, please check dealLen: " + deal_len);
                                    }
                                }
                            }
                        } else{

                            // Unframed mode: each read is taken as one whole message, so a message
                            // split across reads, or two messages in one read, reach dealMsg
                            // exactly as they arrived.
                            readsize = mTransferReader.read(rsp);
                            if (readsize > 0) {
                                buf = new String(rsp, 0, readsize);

                                Log.d("SocketService", "revMsg: " + buf + " len: " + readsize);
                                dealMsg(buf);
                            }
                        }
                        // -1: the peer closed the connection, which ends this loop as a read error does
                        if (readsize < 0) throw new IOException("end of stream");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A read error or end of stream closes only the transfer socket; the main and
                    // heartbeat connections stay up.
                    closeTransferSocket();
                } finally {
                    Log.d("SocketService", "exit receive thread");
                }
            }
        }.start();
    }

    /**
     * Stops the transfer receiver and releases its socket. Closing the streams makes a read
     * blocked on the receiver thread fail, so that thread leaves its loop and calls this again;
     * the null checks mean the second call closes nothing more.
     */
    public void closeTransferSocket(){
        Log.d("SocketService", "closeTransferSocket");
        // Cleared first, so the receiver's loop test also fails if its read returns normally.
        mTransferRunning = false;

        try {
            if (mTransferReader != null) {
                mTransferReader.close();
                mTransferReader = null;
            }

            if (mTransferWriter != null) {
                mTransferWriter.close();
                mTransferWriter = null;
            }

            if (mTransferSocket != null) {
                mTransferSocket.close();
                mTransferSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes in this order: transfer, main, heartbeat, then broadcasts SOCKET_DISCONNECT. Closing
     * main and heartbeat clears GlobalState.cameraAddress.
     */
    public void disconnect() {
        closeTransferSocket();
        closeMainSocket();
        closeHeartBeatSocket();
        // Sent even when nothing was open, so a repeated disconnect, for example from both
        // heartbeat threads, broadcasts SOCKET_DISCONNECT more than once.
        dealMsg("SOCKET_DISCONNECT");

    }

    /**
     * Maps one message to a broadcast: the first prefix that matches sets the intent action, the
     * whole message travels as the 'msg' extra, and mContext sends it. A message matching two
     * prefixes takes the earlier test. This runs on whichever receiver thread parsed the message,
     * or on the caller's thread when disconnect sends SOCKET_DISCONNECT.
     */
    private void dealMsg(String msg) {
        Log.d("SocketService", "dealMsg: " + msg);

        Intent intent = new Intent();
        // Returns before any broadcast, so receivers get nothing for this reply.
        if (msg.startsWith("CMD_ACK_START_RTSP_LIVE")) {
            Log.d("SocketService", "sendBroadcast to CameraFragment");
            return;
        } else if (msg.startsWith("CMD_ACK_GET_Control_Recording_BUSY")) {
            Log.d("SocketService", "sendBroadcast to  VideoPlayerActivity and SettingFragment");
            intent.setAction("CMD_ACK_GET_Control_Recording_BUSY");
        } else if (msg.startsWith("CMD_ACK_GET_Control_Recording_IDLE")) {
            Log.d("SocketService", "sendBroadcast to  VideoPlayerActivity and SettingFragment");
            intent.setAction("CMD_ACK_GET_Control_Recording_IDLE");
        } else if (msg.startsWith("CMD_ACK_GETCAMFILE") || msg.startsWith("CMD_DELSUCCESS") || msg.startsWith("CMD_DELFAULT") || msg.startsWith("CMD_GETCAMFILENAME")) {
            Log.d("SocketService", "sendBroadcast to DownloadFragment____" + msg);
            intent.setAction("ACTION_DOWNLOAD_FRAGMENT");
        } else if (msg.startsWith("CMD_WIFI_INFOWIFINAME")) {
            Log.d("SocketService", "sendBroadcast to  ConnectSetting");
            intent.setAction("ACTION_CONNECT_SETTING");
        } else if (msg.startsWith("CMD_ACK_GET_DEBUG")) {
            Log.d("SocketService", "sendBroadcast to IpCameraDebug");
            intent.setAction("ACTION_IPCAMERA_DEBUG");
        } else if (msg.startsWith("SOCKET_DISCONNECT")) {
            Log.d("SocketService", "sendBroadcast to MainActivity");
            intent.setAction("SOCKET_DISCONNECT");
        } else if(msg.startsWith("CMD_Onkey_Power:Off")) {
            Log.d("SocketService", "sendBroadcast to MainActivity");
            disconnect();
        } else if (msg.startsWith("CMD_RECORD_FINISH_ONE")) {
            Log.d("SocketService", "sendBroadcast to MainActivity");
            intent.setAction("CMD_RECORD_FINISH_ONE");
        } else if (msg.startsWith("CMD_RECORD_START_NEW")) {
        } else if (msg.startsWith("CMD_Control_Lockvideo_Start")) {
            Log.d("SocketService", "sendBroadcast to  VideoPlayerActivity");
            intent.setAction("CMD_Control_Lockvideo_Start");
            // Marks a lock as in progress; the OK and Error branches below clear the mark.
            mLockVideoPending = true;
        } else if (msg.startsWith("CMD_Control_Lockvideo_OK")) {
            Log.d("SocketService", "sendBroadcast to  VideoPlayerActivity");
            intent.setAction("CMD_Control_Lockvideo_OK");
            mLockVideoPending = false;
            // Either reply counts as an answer, so a pending scheduleAckTimeout for the lock does
            // not send its fallback broadcast.
            mLockVideoAck = true;
        } else if (msg.startsWith("CMD_Control_Lockvideo_Error")) {
            Log.d("SocketService", "sendBroadcast to  VideoPlayerActivity");
            intent.setAction("CMD_Control_Lockvideo_Error");
            mLockVideoPending = false;
            mLockVideoAck = true;
        } else if (msg.startsWith("CMD_Control_Photograph_OK")) {
            Log.d("SocketService", "sendBroadcast to  VideoPlayerActivity");
            intent.setAction("CMD_Control_Photograph_OK");
            // Both OK and Error set the flag that scheduleAckTimeout checks for
            // ACTION_PHOTOGRAPH_START.
            mPhotographAck = true;
        } else if (msg.startsWith("CMD_Control_Photograph_Error")) {
            Log.d("SocketService", "sendBroadcast to  VideoPlayerActivity");
            intent.setAction("CMD_Control_Photograph_Error");
            mPhotographAck = true;
        }
        else if (msg.startsWith("CMD_Control_Sdcard_Mount")) {
            Log.d("SocketService", "sendBroadcast to  MainActivity");
            intent.setAction("CMD_Control_Sdcard_Mount");
        } else if (msg.startsWith("CMD_Control_Sdcard_Unmount")) {
            Log.d("SocketService", "sendBroadcast to  MainActivity CMD_SDCARD_UNMOUNT");
            intent.setAction("CMD_Control_Sdcard_Unmount");
        }else if (msg.startsWith("CMD_Control_Sdcard_Readonly")) {
            Log.d("SocketService", "sendBroadcast to  MainActivity CMD_SDCARD_UNMOUNT");
            intent.setAction("CMD_Control_Sdcard_Readonly");
        } else if (msg.startsWith("CMD_Control_Sdcard_Error")) {
            Log.d("SocketService", "sendBroadcast to  MainActivity CMD_SDCARD_UNMOUNT");
            intent.setAction("CMD_Control_Sdcard_Error");
        } else if (msg.startsWith("CMD_Onkey_RecAudio")) {
            Log.d("SocketService", "sendBroadcast to  SettingFragment CMD_ONKEY_RECAUDIO");
            intent.setAction("CMD_Onkey_RecAudio");
        } else if (msg.startsWith("CMD_Control_Mcu_Upgrade_Start")) {

            // Neither this branch nor the next sets an action, so the broadcast carries only the
            // 'msg' extra.
            Log.d("SocketService", "devuser sendBroadcast to  MainActivity ACTION_MCU_UPGRADE_START");
        } else if (msg.startsWith("CMD_Control_Mcu_Upgrade_Progress")) {

            Log.d("SocketService", "devuser sendBroadcast to  MainActivity ACTION_MCU_UPGRADE_PROGRESS" + msg);
        } else if (msg.startsWith("CMD_Control_Recording_Off_SYNC")) {
            Log.d("SocketService", "sendBroadcast to  SettingFragment CMD_Control_Recording_Off_SYNC");
            intent.setAction("CMD_Control_Recording_Off_SYNC");
        } else if (msg.startsWith("CMD_Thermal_Set_3dnr")) {
            Log.d("SocketService", "sendBroadcast to  SettingFragment CMD_SET_3DNR");
            intent.setAction("CMD_Thermal_Set_3dnr");
        } else if (msg.startsWith("CMD_Thermal_Set_Calibration")) {
            Log.d("SocketService", "sendBroadcast to  SettingFragment CMD_SET_CALIBRATION");
            intent.setAction("CMD_Thermal_Set_Calibration");
        } else if (msg.startsWith("CMD_ACK_START_TS_LIVE")) {
            Log.d("SocketService", "sendBroadcast to  VideoPlayerActivity CMD_ACK_START_TS_LIVE_ERROR" + msg);
            intent.setAction("CMD_ACK_START_TS_LIVE");
        }else if  (msg.startsWith("CMD_ARGSETTING_DateSet:success")) {
            Log.d("SocketService", "sendBroadcast to CameraFragment");
            intent.setAction("CMD_ARGSETTING_DateSet:success");
        }else if(msg.startsWith("CMD_GET_Control_Lockvideo_Status")){
            Log.d("SocketService", "sendBroadcast to VideoPlayerActivity___" + msg);
            intent.setAction("CMD_GET_Control_Lockvideo_Status");
        }else if (msg.startsWith("CMD_Control_Sdcard_Status_Mount")) {
            Log.d("SocketService", "sendBroadcast to VideoPlayerActivity");
            intent.setAction("CMD_Control_Sdcard_Status_Mount");
        } else if (msg.startsWith("CMD_Control_Sdcard_Status_Unmount")) {
            Log.d("SocketService", "sendBroadcast to VideoPlayerActivity");
            intent.setAction("CMD_Control_Sdcard_Status_Unmount");
        } else if (msg.startsWith("CMD_Control_Sdcard_Status_RW")) {
            Log.d("SocketService", "sendBroadcast to VideoPlayerActivity");
            intent.setAction("CMD_Control_Sdcard_Status_RW");
        } else if (msg.startsWith("CMD_Control_Sdcard_Status_Readonly")) {
            Log.d("SocketService", "sendBroadcast to VideoPlayerActivity");
            intent.setAction("CMD_Control_Sdcard_Status_Readonly");
        } else if (msg.startsWith("CMD_Control_Sdcard_Status_Error")) {
            Log.d("SocketService", "sendBroadcast to VideoPlayerActivity");
            intent.setAction("CMD_Control_Sdcard_Status_Error");
        } else if (msg.startsWith("CMD_CAMFILE_RENAME")){
            intent.setAction("CMD_CAMFILE_RENAME");
            Log.d("SocketService", "sendBroadcast to DownloadService");
        } else if (msg.startsWith("CMD_GET_ACK_REAR_CAMERA_STATUS")){
            intent.setAction("CMD_GET_ACK_REAR_CAMERA_STATUS");
            Log.d("SocketService", "sendBroadcast to VideoPlayerActivity");
        } else if (msg.startsWith("CMD_Fsck_SDCard:")) {
            // The action keeps the trailing colon, so receivers have to register that exact
            // string.
            intent.setAction("CMD_Fsck_SDCard:");
        } else if (msg.startsWith("CMD_REMOTE_UPGRADE_ACK TRANSFER_DATA_START")){
            intent.setAction("CMD_REMOTE_UPGRADE_ACK TRANSFER_DATA_START");
        } else if (msg.startsWith("CMD_REMOTE_UPGRADE_ACK TRANSFER_DATA_FINISH ")){
            // Both the prefix and the action end with a space; a message that stops right after
            // FINISH, without the space, falls to the default branch.
            intent.setAction("CMD_REMOTE_UPGRADE_ACK TRANSFER_DATA_FINISH ");
        } else if (msg.startsWith("CMD_REMOTE_UPGRADE_ACK FILE_INFO_GET")){
            intent.setAction("CMD_REMOTE_UPGRADE_ACK FILE_INFO_GET");
        } else if (msg.startsWith("CMD_REMOTE_UPGRADE_ACK UPGRADE_START ERRNO")){
            intent.setAction("CMD_REMOTE_UPGRADE_ACK UPGRADE_START ERRNO");
        } else if (msg.startsWith("CMD_REMOTE_UPGRADE_ACK UPGRADE_FINISH")){
            intent.setAction("CMD_REMOTE_UPGRADE_ACK UPGRADE_FINISH");
        } else if (msg.startsWith("CMD_REMOTE_UPGRADE_ACK TRANSFER_FILE_START")){
            intent.setAction("CMD_REMOTE_UPGRADE_ACK TRANSFER_FILE_START");
        } else if (msg.startsWith("CMD_REMOTE_UPGRADE_ACK TRANSFER_FILE_FINISH")){
            intent.setAction("CMD_REMOTE_UPGRADE_ACK TRANSFER_FILE_FINISH");
        } else if (msg.startsWith("CMD_ACK_WIFI_TROUGHPUT_TEST_SUCCESS")) {
            intent.setAction("CMD_ACK_WIFI_TROUGHPUT_TEST_SUCCESS");
        } else if(msg.startsWith("CMD_ACK_WIFI_TROUGHPUT_TEST_FAILED")) {
            intent.setAction("CMD_ACK_WIFI_TROUGHPUT_TEST_FAILED");
        } else if (msg.startsWith("CMD_Control_Collision_Happened")){
            intent.setAction("CMD_Control_Collision_Happened");
        } else {
            Log.d("SocketService", "sendBroadcast to IpCameraSetting");
            // Default for any unmatched message, including an empty one.
            intent.setAction("ACTION_IPCAMERA_SETTING");
        }
        intent.putExtra("msg", msg);
        // mContext is still null if setContext was never called, and then this call throws a
        // NullPointerException on the receiver thread.
        mContext.sendBroadcast(intent);
    }

    //sky(0x0,0x1,0x2,0x3) + length (4 bytes) + cmd
    private int parsePackets(byte[] data, int len)
    {
        // Returns the count of leading bytes of data[0..len) that were consumed, so the caller can
        // shift the rest to the front. Example: 'CMD_X' arrives as 17 bytes, 8 of header plus 5 of
        // text plus 4 of trailer, with length field 9; 9 fits in len-8=9, so 'CMD_X' goes to
        // dealMsg and 17 is returned. With only 16 bytes buffered, 9 > 8, start goes back to 0 and
        // 0 is returned.
        int start = 0;

        // minimum 12 bytes one packets
        if (12 > len)
            return start;

        // parse data
        while (start < len)
        {
            int msglen = 0;

            // make sure start is "$SKY"
            if ('$' != data[start] || 'S' != data[start + 1] || 'K' != data[start + 2] || 'Y' != data[start + 3])
            {
                Log.d("SocketService", "why start is not $SKY");
                // Skips forward one byte at a time to the next '$SKY', treating skipped bytes as
                // consumed. If no marker is found, start stops at len-3 and the check below ends
                // the loop, keeping the last three bytes, which may begin a header split across
                // reads.
                while (start < len - 3 && ('$' != data[start] || 'S' != data[start + 1] || 'K' != data[start + 2] || 'Y' != data[start + 3]))
                    start++;
            }

            // The 4-byte marker and 4-byte length must both be present before they are read;
            // otherwise the loop stops with start still on the '$', so that header waits for more
            // bytes.
            if (8 > len - start)
                break;

            start += 4;

            // Big-endian length of the message text plus its 4-byte trailer, as the senders below
            // write it.
            msglen = (data[start] & 0xff) << 24 | (data[start + 1] & 0xff) << 16 | (data[start + 2] & 0xff) << 8 | (data[start + 3] & 0xff);

            start += 4;

            // Drop this header when the length cannot hold the 4-byte trailer, or when the frame is
            // longer than data and so can never be completed.
            if (msglen < 4 || msglen > data.length - 8)
            {
                Log.e("SocketService", "invalid packet length: " + msglen);
                // start already points past the rejected header, so the next pass searches for a
                // new '$SKY' from there.
                continue;
            }

            if (msglen > len - start) // do not contain whole packet
            {
                // Rewinds to the header's '$' so it is reported as not consumed and parsed again
                // once the rest arrives.
                start -= 8;
                break;
            } // do deal packet
            else
            {
                // Decodes with the platform default charset and leaves out the 4 trailer bytes.
                String msg = new String(data, start, msglen - 4);
                dealMsg(msg);

                // skip the message text and its 4-byte trailer
                start += msglen;
            }

        }
        Log.d("SocketService", "devuser132132 final " + start);
        return start;
    }

    /**
     * Reads the main socket until mSocketRunning is cleared, a read fails or the stream ends. tcp
     * holds received bytes not yet parsed, and ptr is their count.
     */
    private void startMainReceiver() {
        new Thread() {
            public void run() {
                try {
                    String buf = null;
                    int readsize = -1;
                    byte[] rsp = new byte[1024];
                    // rsp takes one read; tcp collects reads so a frame split across them can be
                    // joined. A frame longer than 2048 bytes never fits, so parsePackets drops it.
                    byte[] tcp = new byte[2048];
                    int ptr = 0;

                    // Checked once per read; a close from another thread usually ends the loop
                    // through the failing read, not through this test.
                    while (mSocketRunning) {

                        if (mFramed) {
                            if (rsp != null && mReader != null)
                                readsize = mReader.read(rsp);
                            if (readsize > 0) {


                                {
                                    // If the 2048-byte buffer cannot take the whole read, only the
                                    // free space is filled and readsize shrinks to that count; the
                                    // remaining bytes of rsp are not kept.
                                    if (tcp.length - ptr >= readsize)
                                        System.arraycopy(rsp, 0, tcp, ptr, readsize);
                                    else {
                                        Log.e("SocketService", "why can not contain readsize, please check");
                                        System.arraycopy(rsp, 0, tcp, ptr, tcp.length - ptr);
                                        readsize = tcp.length - ptr;
                                    }

                                    ptr += readsize;

                                    // Example: frames of 17 and 20 bytes plus 3 stray bytes in one
                                    // 40-byte read give deal_len 37; the last 3 bytes move to the
                                    // front and ptr becomes 3.
                                    int deal_len = parsePackets(tcp, ptr);

                                    if (deal_len > 0){
                                        if (deal_len < ptr) //need move left content
                                            System.arraycopy(tcp, deal_len, tcp, 0, ptr - deal_len);
                                        ptr -= deal_len;
                                    } else {
                                        Log.e("SocketService", "why enter here, please check dealLen: " + deal_len);
                                    }
                                }
                            }
                        } else{

                            // Same unframed handling as the transfer receiver: one read is one
                            // message.
                            readsize = mReader.read(rsp);
                            if (readsize > 0) {
                                buf = new String(rsp, 0, readsize);

                                Log.d("SocketService", "revMsg: " + buf + " len: " + readsize);
                                dealMsg(buf);
                            }
                        }
                        // -1: the device closed the connection, which ends this loop as a read error does
                        if (readsize < 0) throw new IOException("end of stream");
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                    // A failed read or end of stream closes only the main socket. This also clears
                    // GlobalState.cameraAddress, so later connect calls do nothing until it is
                    // set again.
                    closeMainSocket();
                } finally {
                    Log.d("SocketService", "exit receive thread");
                    
                }
            }
        }.start();
    }

    /**
     * Writes a heartbeat on the heartbeat socket about every 2 seconds until mHeartBeatWriter
     * becomes null or a write fails, and a failure calls disconnect, closing all three
     * connections. Each heartbeat receiver starts one sender, so every successful heartbeat
     * connect gets a new one.
     */
    private void startHeartBeatSender() {
        new Thread() {
            public void run() {
                // Only the first 20 bytes are used: the marker, the length field set below and the
                // 12 characters of the link text.
                byte[] heartBeatStart = new byte[30];
                heartBeatStart[0] = '$';
                heartBeatStart[1] = 'S';
                heartBeatStart[2] = 'K';
                heartBeatStart[3] = 'Y';
                heartBeatStart[4] = 0;
                heartBeatStart[5] = 0;
                heartBeatStart[6] = 0;
                heartBeatStart[7] = 0x10;

                //Android Heart Beat Packet
                heartBeatStart[8] = 'a';
                heartBeatStart[9] = 'n';
                heartBeatStart[10] = 'd';
                heartBeatStart[11] = 'r';
                heartBeatStart[12] = 'o';
                heartBeatStart[13] = 'i';
                heartBeatStart[14] = 'd';
                heartBeatStart[15] = '_';
                heartBeatStart[16] = 'l';
                heartBeatStart[17] = 'i';
                heartBeatStart[18] = 'n';
                heartBeatStart[19] = 'k';

                // Same 0,0,0,1 trailer that the message senders append.
                byte[] heartBeatEnd = new byte[4];
                heartBeatEnd[0] = 0;
                heartBeatEnd[1] = 0;
                heartBeatEnd[2] = 0;
                heartBeatEnd[3] = 1;

                // The ASCII and zero bytes map one-to-one to characters, so getBytes later gives
                // them back unchanged after the counter and time are joined in.
                String start = new String(heartBeatStart, 0, 20);
                String end = new String(heartBeatEnd, 0, 4);

                while (true) {
                    // closeHeartBeatSocket nulls the writer, which is how this loop learns the
                    // connection is gone; mHeartBeatRunning is not read here.
                    if (mHeartBeatWriter == null)
                        break;

                    {
                        // Time of day with milliseconds, for example 14:03:07:250, placed in the
                        // heartbeat text.
                        SimpleDateFormat formatter = new SimpleDateFormat ("HH:mm:ss:SSS");
                        Date curDate =  new Date(System.currentTimeMillis());//获取当前时间
                        String timeString = formatter.format(curDate);


                        long dif = 0;
                        if (mLastHeartBeat != null) {
                            dif = curDate.getTime() - mLastHeartBeat.getTime();
                        }

                        // Logs a heartbeat sent more than 2500 ms after the previous one, which
                        // happens when a write or the 2000 ms sleep ran long.
                        if (dif > 2500) {
                            Log.d("SocketService", "HeartBeatCommunication: dif = " + dif);
                        }

                        mLastHeartBeat = curDate;
                        mHeartBeatCount++;

                        // Example: with count 3 the text is the 20-character header, ' 3 ', the
                        // time string and the 4 trailer characters.
                        String log = start + " " + mHeartBeatCount + " " + timeString + end;

                        byte[] cmdBuf = log.getBytes();
                        String cmd = new String(cmdBuf, 0, cmdBuf.length);

                        try {
                            Log.d("SocketService", "HeartBeatCommunication send:" + cmd);
                            // log.length() counts characters; for this ASCII and control-byte text
                            // it equals the byte count of cmdBuf.
                            mHeartBeatWriter.write(cmdBuf,0,log.length());
                            mHeartBeatWriter.flush();

                            Log.d("SocketService", "HeartBeatCommunication HeartBeatAck: send ok");

                        } catch (IOException e) {
                            e.printStackTrace();
                            // Any failure here, checked or unchecked, closes all three sockets and
                            // ends the sender.
                            disconnect();
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            disconnect();
                            break;
                        }

                    }
                    try {
                        // Pause between heartbeats; an interrupt only shortens this one wait.
                        sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        }.start();
    }

    /**
     * Starts the sender, then reads replies on the heartbeat socket while mHeartBeatRunning holds.
     * Replies are only logged; a read error, 15 seconds without data or end of stream calls
     * disconnect and ends the thread.
     */
    private void startHeartBeatReceiver() {
        new Thread() {
            public void run() {
                try {
                    byte[] rsp = new byte[1024];
                    int readsize = -1;
                    Log.d("SocketService", "enter HeartBeatCommunication");
                    startHeartBeatSender();
                    // Set again here after the connect thread set it; a read waits at most 15
                    // seconds before throwing a SocketTimeoutException.
                    mHeartBeatSocket.setSoTimeout(15000);

                    while (mHeartBeatRunning) {
                        try {

                            // SocketTimeoutException is an IOException, so 15 seconds of silence
                            // is handled like a broken connection.
                            readsize = mHeartBeatReader.read(rsp);

                        } catch (IOException e) {
                            e.printStackTrace();
                            disconnect();
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            disconnect();
                            break;
                        }

                        if (readsize > 0) {
                            String receivedString = new String(rsp, 0, readsize);

                            Log.d("SocketService", "HeartBeatCommunication revMsg: " + receivedString);

                            try
                            {
                                // Waits 2 seconds after each reply before reading again; replies
                                // that arrive meanwhile stay in the socket's receive buffer.
                                Thread.sleep(2000);
                            }catch (Exception e){

                            }

                        }
                        else{
                            // With a non-empty buffer, read blocks until at least one byte
                            // arrives, so a result here is -1, meaning the device closed the
                            // stream; it ends the heartbeat with a full disconnect.
                            Log.d("SocketService", "devuser read return " + readsize);
                            disconnect();
                            break;
                        }
                    }

                } catch (IOException e) {
                    // Reached when setSoTimeout fails before the loop, for example on a socket
                    // that is already closed.
                    e.printStackTrace();
                    Log.d("SocketService","connect IOException");
                    disconnect();
                } finally {
                    Log.d("SocketService", "exit HeartBeatCommunication receive thread");
                   
                    
                }
            }
        }.start();
    }
    
    /**
     * One-shot thread that writes a single message to the main socket, framed or raw according to
     * mFramed. Each sendMessage call gets its own thread, so messages sent close together can
     * reach the socket in either order.
     */
    private class MessageSender extends Thread {
        /**
         * Holds one frame of 8 header bytes, the text and 4 trailer bytes, so text up to 1012
         * bytes fits.
         */
        private byte[] mBuffer = new byte[1024];
        private String mMessage = null;
        private boolean mDelay = false;

        public MessageSender(String msg, boolean delay) {
            mMessage = msg;
            mDelay = delay;
        }

        public void run() {
            // The optional 100 ms wait happens before anything is written.
            if (mDelay) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            try {
                if (mFramed) {
                    mBuffer[0] = '$';
                    mBuffer[1] = 'S';
                    mBuffer[2] = 'K';
                    mBuffer[3] = 'Y';
                    // The length field is the text length plus 4 for the trailer, big-endian:
                    // 'CMD_X' gives 9, written as 0,0,0,9.
                    mBuffer[4] = (byte)(((mMessage.length() + 4) >> 24) & 0xff);
                    mBuffer[5] = (byte)(((mMessage.length() + 4) >> 16) & 0xff);
                    mBuffer[6] = (byte)(((mMessage.length() + 4) >> 8) & 0xff);
                    mBuffer[7] = (byte)((mMessage.length() + 4) & 0xff);

                    byte[] buf = mMessage.getBytes();
                    System.arraycopy(buf, 0, mBuffer, 8,buf.length);
                    int len = 8 +buf.length;

                    mBuffer[len++] = 0;		// END of string
                    mBuffer[len++] = 0;
                    mBuffer[len++] = 0;
                    mBuffer[len++] = 1;

                    Log.d("SocketService", "tcp_send: " +new String(mBuffer,0,len));

                    // When the main socket is not open nothing is written and no error is raised,
                    // so the message is dropped.
                    if (mWriter != null)
                        mWriter.write(mBuffer, 0, len);

                } else{
                    Log.d("SocketService", "send:" + mMessage);

                    if (mWriter != null)
                        mWriter.write(mMessage.getBytes("utf-8"));
                }

                if (mWriter != null)
                    mWriter.flush();
            } catch (IOException e) {
                // A write failure is only logged; it neither closes the socket nor notifies any
                // receiver.
                Log.d("SocketService", "write: =====  send error ");
                e.printStackTrace();

            }
        }
    }

    /**
     * Same framing as MessageSender but written to the transfer socket; its 4096-byte buffer holds
     * text up to 4084 bytes.
     */
    private class TransferMessageSender extends Thread {
        private byte[] mBuffer = new byte[1024 * 4];
        private String mMessage = null;
        private boolean mDelay = false;

        public TransferMessageSender(String msg, boolean delay) {
            mMessage = msg;
            mDelay = delay;
        }

        public void run() {
            if (mDelay) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            try {
                if (mFramed) {
                    mBuffer[0] = '$';
                    mBuffer[1] = 'S';
                    mBuffer[2] = 'K';
                    mBuffer[3] = 'Y';
                    mBuffer[4] = (byte)(((mMessage.length() + 4) >> 24) & 0xff);
                    mBuffer[5] = (byte)(((mMessage.length() + 4) >> 16) & 0xff);
                    mBuffer[6] = (byte)(((mMessage.length() + 4) >> 8) & 0xff);
                    mBuffer[7] = (byte)((mMessage.length() + 4) & 0xff);

                    byte[] buf = mMessage.getBytes();
                    System.arraycopy(buf, 0, mBuffer, 8,buf.length);
                    int len = 8 +buf.length;

                    mBuffer[len++] = 0;		// END of string
                    mBuffer[len++] = 0;
                    mBuffer[len++] = 0;
                    mBuffer[len++] = 1;

                    Log.d("SocketService", "tcp_send: " +len+" msg:" +new String(mBuffer,0,len));

                    if (mTransferWriter != null)
                        mTransferWriter.write(mBuffer, 0, len);

                } else{
                    Log.d("SocketService", "send:" + mMessage);

                    if (mTransferWriter != null)
                        mTransferWriter.write(mMessage.getBytes("utf-8"));
                }

                if (mTransferWriter != null)
                    mTransferWriter.flush();
            } catch (IOException e) {
                Log.d("SocketService", "write: =====  send error ");
                e.printStackTrace();

            }
        }
    }

    /**
     * Starts a MessageSender unless the main writer is null or the filter drops the message. The
     * class lock only covers the checks and the thread start; the write happens later on the
     * sender thread.
     */
    public void sendMessage(String msg, boolean delay) {
        synchronized(SocketService.class) {
            if (mWriter != null) {
                // With filtering on, a message containing CMD_GETFCAMFILE anywhere in its text is
                // dropped without notice.
                if (!mFilterCameraFile || msg.indexOf("CMD_GETFCAMFILE") < 0) {
                    MessageSender sender = new MessageSender(msg, delay);
                    sender.start();
                }
            }
        }
    }

    /**
     * Sends on the transfer socket, and does nothing until connectTransfer has opened it.
     */
    public void sendTransferMessage(String msg, boolean delay) {
        synchronized(SocketService.class) {
            if (mTransferWriter != null) {
                TransferMessageSender sender = new TransferMessageSender(msg, delay);
                sender.start();
            }
        }
    }

    /**
     * Writes one frame holding the text followed by len raw bytes of data, on the calling thread,
     * so it blocks until the write and flush finish. Header, text, data and trailer together must
     * fit in 8192 bytes.
     */
    public void sendBinary(String msg, byte[] data, int len) {
        byte[] buf = new byte[8*1024];
        try{

            if (mFramed) {
                buf[0] = '$';
                buf[1] = 'S';
                buf[2] = 'K';
                buf[3] = 'Y';
                // The length covers text, data and trailer: text 'UP' with 100 data bytes gives 2
                // + 100 + 4 = 106.
                buf[4] = (byte)(((msg.length() + len + 4) >> 24) & 0xff);
                buf[5] = (byte)(((msg.length() + len + 4) >> 16) & 0xff);
                buf[6] = (byte)(((msg.length() + len + 4) >> 8) & 0xff);
                buf[7] = (byte)((msg.length() + len + 4) & 0xff);

                byte[] b = msg.getBytes();
                System.arraycopy(b, 0, buf, 8, b.length);
                int l = 8 + b.length;

                System.arraycopy(data, 0, buf, l, len);
                l += len;

                buf[l++] = 0;
                buf[l++] = 0;
                buf[l++] = 0;
                buf[l++] = 1;

                if (mTransferWriter != null) {
                    mTransferWriter.write(buf, 0, l);
                }

            } else{
                // Unframed mode sends only the text; data is not written.
                Log.d("SocketService", "send:" + msg);

                if (mTransferWriter != null)
                    mTransferWriter.write(msg.getBytes("utf-8"));
            }

            if (mTransferWriter != null)
                mTransferWriter.flush();
        }catch (IOException e) {
            Log.d("SocketService", "write: =====  send error ");
            e.printStackTrace();
        }
    }

    /**
     * Stops the main receiver, closes its streams and socket, then clears
     * GlobalState.cameraAddress while leaving the heartbeat socket open. The main receiver also
     * calls this after a read failure, when some fields may already be null.
     */
    public void closeMainSocket(){
        Log.d("SocketService", "closeSocket");
        mSocketRunning = false;

        try {
            if (mReader != null) {
                mReader.close();
                mReader = null;
            }

            if (mWriter != null) {
                mWriter.close();
                mWriter = null;
            }

            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
            if(GlobalState.cameraAddress != null){
               GlobalState.cameraAddress = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of closeMainSocket for the heartbeat connection; nulling mHeartBeatWriter stops
     * the heartbeat sender at its next turn.
     */
    public void closeHeartBeatSocket(){
        Log.d("SocketService", "close HeartBeat Socket");
        mHeartBeatRunning = false;

        try {
            if (mHeartBeatReader != null) {
                mHeartBeatReader.close();
                mHeartBeatReader = null;
            }

            if (mHeartBeatWriter != null) {
                mHeartBeatWriter.close();
                mHeartBeatWriter = null;
            }

            if (mHeartBeatSocket != null) {
                mHeartBeatSocket.close();
                mHeartBeatSocket = null;
            }
            if(GlobalState.cameraAddress != null){
                GlobalState.cameraAddress = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read by sendMessage on each call, so it affects only messages sent afterwards.
     */
    public void setFilterCameraFile(boolean filter) {
        mFilterCameraFile = filter;
    }

    public boolean getFilterCameraFile() {
        return mFilterCameraFile;
    }

    /**
     * Starts a new Timer thread that checks, after timeout milliseconds, whether the awaited reply
     * arrived. Only 'CMD_Control_Lockvideo_Start' and 'ACTION_PHOTOGRAPH_START' are acted on; any
     * other message just ends the timer.
     */
    public void scheduleAckTimeout(final String message, int timeout) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (message.equals("CMD_Control_Lockvideo_Start")){
                    // No OK or Error reply arrived in time, so ACTION_LIST_UPDATE_LOCK_VIDEO is
                    // broadcast instead.
                    if (mLockVideoAck == false) {
                        Log.d("SocketService", " waitting lockvideo timeout !!!");
                        Intent intent = new Intent();
                        intent.setAction("ACTION_LIST_UPDATE_LOCK_VIDEO");
                        mContext.sendBroadcast(intent);
                    }
                    // Reset whether or not the reply came, so the next wait starts from false; a
                    // reply landing after this point sets it true again until the next timeout
                    // reads it.
                    mLockVideoAck = false;
				}
				if (message.equals("ACTION_PHOTOGRAPH_START")){
					if (mPhotographAck == false) {
						Log.d("SocketService", " waitting photograph timeout !!!");
						Intent intent = new Intent();
						intent.setAction("ACTION_LIST_UPDATE_PIC");
						mContext.sendBroadcast(intent);
					}
					mPhotographAck = false;
				}
                // one task per timer, so its thread ends here
                timer.cancel();
            }
        }, timeout);
    }

    /**
     * True when both the main and heartbeat sockets are open; the transfer socket is not
     * considered, and a connect still running counts as not connected.
     */
    public boolean isConnected() {
        if (mSocket != null && mHeartBeatSocket != null) {
            return true;
        } else {
            return false;
        }
    }
}
