/*
 * An ImageView that sizes itself so its drawable keeps its own proportions. The constructor reads
 * XML attributes once: which side drives the other, an optional ancestor id, and per-axis scale
 * factors. onMeasure first takes the content area from the incoming specs minus padding. It then
 * optionally caps that area by the scaled size of the named ancestor. Finally it turns the
 * drawable's intrinsic size into EXACTLY specs for ImageView, and passes the original specs on
 * when there is no drawable or no usable intrinsic size.
 */
package com.torravex.iamyoustraykids.musickpop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean widthDriven;
	private final boolean heightDriven;
	/**
	 * Holds -1 when the attribute is absent. -1 is also the value onMeasure tests for.
	 */
	private final int referenceViewId;
	/**
	 * The factors multiply the reference ancestor's size, not the drawable's. Both default to 1.
	 */
	private final double aspectWidth;
	private final double aspectHeight;
	
    /**
     * This is the constructor used when inflating from XML. It delegates with default style 0.
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // The TypedArray must be recycled once all reads are done, which happens only after the
        // last getFloat below.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

    	// aspectDrive is a bit set. Bit 1 makes width drive height, and bit 2 makes height drive
    	// width. With both set, the image fits inside both.
    	widthDriven = (a.getInt(R.styleable.AspectRatioImageView_aspectDrive, 0) & 1) == 1;
    	heightDriven = (a.getInt(R.styleable.AspectRatioImageView_aspectDrive, 0) & 2) == 2;
    	referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectReferenceView, -1) ;
    	aspectWidth = a.getFloat(R.styleable.AspectRatioImageView_aspectWidth, 1);
    	aspectHeight = a.getFloat(R.styleable.AspectRatioImageView_aspectHeight, 1);

        a.recycle();
    }
    
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    	final int horizontalPadding = getPaddingLeft() + getPaddingRight();
    	final int verticalPadding = getPaddingTop() + getPaddingBottom();
    	// Only the spec sizes are used and the mode is ignored. With an UNSPECIFIED spec, its size
    	// value is still treated as the space available.
    	double width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    	double height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
    	
    	// Review the reference view (if one is specified)
    	if ((referenceViewId != -1) && !((aspectWidth == 1) && (aspectHeight == 1))) {
	    	// The cap runs only when a reference id is set and the two ratios are not both 1. The
	    	// walk starts at the parent and stops at the first ancestor with that id, or at the root.
	    	View ancestor = (this.getParent() instanceof View) ? (View) this.getParent() : null;
	    	while (ancestor != null) {
	    		if (ancestor.getId() == referenceViewId) {
	    			ViewGroup.LayoutParams parentLp = ancestor.getLayoutParams();
	    			if (parentLp != null) {
		    	    	// The ancestor's layout-param size is used when it is a fixed positive
		    	    	// value, otherwise its measured size from an earlier pass. Example: an
		    	    	// ancestor 400 px wide, aspectWidth 0.5 and padding 20 gives maxWidth 180.
		    	    	// A cap of zero or less is ignored by the checks below.
		    	    	double maxWidth = ((parentLp.width > 0) ? parentLp.width : ancestor.getMeasuredWidth()) * aspectWidth - horizontalPadding;
		    	    	double maxHeight = ((parentLp.height > 0) ? parentLp.height : ancestor.getMeasuredHeight()) * aspectHeight - verticalPadding;
		    	    	if ((maxWidth > 0) && (width > maxWidth)) {
		    	    		width = maxWidth;
		    	    	}
		    	    	if ((maxHeight > 0) && (height > maxHeight)) {
		    	    		height = maxHeight;
		    	    	}
	    			}
	    			// The walk stops at the first matching ancestor even when it has no layout
	    			// params, so nothing is capped then.
	    			break;
	    		}
	    		ancestor = (ancestor.getParent() instanceof View) ? (View) ancestor.getParent() : null;
	    	}
    	}

    	Drawable d = getDrawable();
    	if (d != null) {
        	if (widthDriven && heightDriven) {
        		double intrinsicWidth = d.getIntrinsicWidth();
        		double intrinsicHeight = d.getIntrinsicHeight();
        		if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
        			// Math.abs keeps the scale non-negative when padding exceeds the spec size and
        			// width or height went negative.
        			final double maxWidthPossibleScale = Math.abs(width / intrinsicWidth);
        			final double maxHeightPossibleScale = Math.abs(height / intrinsicHeight);
        			final double finalScale = Math.min(maxWidthPossibleScale, maxHeightPossibleScale);
        	    	// Example: a 200x100 drawable in a 300x300 area gives scales 1.5 and 3. The
        	    	// minimum, 1.5, yields 300x150 plus padding. Adding 0.5 before the int cast
        	    	// rounds to the nearest pixel.
        	    	super.onMeasure(MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * finalScale + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
        	    			MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * finalScale + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
        		} else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else if (widthDriven) {
        		double intrinsicWidth = d.getIntrinsicWidth();
        		if (intrinsicWidth > 0) {
    		    	// Height follows the possibly capped width. For example, a 200x100 drawable at
    		    	// width 300 gives 150 plus vertical padding. The width spec is passed on
    		    	// unchanged, so its own mode still decides the final width.
    		    	double internalHeight = (double) d.getIntrinsicHeight() * width / intrinsicWidth;
    		    	super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (internalHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
        		} else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else if (heightDriven) {
        		double intrinsicHeight = d.getIntrinsicHeight();
        		if (intrinsicHeight > 0) {
    		    	// This mirrors the width-driven case. A 200x100 drawable at height 50 gives
    		    	// width 100 plus horizontal padding, and the height spec is kept.
    		    	double internalWidth = (double) d.getIntrinsicWidth() * height / intrinsicHeight;
    		    	super.onMeasure(MeasureSpec.makeMeasureSpec((int) (internalWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
        		} else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else {
        		// With no drive bit set, the view measures as a plain ImageView, although the
        		// reference cap has already run and is unused here.
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
    	} else {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}
    }
}
