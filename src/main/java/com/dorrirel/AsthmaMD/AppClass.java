/*
 * Stores the application context in a static field when the process starts, sets up localisation
 * through Lang, then starts Flurry analytics with its logging turned off.
 */
package com.dorrirel.AsthmaMD;

import android.app.Application;
import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.utils.Lang;

public class AppClass extends Application {

    /**
     * Assigned in onCreate, so it is null until the Application has been created.
     */
    public static Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        Lang.initLang(this);
        loadFlurry();
    }

    private void loadFlurry() {
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, getString(R.string.flurry_key));
    }
}
