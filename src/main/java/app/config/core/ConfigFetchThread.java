package app.config.core;

import android.content.Context;

import app.config.StarManager;

/**
 * Checks the remote config off the main thread.
 */
public class ConfigFetchThread extends Thread {

    public final StarManager starManager;
    public final Context context;

    public ConfigFetchThread(StarManager starManager, Context context) {
        this.starManager = starManager;
        this.context = context;
    }

    @Override
    public void run() {
        // Runs on this thread, not the main one, with the context kept from construction.
        this.starManager.checkConfig(this.context);
    }
}
