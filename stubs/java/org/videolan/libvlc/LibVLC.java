// Stand-in for the libVLC Android library, whose native player cannot run in this host
// (Robolectric on the JVM). Only the members the app calls.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
    public LibVLC(Context context, ArrayList<String> options) {
    }

    public void release() {
    }
}
