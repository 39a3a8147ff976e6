package com.renrerix.notespassowrd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// The host's part, as a phone's system does it: start the launcher activity, bring each activity that
// the one in front starts to the front (the one behind is paused and stopped), and take a screenshot.
final class Phone {
    private Phone() {
    }

    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        return start(launcher.activityInfo.name, main);
    }

    // Brings the activity that `behind` started to the front; null when it started none
    static ActivityController<? extends Activity> follow(ActivityController<? extends Activity> behind)
            throws ClassNotFoundException {
        Intent next = shadowOf(behind.get()).getNextStartedActivity();
        if (next == null) return null;
        if (!behind.get().isFinishing()) behind.pause().stop();
        return start(next.getComponent().getClassName(), next);
    }

    // Returns to `back` (paused and stopped) once the activity in front of it finished
    static void back(ActivityController<? extends Activity> back) {
        back.restart().start().resume();
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> start(String name, Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        return Robolectric.buildActivity(type, intent).setup();
    }

    static File screenshot(Activity activity, String name) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
