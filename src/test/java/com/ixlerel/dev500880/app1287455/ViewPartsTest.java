/*
 * Checks small view classes on a bare AppCompatActivity instead of the player screen. They are
 * AspectRatioImageView sizing against a 600x400 drawable and an ancestor's width,
 * ColumnGridLayoutManager choosing columns once the list has a size, DetachingRecyclerView
 * dropping its adapter on detach, CustomCheckboxPreference wrapping its title, and SlideInBanner
 * hiding after twenty seconds with a slide. Time passes only through idle, which moves the main
 * looper's clock.
 */
package com.ixlerel.dev500880.app1287455;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewPartsTest {

    /**
     * JUnit makes a new test instance per method, so each test gets its own fresh activity.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The image is 600x400, a ratio of 3:2. The target id names the 400-px-wide ancestor whose
     * width, times widthRatio, caps the view. In the nesting target, then parent, then view, the
     * walk up finds the target two levels above. For example, fitWidth at 300 gives height 300 *
     * 400 / 600 = 200.
     */
    private AspectRatioImageView measured(String fit, String widthRatio, int widthSpec, int heightSpec) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFit, fit).addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.targetViewId, "@id/contentAdLayout").build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(600);
        image.setIntrinsicHeight(400);
        view.setImageDrawable(image);
        FrameLayout target = new FrameLayout(activity);
        target.setId(R.id.contentAdLayout);
        target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(activity);
        target.addView(parent);
        parent.addView(view);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    private static void assertSize(int width, int height, View view) {
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewFitsWidthHeightBothAndAncestorCap() {
        int w300 = makeMeasureSpec(300, EXACTLY);
        int h200 = makeMeasureSpec(200, EXACTLY);
        int free = makeMeasureSpec(0, UNSPECIFIED);
        assertSize(300, 200, measured("fitWidth", "1", w300, free));
        assertSize(300, 200, measured("fitHeight", "1", free, h200));
        // With both fits in a 300 square, fitting the width gives 300x200, which also fits the
        // height.
        assertSize(300, 200, measured("fitWidth|fitHeight", "1", w300, w300));
        // half of the 400 px ancestor caps the width at 200
        assertSize(200, 133, measured("fitWidth|fitHeight", "0.5", w300, w300));
        // a free height, as in a list row, bounds nothing: the width fits
        assertSize(300, 200, measured("fitWidth|fitHeight", "1", w300, free));
        // with no ancestor of the target id, the walk stops at the window's root
        AspectRatioImageView lone = measured("fitWidth|fitHeight", "0.5", w300, w300);
        // The view's grandparent is the target; clearing its id and making it the window's content
        // leaves no ancestor with that id, so no cap applies.
        View top = (View) lone.getParent().getParent();
        top.setId(View.NO_ID);
        activity.setContentView(top);
        lone.measure(w300, w300);
        assertSize(300, 200, lone);
    }

    @Test
    @Config(qualifiers = "w1200dp-h1920dp-mdpi")
    public void recyclerViewsPickSpanCountAndDropAdapterOnDetach() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(grid);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // The adapter has no items, so this method is never called and its null is never used.
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return null;
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            public int getItemCount() {
                return 0;
            }
        });
        activity.setContentView(list, new ViewGroup.LayoutParams(1080, 500));
        assertEquals(2, grid.getSpanCount());
        idle(100);
        // 1080 px in columns nearest 360 / 2: six of 180
        assertEquals(6, grid.getSpanCount());
        ColumnGridLayoutManager later = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(later);
        assertEquals(6, later.getSpanCount());

        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void customCheckboxPreferenceWrapsItsTitle() {
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow runs the fragment's creation at once, so its preference manager exists before
        // the next line uses it.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        PreferenceScreen screen = fragment.getPreferenceManager().createPreferenceScreen(activity);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need more than one line on a phone's screen");
        screen.addPreference(preference);
        fragment.setPreferenceScreen(screen);
        idle(100);
        // The idle lets the list bind its first row before the title view is read.
        TextView title = fragment.getListView().getChildAt(0).findViewById(android.R.id.title);
        assertEquals(preference.getTitle(), title.getText());
        assertTrue(title.getMaxLines() > 1);
    }

    /**
     * A banner with a stock one-line layout whose showing is decided by wanted and whose inflation
     * always succeeds.
     */
    private SlideInBanner banner(final boolean wanted) {
        return new SlideInBanner() {
            protected int getLayoutId() {
                return android.R.layout.simple_list_item_1;
            }

            protected boolean shouldShow() {
                return wanted;
            }

            protected boolean onViewInflated(android.app.Activity activity, View view) {
                return true;
            }
        };
    }

    @Test
    public void slideInBannerSlidesOutAfterTwentySeconds() {
        // For each slide-out mode the banner is still visible at 19.9 s and gone by 20.9 s. Its
        // first recorded animation is then sampled 500 ms after its start to read the vertical
        // offset where the slide ends.
        int[] modes = {ActivityHelpers.AnimationMode.SLIDE_OUT_BOTTOM, ActivityHelpers.AnimationMode.SLIDE_OUT_TOP};
        for (int i = 0; i < 2; i++) {
            FrameLayout content = new FrameLayout(activity);
            activity.setContentView(content);
            assertTrue(banner(true).show(activity, content, modes[i]));
            View view = content.getChildAt(0);
            idle(19900);
            assertEquals(View.VISIBLE, view.getVisibility());
            idle(1000);
            assertEquals(View.GONE, view.getVisibility());
            Animation slide = shadowOf(view).getAnimations().get(0);
            // the slide ends one banner height (10) below, or above
            Transformation end = new Transformation();
            slide.initialize(10, 10, 10, 10);
            slide.setStartTime(0);
            slide.getTransformation(500, end);
            float[] values = new float[9];
            end.getMatrix().getValues(values);
            assertEquals(i == 0 ? 10 : -10, values[Matrix.MTRANS_Y], 0.01);
        }
        FrameLayout content = new FrameLayout(activity);
        // When shouldShow is false, show returns false and adds no view.
        assertFalse(banner(false).show(activity, content, ActivityHelpers.AnimationMode.SLIDE_OUT_BOTTOM));
        assertEquals(0, content.getChildCount());
    }
}
