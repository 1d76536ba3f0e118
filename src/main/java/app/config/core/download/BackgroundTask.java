package app.config.core.download;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs doInBackground on a thread of its own, then onPostExecute with its result on the main
 * thread; a failure in the background counts as a null result.
 */
public abstract class BackgroundTask {

    public abstract Object doInBackground();

    public abstract void onPostExecute(Object result);

    public void execute() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                Object result = null;
                try {
                    // An exception is printed and leaves result null, so onPostExecute must accept
                    // null.
                    result = doInBackground();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Object done = result;
                // Posting to the main looper is what lets onPostExecute touch views; each execute
                // starts a new thread.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(done);
                    }
                });
            }
        }.start();
    }
}
