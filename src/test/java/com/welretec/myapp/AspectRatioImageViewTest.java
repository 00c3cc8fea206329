/*
 * Checks how AspectRatioImageView sizes itself from its drawable's ratio when given exact measure
 * specs. Each case builds the view from an attribute set that carries fit, sets a GradientDrawable
 * whose intrinsic size carries the ratio, measures the view and compares the measured width and
 * height.
 */
package com.welretec.myapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * extra lets a case add attributes to the builder before fit is added. width and height become
     * the drawable's intrinsic size.
     */
    private AspectRatioImageView view(String fit, int width, int height, Robolectric.AttributeSetBuilder extra) {
        Robolectric.AttributeSetBuilder builder = extra != null ? extra : Robolectric.buildAttributeSet();
        AttributeSet attrs = builder.addAttribute(R.attr.fit, fit).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(width, height);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int width, int height) {
        // Both specs are EXACTLY, so any measured size that differs from them comes from the
        // view's own measuring.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Test
    public void fitWidthTakesHeightFromTheDrawable() {
        // The drawable is 150x100, a 3:2 ratio. Fitting the width keeps 300, so the height becomes
        // 300 * 100 / 150 = 200, which overrides the 50 offered.
        AspectRatioImageView view = view("width", 150, 100, null);
        measure(view, 300, 50);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void fitBothKeepsTheRatioInsideTheSpace() {
        // A square drawable offered 300x200 is limited by the smaller side, giving 200x200.
        AspectRatioImageView view = view("width|height", 100, 100, null);
        measure(view, 300, 200);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void namedAncestorLimitsTheSpace() {
        // The ancestor carries the id named in parentId and a fixed 400x400 layout size.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(activity);
        ancestor.addView(inner);
        // Ratios of 0.5 against the 400x400 ancestor leave 200x200 of room, which is less than the
        // 300x300 offered. The square drawable fills that room, as asserted below.
        AspectRatioImageView view = view("width|height", 100, 100, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.parentId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5"));
        inner.addView(view);
        measure(view, 300, 300);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }
}
