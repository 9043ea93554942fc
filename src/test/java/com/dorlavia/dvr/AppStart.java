/*
 * Starts the connected app once and prints what a user would see: the visible labelled views of
 * the main screen, and how many entries each of the camera's four file lists holds. print walks
 * the view tree depth first and skips a hidden view together with its whole subtree. It writes
 * each text view that has text as one bracketed line, marked disabled where it is.
 */
package com.dorlavia.dvr;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlavia.dvr.DownLoadServer.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host, Robolectric, against the stand-in camera on 127.0.0.1 (README):
 * mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dmaven.test.redirectTestOutputToFile=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends CameraTestBase {

    @Test
    public void start() throws Exception {
        MainActivity activity = MainActivityTest.startConnected();
        StringBuilder screen = new StringBuilder("Main screen:\n");
        print(activity.getWindow().getDecorView(), screen);
        screen.append("Camera files: ").append(DownloadService.getListByType(1).size()).append(" front, ")
                .append(DownloadService.getListByType(2).size()).append(" rear, ")
                .append(DownloadService.getListByType(3).size()).append(" locked, ")
                .append(DownloadService.getListByType(4).size()).append(" photos");
        System.out.println(screen);
    }

    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with text is printed and not descended into, and Buttons print the same way
        // since they are TextViews. An empty TextView is not a ViewGroup, so it prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  [").append(((TextView) view).getText()).append(view.isEnabled() ? "]\n" : "] (disabled)\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
