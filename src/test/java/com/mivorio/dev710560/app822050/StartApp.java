/*
 * Starts the home activity next to an AudioHost and, when the entry property is set, clicks that
 * entry; only an intent for a component of this app's package is built into a screen, after which
 * the host's services run. Any other outcome prints why and returns before the screenshot. Then
 * the main looper is drained, the visible texts of the decor view are printed depth first, and the
 * decor view is drawn into an ARGB bitmap saved as PNG.
 */
package com.mivorio.dev710560.app822050;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, with the SHOUTcast stand-in of stubs/ serving its
 * content: the home screen, or with -Dentry="title" the home
 * screen's entry of that title. Prints the text it shows and saves target/screen.png.
 * Run it by name (README); it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AudioHost host = new AudioHost(); // the app's services and the SHOUTcast stand-in (stubs/)
        Activity shown = Robolectric.buildActivity(Activity000.class).setup().get();
        // The default "" means no entry, so only the home screen is shown.
        String entry = System.getProperty("entry", "");
        if (!entry.isEmpty()) {
            String[] titles = shown.getResources().getStringArray(R.array.activity_000_titles);
            int position = Arrays.asList(titles).indexOf(entry);
            // An unknown title prints the available titles and stops without a screenshot.
            if (position < 0) {
                System.out.println("No entry \"" + entry + "\"; the entries: " + Arrays.toString(titles));
                return;
            }
            ListView list = (ListView) shown.findViewById(R.id.list);
            list.performItemClick(list.getChildAt(position), position, position);
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next == null) {
                System.out.println("The entry opened no screen of the app.");
                return;
            }
            // An intent without a component or aimed at another package, such as a store link, is
            // printed and not built.
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(shown.getPackageName())) {
                System.out.println("The entry opened: " + next);
                return;
            }
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(screen, next).setup().get();
            // The host's services run only after the new screen has been created and set up.
            host.runServices();
        }
        // Idling the main looper runs posted work before the texts and pixels are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + shown.getClass().getSimpleName() + " - " + shown.getTitle());
        View root = shown.getWindow().getDecorView();
        print(root);
        // Math.max keeps the bitmap at least 1 by 1, since createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass, such as a Button, is printed when it holds text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
