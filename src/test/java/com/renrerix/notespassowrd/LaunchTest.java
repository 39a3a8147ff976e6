/*
 * Launches the app as the launcher would, follows each activity started in turn until none is
 * left, and checks that the front one is PasswordActivity showing its first-time form. NATIVE
 * graphics mode draws real pixels, so Phone.screenshot writes a non-empty PNG of that screen, and
 * its path is printed.
 */
package com.renrerix.notespassowrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

// Also the app's start (README): runs the launcher activity as a phone would and writes the screen in front.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    @Test
    public void launcherShowsTheLockScreensFirstTimeForm() throws Exception {
        ActivityController<? extends Activity> front = Phone.launch();
        assertTrue(front.get() instanceof MainActivity);
        // Phone.follow returns the activity the given one started, or null, so the loop stops at
        // the screen that started nothing.
        for (ActivityController<? extends Activity> next = Phone.follow(front); next != null; next = Phone.follow(front))
            front = next;

        Activity screen = front.get();
        assertTrue(screen instanceof PasswordActivity);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pass_first_time).getVisibility());

        File png = Phone.screenshot(screen, "start");
        assertTrue(png.length() > 0);
        System.out.println("Screen in front: " + screen.getClass().getSimpleName() + ", drawn to " + png.getPath());
    }
}
