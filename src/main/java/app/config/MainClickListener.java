/*
 * Click listener that sends every click on any view it is attached to to the held MainActivity's
 * promptSpeechInput.
 */
package app.config;

import android.view.View;

import me.bellara.free.MainActivity;

public class MainClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public MainClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.promptSpeechInput();
    }

}
