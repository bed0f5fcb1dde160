/*
 * Sizes an ImageView so that its drawable keeps its proportions, by replacing one or both measure
 * specs in onMeasure. The constructor reads the mode bits, an optional ancestor id and two ratio
 * multipliers from XML into final fields. onMeasure first shrinks the available content size to a
 * fraction of that ancestor's size, then builds EXACTLY specs from the drawable's intrinsic size.
 * When there is no drawable, no usable intrinsic size or no mode bit, ImageView does its own
 * measuring.
 */
package com.draderen.justinbieberofflinealbums;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that maintains its aspect ratio
 */
public class AspectRatioImageView extends ImageView
{
    // maintain ratio with respect to width
    private final boolean useWidthRatio;

    // maintain ratio with respect to height
    private final boolean useHeightRatio;

    // maintain ratio to this view
    private final int ratioParentId;

    // ratio to use
    private final double widthRatio;
    /**
     * Fractions of the ratio parent's width and height that cap the available space. Both default
     * to 1, and when both are 1 the ratio parent is not looked up at all.
     */
    private final double heightRatio;

    /**
     * Passes defStyle 0, so no default style attribute is consulted when the attributes are read.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // get attributes defined in xml
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectRatioMode is a bit mask. 0x01 keeps the ratio by width, 0x02 by height, and both
        // together keep the drawable's own proportions. A missing attribute reads as 0, so neither
        // is set.
        useWidthRatio = (attributes.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 0x01) == 0x01;
        useHeightRatio = (attributes.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 0x02) == 0x02;
        // -1 marks that no ratio parent was given, and onMeasure then skips the ancestor search.
        ratioParentId = attributes.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // Every attribute must be read before recycle, since the TypedArray must not be used after
        // it.
        attributes.recycle();
    }

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Padding is taken off here so that xsize and ysize are content sizes; each branch adds it
        // back when it builds a spec.
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // The spec mode is ignored, so EXACTLY, AT_MOST and UNSPECIFIED sizes are all treated as
        // the available size.
        double xsize = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double ysize = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        double w = 0, h = 0, tw = 0, th = 0;

        // if specified, get max width and height from ratio parent view
        if (ratioParentId != -1 && (widthRatio != 1 || heightRatio != 1))
        {
            View view = (View) this.getParent();
            // Walks up the parents until one has the ratio parent id, and stops when a parent is
            // not a View.
            while (view != null)
            {
                if (view.getId() == ratioParentId)
                {
                    ViewGroup.LayoutParams p = view.getLayoutParams();
                    if (p != null)
                    {
                        // A positive layout width is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured width is used instead.
                        // Example: ancestor width 1000, widthRatio 0.5 and padding 20 give tw 480,
                        // so an xsize of 700 drops to 480.
                        w = p.width > 0 ? p.width : view.getMeasuredWidth();
                        tw = (w * widthRatio) - horizontalPadding;
                        h = p.height > 0 ? p.height : view.getMeasuredHeight();
                        th = (h * heightRatio) - verticalPadding;
                        // The ancestor can only shrink the available size, never grow it, and a
                        // non-positive limit is ignored.
                        if (tw > 0 && xsize > tw) xsize = tw;
                        if (th > 0 && ysize > th) ysize = th;
                    }
                    break;
                }

                ViewParent vp = view.getParent();
                view = vp instanceof View ? (View)vp : null;
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null)
        {
            if (useWidthRatio && useHeightRatio)
            {
                // this just maintains the aspect-ratio of the image
                w = drawable.getIntrinsicWidth();
                h = drawable.getIntrinsicHeight();
                if (w > 0 && h > 0)
                {
                    // The smaller scale makes both sides fit. Example: xsize 300, ysize 400 and a
                    // 100x50 drawable give factors 3 and 8, so the result is 300x150 plus padding.
                    // abs keeps the factor positive when padding exceeds the spec size.
                    double factor = Math.min(Math.abs(xsize/w), Math.abs(ysize/h));
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(w * factor + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(h * factor + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                }
                else
                {
                    // Drawables without an intrinsic size report -1, so this also avoids dividing
                    // by zero or a negative size.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (useWidthRatio)
            {
                w = drawable.getIntrinsicWidth();
                if (w > 0)
                {
                    // Width stays as specified and height follows it. Example: xsize 300 and
                    // drawable 100x50 give 150 + verticalPadding. Adding 0.5 before the int cast
                    // rounds to nearest.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int)(((xsize * drawable.getIntrinsicHeight()) / w) + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (useHeightRatio)
            {
                h = drawable.getIntrinsicHeight();
                if (h > 0)
                {
                    // Height stays as specified and width follows it. Example: ysize 200 and a
                    // 100x50 drawable give 400 plus horizontalPadding.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(((ysize * drawable.getIntrinsicWidth()) / h) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                // Neither mode bit is set, so the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
