/*
 * Glide image-view target that filters placeholders, error images and the loaded resource through
 * a ColorMatrix. It keeps the loaded drawable, so the matrix can be swapped later and the
 * animation can follow onStart and onStop. The filter is applied before super.onResourceReady, so
 * setResource only needs to display the resource.
 */
package com.ixlerel.dev500880.app1287455;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Target for an ImageView that applies a {@link ColorMatrix} to the loaded
 * drawable and to placeholder drawables.
 */
public class ColorMatrixTarget extends com.bumptech.glide.request.target.ImageViewTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable> {

    //----------------------   Data -----------------------

    private com.bumptech.glide.load.resource.drawable.GlideDrawable drawable;
    private ColorMatrix colorMatrix;
    /**
     * Loop count given to each loaded drawable; LOOP_FOREVER repeats animated images without end.
     */
    private int loopCount = com.bumptech.glide.load.resource.drawable.GlideDrawable.LOOP_FOREVER;

    //----------------------   Life cycle -----------------------

    public ColorMatrixTarget(ImageView view, ColorMatrix matrix) {
        super(view);
        this.colorMatrix = matrix;
    }

    //----------------------   Functions -----------------------

    private void showDrawable(com.bumptech.glide.load.resource.drawable.GlideDrawable bd) {
        view.setImageDrawable(bd);
    }

    //----------------------   Public -----------------------

    public final void setColorMatrix(ColorMatrix matrix) {
        this.colorMatrix = matrix;
        // Before a resource is ready, only the matrix is stored and it is used on the next load. A
        // null matrix leaves the current filter in place.
        if (drawable == null) return;
        if (matrix == null) return;
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        // mutate() gives this drawable its own state, so the filter does not spread to other
        // drawables that share the same constant state.
        this.drawable.mutate();
        this.drawable.setColorFilter(filter);
        this.drawable.setLoopCount(this.loopCount);
        this.showDrawable(this.drawable);
    }

    //----------------------   Override -----------------------

    @Override
    public void onLoadStarted(Drawable drawable) {
        super.onLoadStarted(drawable);
        setDrawable(drawable);
    }

    public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable bd,
            com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> animation) {
        // nearly square drawables in nearly square views are scaled to the view's width
        if (!bd.isAnimated()) {
            float viewRatio = view.getWidth()
                / (float) view.getHeight();
            float drawableRatio = bd.getIntrinsicWidth() / (float) bd.getIntrinsicHeight();
            // Both ratios must be within 0.05 of 1. A 100x102 view (0.98) with a 200x200 image
            // gets a SquaringDrawable of width 100, while a 100x150 view does not.
            if (Math.abs(viewRatio - 1f) <= 0.05f && Math.abs(drawableRatio - 1f) <= 0.05f) {
                bd = new com.bumptech.glide.request.target.SquaringDrawable(bd, view.getWidth());
            }
        }
        if (null != bd && null != colorMatrix) {
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
            bd.mutate();
            bd.setColorFilter(filter);
        }
        super.onResourceReady(bd, animation);
        // Kept for setColorMatrix, onStart and onStop.
        drawable = bd;
        drawable.setLoopCount(loopCount);
        drawable.start();
    }

    @Override
    public void onLoadFailed(Exception e, Drawable placeholder) {
        super.onLoadFailed(e, placeholder);
    }

    @Override
    public final void setResource(com.bumptech.glide.load.resource.drawable.GlideDrawable resource) {
        showDrawable(resource);
    }

    @Override
    public final void setDrawable(Drawable placeholder) {
        // Placeholders get the same filter so they match the filtered result.
        if (null != placeholder && null != colorMatrix) {
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
            placeholder.mutate();
            placeholder.setColorFilter(filter);
        }
        view.setImageDrawable(placeholder);
    }

    @Override
    public void onStart() {
        if (this.drawable != null) {
            this.drawable.start();
        }
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        super.onLoadCleared(placeholder);
    }

    @Override
    public void onStop() {
        if (this.drawable != null) {
            this.drawable.stop();
        }
    }
}
