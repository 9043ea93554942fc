// Stand-in for the MuPDF library, whose native renderer cannot run in this host (Robolectric on
// the JVM). Only the members the app calls. It renders nothing: it checks the file is a PDF and
// counts its pages from the plain bytes.
package com.artifex.mupdfdemo;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

public class MuPDFCore {
    // A page object, not the /Pages tree nodes.
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern STREAM = Pattern.compile("(?<!end)stream\r?\n");

    private final int mPageCount;

    public MuPDFCore(Context context, String filename) throws Exception {
        byte[] data = readAll(new File(filename));
        String text = new String(data, "ISO-8859-1");
        if (!text.startsWith("%PDF-")) {
            throw new Exception("cannot open document: " + filename);
        }
        int count = countPages(text);
        // Page objects may sit in compressed object streams.
        Matcher m = STREAM.matcher(text);
        while (m.find()) {
            int end = text.indexOf("endstream", m.end());
            if (end < 0) {
                break;
            }
            count += countPages(inflate(data, m.end(), end - m.end()));
        }
        mPageCount = count;
    }

    public int countPages() {
        return mPageCount;
    }

    /** Frees the document; the stand-in holds nothing native. */
    public void onDestroy() {
    }

    private static int countPages(String text) {
        int count = 0;
        Matcher m = PAGE.matcher(text);
        while (m.find()) {
            count++;
        }
        return count;
    }

    private static String inflate(byte[] data, int off, int len) {
        Inflater inflater = new Inflater();
        inflater.setInput(data, off, len);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), "ISO-8859-1");
        } catch (Exception e) {
            return "";
        } finally {
            inflater.end();
        }
    }

    private static byte[] readAll(File file) throws Exception {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
