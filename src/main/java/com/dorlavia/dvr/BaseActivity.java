/*
 * Base for the app's activities: on each create it initialises Prefs, sets the resource locale to
 * English when the device language is English and to Simplified Chinese otherwise, and stores the
 * chosen code.
 */
package com.dorlavia.dvr;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

import java.util.Locale;

public class BaseActivity extends FragmentActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Prefs.init(this);
        // Any device language other than English maps to "zh".
        String language=Locale.getDefault().getLanguage().equals("en")?"en":"zh";
        switchLanguage(language);
    }

    protected void switchLanguage(String language) {
        Resources resources=getResources();
        Configuration configuration=resources.getConfiguration();
        DisplayMetrics dm=resources.getDisplayMetrics();
        if (language.equals("en")){
            configuration.locale= Locale.ENGLISH;
        }else {
            configuration.locale=Locale.SIMPLIFIED_CHINESE;
        }
        // Updates this activity's Resources, so strings that subclasses load after super.onCreate
        // use the chosen locale; the code is saved under "language".
        resources.updateConfiguration(configuration, dm);
        Prefs.saveString("language", language);
    }
}
