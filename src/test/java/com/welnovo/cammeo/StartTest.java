package com.welnovo.cammeo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start (README): launches ActivitySplash, lets the splash video complete, follows the app to the
 * screen it reaches, prints it and saves a picture of it under target/.
 */
@RunWith(BackendRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void withNoStoredUserTheStartEndsOnLoginRegister() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(GlobalApplicationClass.PERMISSIONS);
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        VideoView video = splash.findViewById(R.id.splashVideoViewer);
        // Robolectric plays no video, so completion is triggered by hand; no MediaPlayer exists,
        // hence null.
        shadowOf(video).getOnCompletionListener().onCompletion(null);

        Activity screen = Screens.next(splash, 10000);
        // The start.png system property overrides the path; the default is relative to the working
        // directory.
        File png = Screens.save(screen, new File(System.getProperty("start.png", "target/start.png")));
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.println("Texts:  " + Screens.visibleTexts(screen));
        System.out.println("Picture: " + png.getAbsolutePath());

        // Checked only after printing and saving, so a wrong screen is still recorded.
        assertEquals(ActivityLoginRegister.class, screen.getClass());
    }
}
