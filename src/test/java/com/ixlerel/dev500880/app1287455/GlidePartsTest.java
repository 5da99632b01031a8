/*
 * Checks three Glide pieces with native graphics: ColorMatrixTarget applying a colour matrix to
 * loaded images and placeholders, ClearingTarget instances sharing one request through a
 * RequestHolder, and the app's Glide setup decoding to ARGB_8888. The images are plain red
 * bitmaps, and a filter's effect is read from the centre pixel after drawing at 20x20.
 */
package com.ixlerel.dev500880.app1287455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.DrawableCrossFadeFactory;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.SquaringDrawable;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Canvas drawing, getPixel and JPEG compression produce real pixels,
 * which drawn() and the decode test rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlidePartsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static Bitmap red(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    /** The centre pixel of the drawable drawn at 20x20. */
    private static int drawn(Drawable drawable) {
        // Pixel (10, 10) is inside any drawable that fills its bounds, so a filtered red drawable
        // reads as its resulting colour there.
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 20, 20);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(10, 10);
    }

    @Test
    public void colorMatrixTargetFiltersLoadedDrawableAndPlaceholders() {
        ColorMatrix noRed = new ColorMatrix();
        // Scales red by 0 and keeps green, blue and alpha at 1, so opaque red (255, 0, 0) becomes
        // opaque black.
        noRed.setScale(0, 1, 1, 1);
        ImageView view = new ImageView(app);
        // A nearly square view: the nearly square 100x103 bitmap comes back wrapped in a
        // SquaringDrawable, while the 2:1 100x50 bitmap is set as it is, as the asserts below
        // show.
        view.layout(0, 0, 200, 205);
        ColorMatrixTarget target = new ColorMatrixTarget(view, noRed);

        target.onResourceReady(new GlideBitmapDrawable(app.getResources(), red(100, 103)), null);
        assertTrue(view.getDrawable() instanceof SquaringDrawable);
        assertEquals(Color.BLACK, drawn(view.getDrawable()));
        target.onResourceReady(new GlideBitmapDrawable(app.getResources(), red(100, 50)), null);
        assertTrue(view.getDrawable() instanceof GlideBitmapDrawable);

        // the cross-fade starts from the placeholder, shown through setDrawable
        target.onLoadStarted(new ColorDrawable(Color.RED));
        assertEquals(Color.BLACK, drawn(view.getDrawable()));
        // The cross-fade runs from the filtered placeholder to the new image, and the drawable
        // shown during it must still draw black.
        GlideAnimation<GlideDrawable> fade = new DrawableCrossFadeFactory<GlideDrawable>().build(false, true);
        target.onResourceReady(new GlideBitmapDrawable(app.getResources(), red(100, 50)), fade);
        assertEquals(Color.BLACK, drawn(view.getDrawable()));
    }

    @Test
    public void clearingTargetsOnOneHolderShareTheRequest() {
        RequestHolder holder = new RequestHolder();
        ClearingTarget<GlideDrawable> first = new ClearingTarget<>(holder);
        ClearingTarget<GlideDrawable> second = new ClearingTarget<>(holder);
        // override(1, 1) fixes the size, so the request starts without measuring a view and can be
        // read back right away.
        Glide.with(app).load(new byte[0]).override(1, 1).into(first);
        assertNotNull(first.getRequest());
        assertSame(first.getRequest(), second.getRequest());
        // Clearing through second empties the holder, so first loses the request as well.
        Glide.clear(second);
        assertNull(first.getRequest());
    }

    @Test
    public void appGlideDecodesArgb8888() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        red(8, 8).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Array box so the anonymous target can hand the decoded bitmap back to the test.
        final Bitmap[] decoded = {null};
        Glide.with(app).load(jpeg.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                decoded[0] = bitmap;
            }
        });
        // Glide decodes off the main thread, so this polls up to 1000 times, 10 ms apart, idling
        // the main looper to deliver the result; if the result never arrives, decoded[0] stays
        // null and the assert throws.
        for (int i = 0; i < 1000 && decoded[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Bitmap.Config.ARGB_8888, decoded[0].getConfig());
    }
}
