package com.ixlerel.dev500880.app1287455;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Target for an ImageView that applies a {@link ColorMatrix} to the loaded
 * drawable and to placeholder drawables.
 */
public class ColorMatrixTarget extends com.bumptech.glide.f.b.c {

    //----------------------   Data -----------------------

    private com.bumptech.glide.load.resource.a.b drawable;
    /**
     * When null, drawables and placeholders are shown without a color filter.
     */
    private ColorMatrix colorMatrix;
    private int loopCount = -1;

    //----------------------   Life cycle -----------------------

    public ColorMatrixTarget(ImageView view, ColorMatrix matrix) {
        this(view, matrix, (byte)0);
    }

    private ColorMatrixTarget(ImageView view, ColorMatrix matrix, byte b) {
        super(view);
        this.colorMatrix = matrix;
    }

    //----------------------   Functions -----------------------

    private void showDrawable(com.bumptech.glide.load.resource.a.b bd) {
        ((ImageView)this.a_5).setImageDrawable(bd);
    }

    //----------------------   Public -----------------------

    public final void setColorMatrix(ColorMatrix matrix) {
        // Stored even before a drawable exists, so the next load and placeholder pick it up. A
        // null matrix leaves the current drawable's filter as it is.
        this.colorMatrix = matrix;
        if (drawable == null) return;
        if (matrix == null) return;
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        // mutate first so the filter does not reach other drawables sharing the same state.
        this.drawable.mutate();
        this.drawable.setColorFilter(filter);
        this.drawable.a(this.loopCount);
        this.showDrawable(this.drawable);
    }

    //----------------------   Override -----------------------

    @Override
    public void a(Drawable drawable) {
        super.a(drawable);
    }

    public void a(com.bumptech.glide.load.resource.a.b bd,
            com.bumptech.glide.f.a.c<? super com.bumptech.glide.load.resource.a.b> animation) {
        // nearly square drawables in nearly square views are scaled to the view's width
        if (!bd.a()) {
            // Ratios are width over height. A 100x103 drawable (0.971) in a 200x205 view (0.976)
            // qualifies. A view with zero height gives an infinite or NaN ratio, which fails the
            // test.
            float viewRatio = ((ImageView)this.a_5).getWidth()
                / (float) ((ImageView)this.a_5).getHeight();
            float drawableRatio = bd.getIntrinsicWidth() / (float) bd.getIntrinsicHeight();
            if (Math.abs(viewRatio - 1f) <= 0.05f && Math.abs(drawableRatio - 1f) <= 0.05f) {
                bd = new com.bumptech.glide.f.b.h(bd, ((ImageView)this.a_5).getWidth());
            }
        }
        // The filter is applied before the superclass receives the drawable.
        if (null != bd && null != colorMatrix) {
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
            bd.mutate();
            bd.setColorFilter(filter);
        }
        super.a(bd, animation);
        // Kept so setColorMatrix and the start and stop overrides below can reach the bound
        // drawable.
        drawable = bd;
        drawable.a(loopCount);
        drawable.start();
    }

    @Override
    public void a(Exception e, Drawable placeholder) {
        super.a(e, placeholder);
    }

    @Override
    public final void a(Object resource) {
        showDrawable((com.bumptech.glide.load.resource.a.b) resource);
    }

    @Override
    public void a(Object resource, com.bumptech.glide.f.a.c animation) {
        // Casts and forwards; a resource of any other type throws ClassCastException.
        a((com.bumptech.glide.load.resource.a.b) resource, animation);
    }

    @Override
    public final void c(Drawable placeholder) {
        // Placeholders get the same filter; mutate keeps it off shared instances.
        if (null != placeholder && null != colorMatrix) {
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
            placeholder.mutate();
            placeholder.setColorFilter(filter);
        }
        ((ImageView)this.a_5).setImageDrawable(placeholder);
    }

    @Override
    public void b() {
        // Does nothing until a drawable has been bound.
        if (this.drawable != null) {
            this.drawable.start();
        }
    }

    @Override
    public void b(Drawable placeholder) {
        super.b(placeholder);
    }

    @Override
    public void c() {
        if (this.drawable != null) {
            this.drawable.stop();
        }
    }
}
