/*
 * Measures an ImageView whose size follows its drawable's aspect ratio on one or both axes, after
 * optionally capping the available space to a fraction of an ancestor view with a given id. The
 * constructor reads the XML attributes once into final fields. onMeasure first shrinks the padded
 * content box to the ancestor cap. It then derives the adjusted dimension or dimensions from the
 * drawable's intrinsic size and hands EXACTLY specs to ImageView's own measuring. Any case it
 * cannot compute falls back to the incoming specs.
 */
package com.selvario.kou.faouzia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * With only adjustWidth, the width spec is kept and the height is derived from it. With only
     * adjustHeight, the reverse happens. With both, the drawable is fitted inside the available
     * box.
     */
    private final boolean adjustWidth, adjustHeight;
    private final int referenceViewId;
    /**
     * Both ratios default to 1; the ancestor cap is applied only when at least one of them differs
     * from 1.
     */
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);
        // The adjust attribute is a bit mask: bit 1 adjusts width, bit 2 adjusts height, and a value of 3
        // adjusts both.
        adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
        adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
        // NO_ID, the default, turns the ancestor lookup off entirely.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        final int pleft = getPaddingLeft(), pright = getPaddingRight(), ptop = getPaddingTop(),
                pbottom = getPaddingBottom();
        final int xpad = pleft + pright;
        final int ypad = ptop + pbottom;
        // These are content sizes with padding removed; padding is added back when the adjusted
        // specs are built.
        double width = MeasureSpec.getSize(widthMeasureSpec) - xpad;
        double height = MeasureSpec.getSize(heightMeasureSpec) - ypad;

        // Limit the available size to a fraction of the referenced ancestor's size
        if (referenceViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1))
        {
            // Walks up the parent chain until it finds the ancestor whose id equals
            // referenceViewId.
            View parent = (View) getParent();
            while (parent != null)
            {
                if (parent.getId() == referenceViewId)
                {
                    final ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null)
                    {
                        // An explicit positive layout size wins, because MATCH_PARENT and
                        // WRAP_CONTENT are negative constants. Example: w=400, widthRatio 0.5,
                        // xpad 20 gives maxWidth 180.
                        final int w = params.width > 0 ? params.width : parent.getMeasuredWidth();
                        final int h = params.height > 0 ? params.height : parent
                                .getMeasuredHeight();
                        double maxWidth = (w * widthRatio) - xpad;
                        double maxHeight = (h * heightRatio) - ypad;

                        // A non-positive cap, such as from an ancestor not yet measured, is
                        // ignored, and the cap only ever shrinks the size.
                        if (maxWidth > 0 && width > maxWidth)
                        {
                            width = maxWidth;
                        }

                        if (maxHeight > 0 && height > maxHeight)
                        {
                            height = maxHeight;
                        }
                    }
                    // The walk stops at the first matching ancestor, even when it has no layout
                    // params.
                    break;
                }
                // The root's parent is the window's ViewParent, not a View, and ends the walk.
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        final Drawable d = getDrawable();
        if (d != null)
        {
            if (adjustWidth && adjustHeight)
            {
                final double dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();

                // Drawables without an inherent size report -1 here, so they fall back to normal
                // measuring.
                if (dw > 0 && dh > 0)
                {
                    final double scaleW = Math.abs(width / dw);
                    final double scaleH = Math.abs(height / dh);
                    // The smaller scale keeps the whole drawable inside the box. Example: box
                    // 300x200 and drawable 100x50 give scaleW 3 and scaleH 4, so scale 3 yields
                    // 300x150 plus padding.
                    final double scale = Math.min(scaleW, scaleH);

                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    final int widthSize = ((int) ((dw * scale) + 0.5)) + xpad;
                    final int heightSize = ((int) ((dh * scale) + 0.5)) + ypad;

                    int widthAdjustedMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize,
                            MeasureSpec.EXACTLY);
                    int heightAdjustedMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize,
                            MeasureSpec.EXACTLY);

                    super.onMeasure(widthAdjustedMeasureSpec, heightAdjustedMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                if (adjustWidth)
                {
                    final double dw = d.getIntrinsicWidth();
                    if (dw > 0)
                    {
                        // Height is width scaled by the drawable's height/width ratio. Example:
                        // width 300 and drawable 200x100 give 150 plus ypad.
                        int heightSize = (int) (0.5 + (width * d.getIntrinsicHeight() / dw)) + ypad;
                        int heightAdjustedMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize,
                                MeasureSpec.EXACTLY);
                        super.onMeasure(widthMeasureSpec, heightAdjustedMeasureSpec);
                    }
                    else
                    {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
                else
                {
                    if (adjustHeight)
                    {
                        final double dh = d.getIntrinsicHeight();
                        if (dh > 0)
                        {
                            // This mirrors the width-adjusting branch: width is height times the
                            // drawable's width/height ratio.
                            int widthSize = (int) (0.5 + (height * d.getIntrinsicWidth() / dh)) + xpad;
                            int widthAdjustedMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize,
                                    MeasureSpec.EXACTLY);
                            super.onMeasure(widthAdjustedMeasureSpec, heightMeasureSpec);
                        }
                        else
                        {
                            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        }
                    }
                    else
                    {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
            }
        }
        else
        {
            // Without a drawable there is no ratio to follow.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
