/*
 * Stand-in for the dash camera and for the update server, so the app's own code can run against
 * this machine. It is not the device: it is written from the app's senders and parsers
 * (SocketService, DownloadService, DownloadTask, FirmwareUpdater, SettingFragment,
 * OperateTipActivity, VideoPlayerActivity, ConnectChange) and answers from its own state.
 *
 * On 127.0.0.1: TCP 8888 commands, 8000 heartbeat, 12306 firmware transfer (all "$SKY" frames),
 * and one HTTP server (default port 8081) for camera files (/sdcard/<name>, with Range),
 * thumbnails (/thumb/<name>) and the update server (/Download/Vendor/..., also in proxy form).
 * The SD card is a folder; its .mp4 and .jpg files are the camera's files.
 *
 * Standalone: java stubs/camera/CameraStandIn.java <sdcard-folder> [<update-folder>]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class CameraStandIn {
    public static final int CMD_PORT = 8888, HEARTBEAT_PORT = 8000, TRANSFER_PORT = 12306, DEFAULT_HTTP_PORT = 8081;
    private static final byte[] MAGIC = {'$', 'S', 'K', 'Y'};

    private final File sdcard, updateDir, receivedDir;
    private final int httpPortWanted;
    private HttpServer http;
    private ExecutorService pool;
    private final List<ServerSocket> servers = new CopyOnWriteArrayList<ServerSocket>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final List<Conn> cmdConns = new CopyOnWriteArrayList<Conn>();

    private final Map<String, String> settings = new LinkedHashMap<String, String>();
    private volatile String wifiName = "DVR-STANDIN", wifiPassword = "12345678";
    private volatile boolean recording = true, locking = false, rearCamera, upgradeReceived = false, upgradeStarted = false;
    private volatile Long clockOffset = null;   // camera clock minus system clock; null until set
    private volatile String liveSource = null;
    private volatile boolean verbose = false;
    private volatile int chunkDelay = 0;

    /** Binds HTTP to DEFAULT_HTTP_PORT. updateDir may be null (no update server files). */
    public CameraStandIn(File sdcard, File updateDir, File receivedDir) {
        this(sdcard, updateDir, receivedDir, DEFAULT_HTTP_PORT);
    }

    /** httpPort 0 picks a free port; read it back with getHttpPort(). */
    public CameraStandIn(File sdcard, File updateDir, File receivedDir, int httpPort) {
        this.sdcard = sdcard;
        this.updateDir = updateDir;
        this.receivedDir = receivedDir;
        this.httpPortWanted = httpPort;
        resetSettings();
        rearCamera = !files("rear").isEmpty();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java CameraStandIn.java <sdcard-folder> [<update-folder>]");
            System.exit(2);
        }
        File received = Files.createTempDirectory("camera-received").toFile();
        CameraStandIn cam = new CameraStandIn(new File(args[0]), args.length > 1 ? new File(args[1]) : null, received);
        cam.verbose = true;
        cam.start();
        System.out.println("camera stand-in on 127.0.0.1: commands " + CMD_PORT + ", heartbeat " + HEARTBEAT_PORT
                + ", transfer " + TRANSFER_PORT + ", http " + cam.getHttpPort() + "; received files in " + received);
        new CountDownLatch(1).await();
    }

    // ---- lifecycle and state for tests ----

    public synchronized void start() throws IOException {
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "camera-stand-in");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPortWanted), 0);
        http.createContext("/", ex -> {
            try {
                route(ex);
            } catch (Exception e) {
                log("http: " + e);
            } finally {
                ex.close();
            }
        });
        http.setExecutor(pool);
        http.start();
        listen(CMD_PORT, this::commands);
        listen(HEARTBEAT_PORT, this::heartbeat);
        listen(TRANSFER_PORT, this::transfer);
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        for (ServerSocket s : servers) closeQuietly(s);
        servers.clear();
        for (Socket s : clients) closeQuietly(s);
        clients.clear();
        cmdConns.clear();
        if (pool == null) return;
        pool.shutdownNow();
        // a listening socket closes for good only when its accept thread has returned, so a
        // restart on the same ports waits for that
        try {
            pool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int getHttpPort() { return http.getAddress().getPort(); }
    public File getSdcard() { return sdcard; }
    public File getReceivedDir() { return receivedDir; }
    public Map<String, String> getSettings() { synchronized (settings) { return new LinkedHashMap<String, String>(settings); } }
    public String getWifiName() { return wifiName; }
    public String getWifiPassword() { return wifiPassword; }
    public boolean isRecording() { return recording; }
    public boolean isClockSet() { return clockOffset != null; }
    /** "Front" or "Rear" after CMD_RTP_TS_TRANS_START was accepted, null after the stop. */
    public String getLiveSource() { return liveSource; }
    /** True after a transfer ended with UPGRADE_FINISH. */
    public boolean isUpgradeReceived() { return upgradeReceived; }
    /** True after CMD_SYSTEM_UPGRADE (upgrade from the package on the card). */
    public boolean isUpgradeStarted() { return upgradeStarted; }
    public void setRearCamera(boolean on) { rearCamera = on; }
    public void setVerbose(boolean v) { verbose = v; }
    /** Waits this long after each 8 KB of a card file sent over HTTP, like a slow Wi-Fi link. */
    public void setHttpChunkDelay(int millis) { chunkDelay = millis; }

    /** Sets the camera clock, as CMD_ARGSETTING_DateSet does. */
    public void setTime(long millis) { clockOffset = millis - System.currentTimeMillis(); }

    /** Sends an unsolicited frame (e.g. CMD_Control_Sdcard_Unmount) to every command connection. */
    public void push(String text) {
        for (Conn c : cmdConns) c.send(text);
    }

    // ---- sockets and framing ----

    private interface Handler { void run(Socket s) throws IOException; }

    private void listen(int port, Handler h) throws IOException {
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        servers.add(ss);
        pool.execute(() -> {
            while (!ss.isClosed()) {
                final Socket s;
                try {
                    s = ss.accept();
                } catch (IOException e) {
                    break;
                }
                clients.add(s);
                pool.execute(() -> {
                    try {
                        h.run(s);
                    } catch (IOException e) {
                        log(port + ": " + e);
                    } finally {
                        closeQuietly(s);
                        clients.remove(s);
                    }
                });
            }
        });
    }

    /** One client connection; every write is one "$SKY" frame. */
    private final class Conn {
        final OutputStream out;
        final String base;   // http://<address the client connected to>:<http port>

        Conn(Socket s) throws IOException {
            out = s.getOutputStream();
            base = "http://" + s.getLocalAddress().getHostAddress() + ":" + getHttpPort();
        }

        synchronized void send(String text) {
            log("-> " + text);
            try {
                out.write(frame(text.getBytes(StandardCharsets.ISO_8859_1)));
                out.flush();
            } catch (IOException e) {
                log("send: " + e);
            }
        }
    }

    static byte[] frame(byte[] text) {
        return ByteBuffer.allocate(text.length + 12).put(MAGIC).putInt(text.length + 4).put(text).putInt(1).array();
    }

    /** Reads one frame and returns its text (trailer left out), or null at end of stream. */
    static byte[] readFrame(DataInputStream in) throws IOException {
        while (true) {
            int matched = 0;
            while (matched < 4) {
                int b = in.read();
                if (b < 0) return null;
                matched = b == MAGIC[matched] ? matched + 1 : (b == '$' ? 1 : 0);
            }
            int len = in.readInt();
            if (len < 4 || len > (1 << 20)) continue;
            byte[] body = new byte[len];
            in.readFully(body);
            return Arrays.copyOf(body, len - 4);
        }
    }

    private void heartbeat(Socket s) throws IOException {
        // The app's heartbeat frames carry a wrong length (always 0x10), so they are counted by
        // their "$SKY" marker rather than parsed; each one gets one frame back.
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            int frames = 0;
            for (int i = 0; i + 3 < n; i++) {
                if (buf[i] == '$' && buf[i + 1] == 'S' && buf[i + 2] == 'K' && buf[i + 3] == 'Y') frames++;
            }
            for (int i = 0; i < Math.max(frames, 1); i++) out.write(frame("android_link_ack".getBytes(StandardCharsets.ISO_8859_1)));
            out.flush();
        }
    }

    private void commands(Socket s) throws IOException {
        Conn c = new Conn(s);
        cmdConns.add(c);
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] f;
            while ((f = readFrame(in)) != null) {
                String m = new String(f, StandardCharsets.ISO_8859_1);
                log("<- " + m);
                command(c, m);
            }
        } finally {
            cmdConns.remove(c);
        }
    }

    // ---- commands on 8888 ----

    private void command(Conn c, String m) {
        if (m.startsWith("CMD_GETFCAMFILETYPE:")) {
            String type = m.substring("CMD_GETFCAMFILETYPE:".length());
            List<File> list = files(type);
            for (File f : list) {
                // "CMD_GETCAMFILE" + "NAME:<name>..." gives the "CMD_GETCAMFILENAME:<name>" the parser splits
                c.send("CMD_GETCAMFILE" + entry(c, f, type) + "DAY:" + stamp(f, "yyyy-MM-dd") + "TIME:" + stamp(f, "HH:mm:ss")
                        + "COUNT:" + list.size() + "END");
            }
            c.send("CMD_ACK_GETCAMFILE:" + type);
        } else if (m.startsWith("CMD_DELFCAMFILENAME:") && m.endsWith("END")) {
            String name = m.substring("CMD_DELFCAMFILENAME:".length(), m.length() - 3);
            File f = cardFile(name);
            boolean ok = f != null && f.isFile() && f.delete();
            c.send((ok ? "CMD_DELSUCCESS:" : "CMD_DELFAULT:") + name);
            // the app drops a list entry only on a DELETE push
            if (ok) c.send("CMD_CAMFILE_RENAME DELETE:" + entry(c, f, name.endsWith(".jpg") ? "picture"
                    : name.endsWith("_lock.mp4") ? "lock" : "normal") + "COUNT:1 ADD:NULLEND");
        } else if (m.equals("CMD_Control_Photograph")) {
            photograph(c);
        } else if (m.equals("CMD_Control_Lockvideo")) {
            lockVideo(c);
        } else if (m.equals("CMD_GET_Control_Recording:state")) {
            c.send("CMD_ACK_GET_Control_Recording_" + (recording ? "BUSY" : "IDLE"));
        } else if (m.startsWith("CMD_Control_Recording:")) {
            // Only this flag changes here: no video is written or stopped, and the card folder's
            // files change only through other commands or outside edits, unlike a dash camera,
            // which records video to its card while recording is on.
            recording = m.endsWith(":on");
            if (!recording) c.send("CMD_Control_Recording_Off_SYNC");
        } else if (m.equals("CMD_GET_Control_Lockvideo_Status")) {
            c.send("CMD_GET_Control_Lockvideo_Status_" + (locking ? "BUSY" : "IDLE"));
        } else if (m.equals("CMD_GET_REAR_CAMERA_STATUS")) {
            c.send("CMD_GET_ACK_REAR_CAMERA_STATUS:" + (rearCamera ? "On" : "Off"));
        } else if (m.equals("CMD_GET_Sdcard_Status")) {
            c.send("CMD_Control_Sdcard_Status_" + (!sdcard.isDirectory() ? "Unmount" : sdcard.canWrite() ? "RW" : "Readonly"));
        } else if (m.equals("CMD_GET_FORMAT_STATUS")) {
            c.send("CMD_GET_ACK_FORMAT_STATUS_" + (sdcard.isDirectory() ? "IDLE" : "NOSDCard"));
        } else if (m.equals("CMD_ARGSETTINGFormat:Format")) {
            c.send("CMD_GET_ACK_FORMAT_STATUS_" + (format() ? "FINISH" : "FAILED"));
        } else if (m.equals("CMD_SYSTEM_Fsck_SDCard")) {
            // a check takes a while; the app opens its "checking" tip (17) meanwhile
            pool.execute(() -> {
                try {
                    // Waits one second and then reports OK whenever the card folder exists,
                    // without examining any file, unlike a real file-system check of the card.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                c.send("CMD_Fsck_SDCard:" + (sdcard.isDirectory() ? "OK" : "Fail"));
            });
        } else if (m.equals("CMD_ARGSETTINGReset_factory")) {
            resetSettings();
        } else if (m.equals("CMD_ARGSETTINGWIFI_TROUGHPUT_TEST")) {
            // no iperf server runs here
            c.send("CMD_ACK_WIFI_TROUGHPUT_TEST_FAILED");
        } else if (m.equals("CMD_SYSTEM_GET_UPGRADE_STATUS")) {
            c.send(upgradeReceived ? "SYSTEM UPGRADE Check OK" : "SYSTEM UPGRADE Check Error NO_FIRMWARE");
        } else if (m.equals("CMD_SYSTEM_UPGRADE")) {
            // Only sets the flag that isUpgradeStarted reads: nothing is installed and the
            // connections stay open, unlike the camera, which installs the firmware package from
            // its card.
            upgradeStarted = true;
        } else if (m.startsWith("CMD_ARGSETTING_DateSet:")) {
            try {
                setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(m.substring("CMD_ARGSETTING_DateSet:".length())).getTime());
                c.send("CMD_ARGSETTING_DateSet:success");
            } catch (ParseException e) {
                c.send("CMD_ARGSETTING_DateSet:fail");
            }
        } else if (m.startsWith("CMD_RTP_TS_TRANS_START:")) {
            if (clockOffset == null) {
                c.send("CMD_ACK_START_TS_LIVE_ERROR:NoSetTime");
            } else {
                liveSource = m.substring("CMD_RTP_TS_TRANS_START:".length());
                // Acknowledges the request and records the source for getLiveSource, but no video
                // data is sent on any port, unlike the camera's live view.
                c.send("CMD_ACK_START_TS_LIVE:" + liveSource);
            }
        } else if (m.equals("CMD_RTP_TS_TRANS_STOP")) {
            liveSource = null;
        } else if (m.equals("CMD_GET_ARGSETTING")) {
            c.send("CMD_ACK_GET_ARGSETTING" + settingsJson());
        } else if (m.equals("CMD_GETWIFI")) {
            // ConnectChange drops the last 3 characters after MODE:, hence "END".
            c.send("CMD_WIFI_INFOWIFINAME:" + wifiName + "WIFIPASSWORD:" + wifiPassword + "MODE:APEND");
        } else if (m.startsWith("CMD_SETWIFI:WIFINAME:") && m.contains("PASSWD:")) {
            String rest = m.substring("CMD_SETWIFI:WIFINAME:".length());
            int p = rest.lastIndexOf("PASSWD:");
            wifiName = rest.substring(0, p);
            wifiPassword = rest.substring(p + "PASSWD:".length());
        } else if (m.startsWith("CMD_ARGSETTING") && m.indexOf(':') > 0) {
            String key = m.substring("CMD_ARGSETTING".length(), m.indexOf(':'));
            synchronized (settings) {
                if ((settings.containsKey(key) && !key.equals("Version")) || key.equals("COLLOVALUE")) {
                    settings.put(key, m.substring(m.indexOf(':') + 1));
                }
            }
        }
        // anything else (CMD_COMPLETELY_EXIT_GETFCAMFILE, CMD_Control_Lock_Record_Respond, ...) is ignored
    }

    private void resetSettings() {
        synchronized (settings) {
            settings.clear();
            String[] kv = {"Language", "EN", "DataStamp", "ON", "VoiceBroadcast", "ON", "RecordAudio", "ON", "KeyTip", "ON",
                    "PakingMonitor", "OFF", "3DNR", "ON", "Calibration", "OFF", "ColloLevel", "Middle", "Exposure", "0",
                    "WhiteBalance", "Auto", "Frequency", "50HZ", "Version", "A11_M2"};
            for (int i = 0; i < kv.length; i += 2) settings.put(kv[i], kv[i + 1]);
        }
    }

    private String settingsJson() {
        Map<String, String> all = getSettings();
        String version = all.remove("Version");
        all.put("SDCapacity", String.format(Locale.US, "%.1fGB/%.1fGB",
                sdcard.getUsableSpace() / 1e9, sdcard.getTotalSpace() / 1e9));
        all.put("Time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now())));
        all.put("Version", version);
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : all.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append('"').append(json(e.getKey())).append("\":\"").append(json(e.getValue())).append('"');
        }
        return sb.append('}').toString();
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private long now() {
        Long off = clockOffset;
        return System.currentTimeMillis() + (off == null ? 0 : off);
    }

    private void photograph(Conn c) {
        File f = new File(sdcard, new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(now())) + "_F.jpg");
        try {
            if (!sdcard.isDirectory()) throw new IOException("no card");
            // Writes a plain one-colour 320x180 picture whose colour comes from the file name's
            // hash, where a camera saves a frame from its lens.
            Files.write(f.toPath(), jpeg(f.getName(), 320, 180));
        } catch (IOException e) {
            c.send("CMD_Control_Photograph_Error");
            return;
        }
        c.send("CMD_Control_Photograph_OK");
        c.send("CMD_CAMFILE_RENAME DELETE:NULL ADD:" + entry(c, f, "picture") + "COUNT:1END");
    }

    private void lockVideo(Conn c) {
        List<File> front = files("front");
        if (front.isEmpty()) {
            c.send("CMD_Control_Lockvideo_Error");
            return;
        }
        File src = front.get(front.size() - 1);
        File dst = new File(sdcard, src.getName().substring(0, src.getName().length() - 4) + "_lock.mp4");
        locking = true;
        c.send("CMD_Control_Lockvideo_Start");
        try {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            locking = false;
            c.send("CMD_Control_Lockvideo_Error");
            return;
        }
        c.send("CMD_CAMFILE_RENAME DELETE:NULL ADD:" + entry(c, dst, "lock") + "COUNT:1END");
        locking = false;
        c.send("CMD_Control_Lockvideo_OK");
    }

    private boolean format() {
        File[] all = sdcard.listFiles();
        if (all == null) return false;
        boolean ok = true;
        for (File f : all) {
            // Deletes only the plain files directly in the card folder and leaves subfolders and
            // their contents, whereas formatting a card erases everything on it.
            if (f.isFile()) ok &= f.delete();
        }
        return ok;
    }

    // ---- the card's files ----

    /** type: normal | lock | picture (as the app asks), or front | rear (normal videos of one camera). */
    List<File> files(String type) {
        List<File> out = new ArrayList<File>();
        File[] all = sdcard.listFiles();
        if (all == null) return out;
        Arrays.sort(all);
        for (File f : all) {
            String n = f.getName();
            boolean video = n.endsWith(".mp4"), lock = n.endsWith("_lock.mp4"), rear = n.endsWith("_R.mp4");
            if (!f.isFile()) continue;
            if ((type.equals("normal") && video && !lock) || (type.equals("lock") && lock)
                    || (type.equals("picture") && n.endsWith(".jpg"))
                    || (type.equals("front") && video && !lock && !rear) || (type.equals("rear") && rear)) {
                out.add(f);
            }
        }
        return out;
    }

    /** NAME..SIZE part shared by list entries and rename pushes. */
    private String entry(Conn c, File f, String type) {
        return "NAME:" + f.getName() + "TYPE:" + type + "PATH:" + c.base + "/thumb/" + f.getName()
                + "FORM:" + c.base + "/sdcard/" + f.getName() + "SIZE:" + f.length();
    }

    /** Date or time of a file from its name (yyyyMMdd?HHmmss...), else from its modification time. */
    private static String stamp(File f, String pattern) {
        String n = f.getName();
        Date d = new Date(f.lastModified());
        if (n.length() >= 15) {
            try {
                d = new SimpleDateFormat("yyyyMMddHHmmss").parse(n.substring(0, 8) + n.substring(9, 15));
            } catch (ParseException e) {
                // keep the modification time
            }
        }
        return new SimpleDateFormat(pattern).format(d);
    }

    private File cardFile(String name) {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) return null;
        return new File(sdcard, name);
    }

    static byte[] jpeg(String name, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int hash = name.hashCode();
        g.setColor(new Color(64 + (hash & 0x7f), 64 + ((hash >> 8) & 0x7f), 64 + ((hash >> 16) & 0x7f)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    // ---- HTTP: camera files, thumbnails, update server ----

    private void route(HttpExchange ex) throws IOException {
        // getPath() is the same for origin-form (/Download/...) and proxy-form (http://host/Download/...)
        String path = ex.getRequestURI().getPath();
        log(ex.getRequestMethod() + " " + ex.getRequestURI() + " Range: " + ex.getRequestHeaders().getFirst("Range"));
        File f = null;
        if (path.startsWith("/sdcard/")) {
            f = cardFile(path.substring("/sdcard/".length()));
        } else if (path.startsWith("/thumb/")) {
            File src = cardFile(path.substring("/thumb/".length()));
            if (src != null && src.isFile()) {
                byte[] img = src.getName().endsWith(".jpg") ? Files.readAllBytes(src.toPath()) : jpeg(src.getName(), 160, 90);
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                ex.sendResponseHeaders(200, img.length);
                ex.getResponseBody().write(img);
                return;
            }
        } else if (path.startsWith("/Download/Vendor/") && updateDir != null) {
            f = new File(updateDir, path.substring("/Download/Vendor/".length()));
            if (!f.getCanonicalPath().startsWith(updateDir.getCanonicalPath() + File.separator)) f = null;
        }
        if (f == null || !f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        sendFile(ex, f, path.startsWith("/sdcard/") ? chunkDelay : 0);
    }

    /** 200 with the whole file, or 206 for "Range: bytes=a-b" / "bytes=a-" (b clamped to the last byte). */
    private static void sendFile(HttpExchange ex, File f, int delay) throws IOException {
        long len = f.length(), start = 0, end = len - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Content-Type", contentType(f.getName()));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", 2);
            if (r[0].trim().isEmpty()) {
                start = Math.max(0, len - Long.parseLong(r[1].trim()));
            } else {
                start = Long.parseLong(r[0].trim());
                if (r.length > 1 && !r[1].trim().isEmpty()) end = Math.min(Long.parseLong(r[1].trim()), len - 1);
            }
            if (start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
        }
        long n = end - start + 1;
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(n));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, n == 0 ? -1 : n);
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(start);
            byte[] buf = new byte[8192];
            OutputStream out = ex.getResponseBody();
            while (n > 0) {
                int r = raf.read(buf, 0, (int) Math.min(buf.length, n));
                if (r < 0) break;
                out.write(buf, 0, r);
                n -= r;
                if (delay > 0) {
                    out.flush();
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (name.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    // ---- firmware transfer on 12306 ----

    private void transfer(Socket s) throws IOException {
        Conn c = new Conn(s);
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] f;
        byte[] marker = "DATA:".getBytes(StandardCharsets.ISO_8859_1);
        while ((f = readFrame(in)) != null) {
            int d = indexOf(f, marker);
            String head = new String(f, 0, d < 0 ? f.length : d, StandardCharsets.ISO_8859_1);
            log("<- " + head + (d < 0 ? "" : "<" + (f.length - d - 5) + " bytes>"));
            String name = field(head, "FILENAME:");
            if (head.startsWith("CMD_REMOTE_UPGRADE TRANSFER_DATA_START") && d >= 0) {
                int off = d + marker.length;
                int n = Math.min(Integer.parseInt(field(head, "DATA_LEN:")), f.length - off);
                CRC32 crc = new CRC32();
                crc.update(f, off, n);
                String err = "ERRNO_CRC_ERROR";
                if (crc.getValue() == Long.parseLong(field(head, "CRC:"))) {
                    try (FileOutputStream out = new FileOutputStream(received(name), true)) {
                        out.write(f, off, n);
                    }
                    err = "ERRNO_NONE";
                }
                c.send("CMD_REMOTE_UPGRADE_ACK TRANSFER_DATA_START FILENAME:" + name + " ERRNO:" + err);
            } else if (head.equals("CMD_REMOTE_UPGRADE UPGRADE_START")) {
                upgradeReceived = false;
                receivedDir.mkdirs();
                c.send("CMD_REMOTE_UPGRADE_ACK UPGRADE_START ERRNO:" + (sdcard.isDirectory() ? "ERRNO_NONE" : "ERRNO_SD_NO"));
            } else if (head.startsWith("CMD_REMOTE_UPGRADE FILE_INFO_GET")) {
                File r = received(name);
                byte[] held = r.isFile() ? Files.readAllBytes(r.toPath()) : new byte[0];
                CRC32 crc = new CRC32();
                crc.update(held, 0, held.length);
                c.send("CMD_REMOTE_UPGRADE_ACK FILE_INFO_GET FILENAME:" + name + " SIZE:" + held.length + " CRC:" + crc.getValue()
                        + " ERRNO:ERRNO_NONE");
            } else if (head.startsWith("CMD_REMOTE_UPGRADE TRANSFER_FILE_START")) {
                if (!head.contains("RFBP:1")) new FileOutputStream(received(name)).close();
                c.send("CMD_REMOTE_UPGRADE_ACK TRANSFER_FILE_START FILENAME:" + name + " ERRNO:ERRNO_NONE");
            } else if (head.startsWith("CMD_REMOTE_UPGRADE TRANSFER_DATA_FINISH")) {
                c.send("CMD_REMOTE_UPGRADE_ACK TRANSFER_DATA_FINISH FILENAME:" + name + " ERRNO:ERRNO_NONE");
            } else if (head.startsWith("CMD_REMOTE_UPGRADE TRANSFER_FILE_FINISH")) {
                c.send("CMD_REMOTE_UPGRADE_ACK TRANSFER_FILE_FINISH FILENAME:" + name + " ERRNO:ERRNO_NONE");
            } else if (head.equals("CMD_REMOTE_UPGRADE UPGRADE_FINISH")) {
                upgradeReceived = true;
                c.send("CMD_REMOTE_UPGRADE_ACK UPGRADE_FINISH ERRNO:ERRNO_NONE");
            }
            // aborts and CMD_Control_Onkey_Respond need no answer
        }
    }

    private File received(String name) {
        return new File(receivedDir, new File(name).getName());
    }

    /** Value after key up to the next space. */
    private static String field(String text, String key) {
        int p = text.indexOf(key);
        if (p < 0) return "";
        p += key.length();
        int e = text.indexOf(' ', p);
        return e < 0 ? text.substring(p) : text.substring(p, e);
    }

    private static int indexOf(byte[] data, byte[] pat) {
        outer:
        for (int i = 0; i + pat.length <= data.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void log(String s) {
        if (verbose) System.out.println(s);
    }
}
