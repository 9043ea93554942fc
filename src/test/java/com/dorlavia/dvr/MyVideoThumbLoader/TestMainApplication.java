package com.dorlavia.dvr.MyVideoThumbLoader;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/** Robolectric's test form of MainApplication: the phone's external storage is mounted. */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }
}
