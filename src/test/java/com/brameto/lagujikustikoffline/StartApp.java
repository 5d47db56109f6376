/*
 * Starts one launcher activity of the app with AudioService bound, then prints the visible text of
 * its views and saves a picture of the screen. It looks up the launcher activities with the
 * package manager, picks one by the "activity" system property, builds it with a launch intent
 * naming that class, and runs the queued services. The view tree is walked depth first, and the
 * decor view is drawn into a bitmap written as a PNG under target.
 */
package com.brameto.lagujikustikoffline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import java.io.FileOutputStream;

/**
 * The README's start command (not a test: surefire runs it only when named). Starts a launcher
 * activity of the manifest, the first unless -Dactivity names another, prints what the screen
 * shows and writes target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // An empty property keeps the first launcher activity: no class name ends with "." alone.
        String wanted = System.getProperty("activity", "");
        String name = null;
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0)) {
            // The first entry is always taken, and a later one replaces it when its name ends with
            // "." + the property; if several match, the last one wins.
            if (name == null || info.activityInfo.name.endsWith("." + wanted)) {
                name = info.activityInfo.name;
            }
        }
        AndroidSystem system = new AndroidSystem();
        // Bound before the activity starts, so it can connect at once.
        system.bind(AudioService.class);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // Copies the launch intent and sets the class name, so the activity receives the same MAIN
        // and LAUNCHER intent a launcher would send.
        Activity activity = Robolectric.buildActivity(type, new Intent(launch).setClassName(
                RuntimeEnvironment.getApplication(), name)).setup().get();
        system.runServices();

        System.out.println("Screen " + name + ": " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        // Sized to the laid-out decor view; the NATIVE graphics mode on the class lets the draw
        // below produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file takes the simple class name, for example "target/screen-Audio595396.png".
        String file = "target/screen-" + type.getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + file);
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped together with all its children, since the method returns before
        // the loop below.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views, buttons among them, print their text; image views print their content
        // description in brackets; any other view prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children keep the same indent, so the output is a flat list in tree order.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
