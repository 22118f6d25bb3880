/*
 * Runs a background task on a new thread and then posts an optional UI task to the activity's UI
 * thread, starting as soon as the object is constructed.
 */
package com.welnovo.cammeo.AppClasses;

import android.app.Activity;

public class BackgroundWorker {
    public BackgroundWorker(final Runnable background, final Runnable UI, final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (background != null)
                    background.run();

                // The UI task is posted only after background returns; if background throws, the
                // thread ends and the UI task never runs.
                if (UI != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UI.run();
                        }
                    });
            }
        }).start();
    }
}
