/*
 * Image view that sizes itself to its drawable's aspect ratio. The constructor reads fit flags, an
 * optional ancestor id and width and height ratios from XML attributes into final fields.
 * onMeasure computes the space inside the padding and may cap it by a fraction of the named
 * ancestor's size. It then scales the drawable's intrinsic size to fit the width, the height or
 * both, and passes EXACTLY specs to ImageView. Any case it cannot compute falls back to the
 * ordinary measure.
 */
package com.ixlerel.dev500880.app1287455;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * The image view which scales while keeping the aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int targetViewId;
    /**
     * Fractions of the target ancestor's size that cap this view. With both at 1, the ancestor is
     * never looked up.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);

        // aspectFit is a bit set: 1 fits width, 2 fits height, so 3 sets both.
        fitWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 1) == 1;
        fitHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 2) == 2;
        // NO_ID means no ancestor cap.
        targetViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.f);

        typedArray.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();

        // The available size excludes padding, which is added back when building the EXACTLY
        // specs. An UNSPECIFIED spec, as in a scrolling container, bounds nothing.
        double maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : (double) widthSize - paddingWidth;
        double maxHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : (double) heightSize - paddingHeight;

        // The search needs a target id and a ratio other than 1. For example, ratio 0.5 under a
        // 600 px wide ancestor, with 20 px of padding here, caps the width at 600*0.5-20 = 280.
        if (targetViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = getParent();
            while (parent instanceof View) {
                View parentView = (View) parent;
                if (parentView.getId() == targetViewId) {
                    ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                    if (lp != null) {
                        double maxAvailableWidth = 0;
                        double maxAvailableHeight = 0;
                        // A positive layout width is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative and use the ancestor's measured width instead,
                        // which is 0 if it has not been measured yet.
                        if (lp.width > 0) { //fixed
                            maxAvailableWidth = (lp.width * widthRatio) - paddingWidth;
                        } else {
                            maxAvailableWidth = (parentView.getMeasuredWidth() * widthRatio) - paddingWidth;
                        }
                        if (lp.height > 0) { //fixed
                            maxAvailableHeight = (lp.height * heightRatio) - paddingHeight;
                        } else {
                            maxAvailableHeight = (parentView.getMeasuredHeight() * heightRatio) - paddingHeight;
                        }
                        // A cap of 0 or below is ignored, and a cap can only tighten the bound,
                        // never loosen it.
                        if (maxAvailableWidth > 0 && maxWidth > maxAvailableWidth) {
                            maxWidth = maxAvailableWidth;
                        }
                        if (maxAvailableHeight > 0 && maxHeight > maxAvailableHeight) {
                            maxHeight = maxAvailableHeight;
                        }
                    }
                    // Only the nearest ancestor with the id is used. If none matches, the loop
                    // ends at the root with no cap.
                    break;
                }
                parent = parentView.getParent();
            }
        }
        int width, height;

        final Drawable drawable = getDrawable();

        if (drawable != null) {
            if (fitWidth && fitHeight) {
                final double originalWidth = drawable.getIntrinsicWidth();
                final double originalHeight = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1 and fall through to the default
                // measure, as do two unbounded sides.
                if (originalWidth > 0 && originalHeight > 0 && !Double.isInfinite(Math.min(maxWidth, maxHeight))) {
                    // The smaller scale makes both sides fit: a 200x100 drawable in a 300x300
                    // space gives min(1.5, 3) = 1.5, so 300x150. abs keeps the scale positive when
                    // the padding exceeds the spec size.
                    final double ratio = Math.min(Math.abs(maxWidth / originalWidth), Math.abs(maxHeight / originalHeight));

                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    width = (int) (originalWidth * ratio + 0.5);
                    height = (int) (originalHeight * ratio + 0.5);

                    // Padding was taken out of the bounds, so it is added back to the exact size.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height + paddingHeight, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (fitWidth) {
                final double originalWidth = drawable.getIntrinsicWidth();
                if (originalWidth > 0 && !Double.isInfinite(maxWidth)) {
                    final double originalHeight = drawable.getIntrinsicHeight();

                    // The width keeps the incoming spec and only the height follows the ratio: a
                    // 200x100 drawable at a max width of 300 gives a height of 100*300/200 = 150.
                    height = (int) ((originalHeight) * maxWidth / (originalWidth) + 0.5);

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + paddingHeight, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (fitHeight) {
                final double originalHeight = drawable.getIntrinsicHeight();
                if (originalHeight > 0 && !Double.isInfinite(maxHeight)) {
                    final double originalWidth = drawable.getIntrinsicWidth();

                    // Mirrors the fitWidth case: a 200x100 drawable at a max height of 50 gives a
                    // width of 200*50/100 = 100, and the height spec is passed through unchanged.
                    width = (int) ((originalWidth) * maxHeight / (originalHeight) + 0.5);

                    super.onMeasure(MeasureSpec.makeMeasureSpec(width + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
            }
        }

        // Reached with no drawable, no fit flag, no usable intrinsic size, or no bound to fit to.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
