package com.dorlavia.dvr.MyVideoThumbLoader;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Robolectric's test form of MainApplication: the phone's external storage is mounted, and is one
 * folder for the whole run, as the app keeps some of its paths in static fields. Each test starts
 * with the app's folders empty.
 */
public class TestMainApplication extends MainApplication {
    private static Path storage;

    @Override
    public void onCreate() {
        try {
            if (storage == null) {
                storage = Files.createTempDirectory("dvr-storage");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        delete(new File(storage.toFile(), "RenaultDVR"));
        delete(new File(storage.toFile(), "CarDVR"));
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }
}
