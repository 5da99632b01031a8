/*
 * Builds the named activity through Robolectric with native graphics, settles it and lays out its
 * window at a fixed 480x800. It then walks the view tree depth-first to print its texts and draws
 * the same tree into a bitmap saved as PNG.
 */
package com.ixlerel.dev500880.app1287455;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone does: the Application from the manifest, then a launcher screen (the
 * system property "screen" names it; Audioplayer_1618234965_a974cb1382 by default).
 * Prints the texts on screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        String name = System.getProperty("screen", "Audioplayer_1618234965_a974cb1382");
        // The name is looked up in this test's own package; asSubclass throws ClassCastException
        // if the class is not an Activity.
        Activity screen = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class)).setup().get();
        phone.settle();
        View root = screen.getWindow().getDecorView();
        // Drawing needs sizes: without this measure and layout every view would be zero by zero
        // and the bitmap would stay blank.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Texts on screen:\n" + texts);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target is missing, FileOutputStream
        // throws and the test fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    /**
     * Skips a view that is not VISIBLE together with its whole subtree. It prints the non-empty
     * text of any TextView, subclasses included, and recurses into groups in child order, so texts
     * appear top-down as declared.
     */
    static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
