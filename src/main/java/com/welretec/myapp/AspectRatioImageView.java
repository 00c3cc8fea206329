/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads fixed XML
 * settings once: which sides to fit, an optional ancestor id, and width and height ratios.
 * onMeasure takes the content space from the incoming specs minus padding, may shrink it to a
 * fraction of that ancestor's size, then hands ImageView exact specs built from the drawable's
 * proportions.
 */
package com.welretec.myapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean fitWidth;

    private final boolean fitHeight;

    /**
     * Fraction of the ancestor's width used as a cap; the cap runs only when parentId is set and
     * at least one ratio differs from its default 1.0.
     */
    private final double widthRatio;

    private final double heightRatio;

    /**
     * -1, the default when the attribute is absent, turns off the ancestor lookup in onMeasure.
     */
    private final int parentId;

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);

        TypedArray ta = context.obtainStyledAttributes(attributeSet,
                R.styleable.AspectRatioImageView, defaultStyle, 0);

        // fit is a bit mask: 0x01 sets fitWidth, 0x02 sets fitHeight, and 0x03 sets both.
        fitWidth = (ta.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x01) == 0x01;
        fitHeight = (ta.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x02) == 0x02;
        parentId = ta.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Recycled only after every value is copied into the final fields; the TypedArray must not
        // be read afterwards.
        ta.recycle();
    }

    @Override    
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthMeasureSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMeasureSize = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();

        // If padding exceeds the spec size this goes negative, which is why the fit-both branch
        // compares absolute scales.
        double measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double measuredHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // if an ancestor id and ratios are given, limit the available space
        // to those ratios of that ancestor's dimensions
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent parent = this.getParent();
            // Stops at the first parent that is not a View, or at the ancestor whose id matches.
            while (parent != null && parent instanceof View) {
                if (((View)parent).getId() == parentId) {
                    ViewGroup.LayoutParams parentLayoutParams = ((View)parent).getLayoutParams();
                    if (parentLayoutParams != null) {
                        // A positive fixed layout width wins; MATCH_PARENT and WRAP_CONTENT are
                        // negative, so the ancestor's last measured width is used instead, which
                        // is 0 before it is measured.
                        double parentAvailableWidth = parentLayoutParams.width > 0 ?
                                parentLayoutParams.width : (((View)parent).getMeasuredWidth());
                        double newWidth = parentAvailableWidth * widthRatio - paddingWidth;
                        double parentAvailableHeight = parentLayoutParams.height > 0 ?
                            parentLayoutParams.height : (((View)parent).getMeasuredHeight());
                        double newHeight = parentAvailableHeight * heightRatio - paddingHeight;

                        // The cap only shrinks and is skipped when non-positive: ancestor width
                        // 1000, ratio 0.5 and padding 20 give 480, so 700 becomes 480.
                        if (newWidth > 0 && measuredWidth > newWidth) {
                            measuredWidth = newWidth;
                        }
                        if (newHeight > 0 && measuredHeight > newHeight) {
                            measuredHeight = newHeight;
                        }
                    }

                    break;
                }
                parent = parent.getParent();
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            if (fitWidth && fitHeight) {
                // scale to fit within the available space while
                // retaining the aspect ratio

                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report zero or less, so measuring falls back
                // to the incoming specs.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    double widthScale = measuredWidth / intrinsicWidth;
                    double heightScale = measuredHeight / intrinsicHeight;

                    // The smaller scale makes both sides fit: space 400x300 with a 200x100
                    // drawable gives scales 2 and 3, so 2 is used, giving 400x200.
                    double scale = Math.abs(widthScale);
                    if (scale > Math.abs(heightScale)) {
                        scale = Math.abs(heightScale);
                    }

                    // Adding 0.5 before the int cast rounds a non-negative size to the nearest
                    // pixel.
                    double newWidth = scale * intrinsicWidth + 0.5;
                    double newHeight = scale * intrinsicHeight + 0.5;

                    // Padding is added back and both specs become EXACTLY, overriding the incoming
                    // modes.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int)newWidth) + paddingWidth, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(((int)newHeight) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if(fitWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = drawable.getIntrinsicHeight();

                    // Width spec passes through and height follows: 300 wide with a 600x400
                    // drawable gives 200.5, cut to 200.
                    double newHeight = measuredWidth * intrinsicHeight / intrinsicWidth + 0.5;

                    super.onMeasure(widthMeasureSpec,
                                    MeasureSpec.makeMeasureSpec(((int)newHeight) + paddingHeight, MeasureSpec.EXACTLY));                    

                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();

                if (intrinsicHeight > 0) {
                    double intrinsicWidth = drawable.getIntrinsicWidth();

                    double newWidth = measuredHeight * intrinsicWidth / intrinsicHeight + 0.5;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(((int)newWidth) + paddingWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With neither fit flag the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
