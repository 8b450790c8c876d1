/*
 * start hands the launcher intent to show, which builds and idles the activity, prints its view
 * tree through the recursive print and saves a PNG. start then shows the first activity that one
 * started, if there is one, so at most two screens are shown.
 */
package com.welvabex.tebak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as its host would: the activity of the manifest's launcher intent, its
 * animations run on the idled main looper, then the activity that it asks for. Prints what each
 * screen shows and writes a PNG of it to target/screens. Not a test: run it with the README's
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // The package manager resolves the manifest's launcher activity; show needs the resulting
        // intent to carry a component.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        Activity activity = show(intent);
        // Only the first activity started from the launcher screen is followed; any later ones are
        // not shown.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null)
            show(next);
    }

    private Activity show(Intent intent) throws Exception {
        // The class is loaded by the component's name so any Activity subclass can be built;
        // asSubclass throws ClassCastException for a class that is not one.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, post-create, resume and visible, so the views are attached and
        // laid out before they are drawn.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Advances the main looper's clock in 250 ms steps, up to 20 steps or 5 seconds, and stops
        // early once the activity is finishing, so delayed posts such as a splash timer get to
        // run.
        for (int i = 0; i < 20 && !activity.isFinishing(); i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + type.getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        print(decor, "  ");
        // Math.max with 1 covers a decor view that was never measured, as createBitmap rejects a
        // zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The file is named after the activity class, so each run overwrites the PNG of the run
        // before.
        File file = new File("target/screens/" + type.getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  -> " + file);
        return activity;
    }

    /** Prints the visible views; an ended animation is cleared, as drawing would replay it. */
    private void print(View view, String indent) {
        // A view that is not visible is skipped together with its whole subtree, since the
        // recursion below is never reached.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view.getAnimation() != null && view.getAnimation().hasEnded())
            view.clearAnimation();
        // Only positive ids are looked up; a view without one (NO_ID is -1) prints an empty name.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        // A Button or EditText is also a TextView, so it prints its text under its own class name.
        if (view instanceof TextView)
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": \"" + ((TextView) view).getText() + "\"");
        else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
            System.out.println(indent + "ImageView " + id + ": " + ((ImageView) view).getDrawable().getIntrinsicWidth()
                    + "x" + ((ImageView) view).getDrawable().getIntrinsicHeight());
        // Children print with the same indent, so the output is a flat list in tree order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }
}
