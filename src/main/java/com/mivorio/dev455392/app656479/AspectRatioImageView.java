/*
 * Sizes an ImageView to follow its drawable's aspect ratio. The aspectMode attribute picks one of
 * three behaviours: height follows width, width follows height, or both sides scale together to
 * fit. The constructor reads five styled attributes once into final fields, and onMeasure uses
 * them on every measure pass. It removes padding from the offered sizes and may cap them by a
 * fraction of a named ancestor's size. It then derives the dependent side from the drawable's
 * intrinsic size and gives ImageView's own measuring exact specs. Without a drawable, or without a
 * usable intrinsic size, the incoming specs pass through unchanged.
 */
package com.mivorio.dev455392.app656479;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Set from bit value 1 of aspectMode, and widthFromHeight from bit value 2. Mode 3 sets both
     * and selects the fit-both branch in onMeasure, while the default 0 makes the view measure
     * like a plain ImageView.
     */
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    /**
     * Id of the ancestor whose size caps the measurement; -1 when the attribute is absent, which
     * turns the cap off.
     */
    private final int parentId;
    /**
     * Fractions of that ancestor's width and height, both defaulting to 1; when both are 1 the
     * ancestor lookup is skipped even if parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Every value is copied into a field before the array is recycled at the end of the
        // constructor, since a recycled TypedArray must not be read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // These are content sizes with padding removed; each computed size gets the padding added
        // back, so the ratios apply to the image alone.
        double size_width = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double size_height = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Limit the available size to a fraction of the nearest ancestor with the given id.
            ViewParent vpContainer = getParent();
            // The root's parent is not a view: the walk ends there when no ancestor has the id.
            while (vpContainer instanceof View) {
                View container = (View) vpContainer;
                if (container.getId() == parentId) {
                    ViewGroup.LayoutParams lp = container.getLayoutParams();
                    if (lp != null) {
                        // A positive layout width is a fixed size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead. A 400 px fixed width with widthRatio 0.5 and 20 px padding
                        // gives a cap of 180.
                        double container_width = lp.width > 0 ? lp.width : container.getMeasuredWidth();
                        double max_width = (container_width * widthRatio) - paddingWidth;
                        double max_height = lp.height > 0 ? lp.height : container.getMeasuredHeight();
                        max_height = (max_height * heightRatio) - paddingHeight;
                        // A cap of zero or less, as when the ancestor has not been measured yet,
                        // leaves the offered size alone; the cap can only shrink a size.
                        if (max_width > 0 && size_width > max_width) {
                            size_width = max_width;
                        }
                        if (max_height > 0 && size_height > max_height) {
                            size_height = max_height;
                        }
                    }
                    // Only the nearest matching ancestor counts; the walk stops here whether or
                    // not it had layout params.
                    break;
                }
                vpContainer = container.getParent();
            }
        }

        final Drawable d = getDrawable();

        if (d != null) {
            if (heightFromWidth && widthFromHeight) {
                double intrisic_width = d.getIntrinsicWidth();
                double intrisic_height = d.getIntrinsicHeight();

                // A drawable without an intrinsic size, such as a plain colour, reports -1, so it
                // falls back to normal measuring.
                if ((intrisic_width > 0) && (intrisic_height > 0)) {
                    // The smaller scale fits both sides. With 300x300 available and a 200x100
                    // drawable the ratios are 1.5 and 3, giving 300x150 plus padding. An
                    // unspecified side, as the height in a vertical scroll, sets no limit.
                    double ratioW = Math.abs(size_width / intrisic_width);
                    double ratioH = Math.abs(size_height / intrisic_height);
                    double ratio = widthMode == MeasureSpec.UNSPECIFIED ? ratioH
                            : heightMode == MeasureSpec.UNSPECIFIED ? ratioW : Math.min(ratioW, ratioH);
                    // Adding 0.5 before the int cast rounds these non-negative values to the
                    // nearest pixel.
                    int final_width = (int) (0.5 + (intrisic_width * ratio)) + paddingWidth;
                    int final_height = (int) (0.5 + (intrisic_height * ratio)) + paddingHeight;

                    // EXACTLY specs make ImageView take these sizes as given.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(final_width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(final_height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFromWidth) {
                double intrisic_width = d.getIntrinsicWidth();

                if ((intrisic_width > 0)) {
                    double intrisic_height = d.getIntrinsicHeight();

                    // A content width of 300 with a 200x100 drawable gives a height of 150 plus
                    // padding. A width capped by the ancestor only changes this height; the width
                    // spec itself is passed on as received.
                    int height = (int) (0.5 + (size_width * intrisic_height / intrisic_width)) + paddingHeight;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFromHeight) {
                double intrisic_height = d.getIntrinsicHeight();

                if ((intrisic_height > 0)) {
                    double intrisic_width = d.getIntrinsicWidth();

                    // Mirror of the height case: a content height of 300 with a 200x100 drawable
                    // gives a width of 600 plus padding, and the height spec is passed on
                    // unchanged.
                    int width = (int) (0.5 + (size_height * intrisic_width / intrisic_height)) + paddingWidth;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
