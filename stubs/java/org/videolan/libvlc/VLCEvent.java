// Stand-in for the libVLC Android library, whose native player cannot run in this host
// (Robolectric on the JVM). Only the members the app calls.
package org.videolan.libvlc;

public abstract class VLCEvent {
    public final int type;

    protected VLCEvent(int type) {
        this.type = type;
    }

    public interface Listener<T extends VLCEvent> {
        void onEvent(T event);
    }
}
