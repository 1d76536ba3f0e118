package me.bellara.free;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import app.config.LaunchMainRunnable;

/**
 * The launcher: hands over to MainActivity once its first frame is up.
 */
public class MonoActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Posted rather than run here, so the hand-over waits until onCreate has returned.
        new Handler().post(new LaunchMainRunnable(this));
    }
}
