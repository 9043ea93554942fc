// Stand-in for the libVLC Android library, whose native player cannot run in this host
// (Robolectric on the JVM). Only the members the app calls. Nothing is decoded: the length is
// read from the MP4 'mvhd' box of a local file or, with Range requests, of an HTTP URL.
package org.videolan.libvlc;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a media's length in milliseconds without decoding anything. It walks the top-level MP4
 * boxes of a local file or an HTTP URL and reopens the source at the new offset, using an HTTP
 * Range request where served, whenever a box body exceeds 65536 bytes. The timescale and duration
 * come from the mvhd box inside moov, and the result is cached.
 */
public class Media {
    private static final List<String> FIRST_BOXES = Arrays.asList(
            "ftyp", "styp", "moov", "mdat", "free", "skip", "wide", "pdin", "uuid", "moof");

    private final Uri mUri;
    private volatile long mLength = -1;

    /**
     * The LibVLC argument is ignored here, whereas in libVLC the media is created from that
     * instance.
     */
    public Media(LibVLC libVLC, Uri uri) {
        mUri = uri;
    }

    /**
     * Empty here, whereas in libVLC release frees the native media.
     */
    public void release() {
    }

    /**
     * Length in ms; 0 for a media that is not MP4 (a live stream). Throws when it cannot be opened.
     * Runs off the main thread.
     */
    long readLength() throws IOException {
        if (mLength < 0) {
            mLength = parseLength();
        }
        return mLength;
    }

    private long parseLength() throws IOException {
        String scheme = mUri.getScheme();
        boolean http = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        if (!http && scheme != null && !"file".equalsIgnoreCase(scheme)) {
            return 0;
        }
        byte[] h = new byte[8];
        long off = 0;
        while (true) {
            Source src = new Source(http, off);
            try {
                while (true) {
                    if (!src.read(h, 8)) {
                        return 0;
                    }
                    long size = u32(h, 0);
                    String type = new String(h, 4, 4, "ISO-8859-1");
                    int headerSize = 8;
                    if (size == 1) {
                        if (!src.read(h, 8)) {
                            return 0;
                        }
                        size = u64(h, 0);
                        headerSize = 16;
                    }
                    if (off == 0 && !FIRST_BOXES.contains(type)) {
                        return 0;
                    }
                    if ("moov".equals(type)) {
                        return mvhdLength(src, size - headerSize);
                    }
                    // Size 0 means the box runs to the end of the file, so no moov follows.
                    if (size < headerSize) {
                        return 0;
                    }
                    off += size;
                    if (size - headerSize > 65536) {
                        break;
                    }
                    if (!src.skip(size - headerSize)) {
                        return 0;
                    }
                }
            } finally {
                src.close();
            }
        }
    }

    private static long mvhdLength(Source src, long limit) throws IOException {
        byte[] b = new byte[28];
        long pos = 0;
        while (pos + 8 <= limit && src.read(b, 8)) {
            long size = u32(b, 0);
            if (size < 8) {
                return 0;
            }
            if ("mvhd".equals(new String(b, 4, 4, "ISO-8859-1"))) {
                if (!src.read(b, 4)) {
                    return 0;
                }
                boolean v1 = b[0] == 1;
                if (!src.read(b, v1 ? 28 : 16)) {
                    return 0;
                }
                long timescale = u32(b, v1 ? 16 : 8);
                long duration = v1 ? u64(b, 20) : u32(b, 12);
                return timescale > 0 && duration > 0 ? duration * 1000 / timescale : 0;
            }
            if (!src.skip(size - 8)) {
                return 0;
            }
            pos += size;
        }
        return 0;
    }

    private static long u32(byte[] b, int i) {
        return ((b[i] & 0xFFL) << 24) | ((b[i + 1] & 0xFFL) << 16) | ((b[i + 2] & 0xFFL) << 8) | (b[i + 3] & 0xFFL);
    }

    private static long u64(byte[] b, int i) {
        return (u32(b, i) << 32) | u32(b, i + 4);
    }

    /** The media's bytes from an offset: a file, or an HTTP Range request. */
    private class Source {
        private final InputStream mIn;
        private HttpURLConnection mConn;

        Source(boolean http, long off) throws IOException {
            if (http) {
                mConn = (HttpURLConnection) new URL(mUri.toString()).openConnection();
                mConn.setConnectTimeout(5000);
                mConn.setReadTimeout(5000);
                if (off > 0) {
                    mConn.setRequestProperty("Range", "bytes=" + off + "-");
                }
                int code = mConn.getResponseCode();
                if (code >= 400) {
                    mConn.disconnect();
                    throw new IOException("HTTP " + code + " for " + mUri);
                }
                mIn = mConn.getInputStream();
                if (off > 0 && code != HttpURLConnection.HTTP_PARTIAL) {
                    skip(off);
                }
            } else {
                mIn = new FileInputStream(new File(mUri.getPath()));
                skip(off);
            }
        }

        boolean read(byte[] b, int n) throws IOException {
            int got = 0;
            while (got < n) {
                int r = mIn.read(b, got, n - got);
                if (r < 0) {
                    return false;
                }
                got += r;
            }
            return true;
        }

        boolean skip(long n) throws IOException {
            while (n > 0) {
                long s = mIn.skip(n);
                if (s <= 0) {
                    if (mIn.read() < 0) {
                        return false;
                    }
                    s = 1;
                }
                n -= s;
            }
            return true;
        }

        void close() {
            try {
                mIn.close();
            } catch (IOException ignored) {
            }
            if (mConn != null) {
                mConn.disconnect();
            }
        }
    }
}
