package com.evtatra.pestrepellentsound;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Resizes an ImageView so it retains its drawable's aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	
	private final boolean adjustHeight;
	
	private final int referenceViewId;

	private final double widthRatio;
	
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray curStyle = 
				 context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, 
						 defStyle, 0);
		// Bit 1 of the adjust flags turns on width adjustment and bit 2 turns on height adjustment,
		// so a value of 3 sets both.
		adjustWidth = (curStyle.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (curStyle.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// View.NO_ID means there is no reference ancestor. Both ratios default to 1.0, and when both stay
		// at 1.0 onMeasure skips the ancestor lookup.
		referenceViewId = curStyle.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio = curStyle.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = curStyle.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// This returns the TypedArray to the pool, so every value has to be read before this call.
		curStyle.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();
		double targetWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth ;
		double targetHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight ;
		// Walks up to the first ancestor with the reference id and caps the target at that
		// ancestor's size times the ratio, less padding. For example, a 1000 px wide ancestor with
		// widthRatio 0.5 and padding 20 gives a 480 px cap. The cap only ever shrinks the target,
		// and if no ancestor matches, nothing changes.
		if( referenceViewId != View.NO_ID 
				&& (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent testParent = this.getParent();
			while( testParent instanceof View) {
				if( ((View)testParent).getId() == referenceViewId ) {
					final ViewGroup.LayoutParams refLayoutParams = ((View)testParent).getLayoutParams(); 
					if(  refLayoutParams != null ) {
						// An explicit positive layout size is used first. MATCH_PARENT or
						// WRAP_CONTENT fall back to the ancestor's last measured size.
						double refWidth = (refLayoutParams.width > 0)
								? refLayoutParams.width
								: ((View)testParent).getMeasuredWidth();
						double refHeight = (refLayoutParams.height > 0)
								? refLayoutParams.height
								: ((View)testParent).getMeasuredHeight();
						double computedWidth = refWidth * widthRatio - paddingWidth;
						double computedHeight = refHeight * heightRatio - paddingHeight;
						if( computedWidth > 0 && targetWidth > computedWidth ) {
							targetWidth = computedWidth;
						}
						if( computedHeight > 0 && targetHeight > computedHeight ) {
							targetHeight = computedHeight;
						}
					}
					break;
				}
				testParent = ((View)testParent).getParent();
			}
		}
		Drawable d = getDrawable();

		if (d != null) {
			if (adjustWidth && adjustHeight) {
				final double drawableMeasureWidth = d.getIntrinsicWidth();
				final double drawableMeasureHeight = d.getIntrinsicHeight();
				// A non-positive intrinsic size, such as -1 from a drawable that has none, falls
				// back to the default measure.
				if(drawableMeasureWidth > 0 && drawableMeasureHeight > 0) {
					// Fits the drawable inside the target using the tighter axis. A 300x400 target
					// and a 100x200 drawable give ratio 2, so the view is 200x400 plus padding.
					// abs keeps the ratio non-negative when padding exceeds the spec size. An
					// unspecified axis, as in a list or scroll view, sets no limit, so the other axis
					// decides; with both unspecified the drawable keeps its own size.
					double ratio = Math.min(widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(targetWidth / drawableMeasureWidth)
							, heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(targetHeight / drawableMeasureHeight));
					if (ratio == Double.MAX_VALUE) {
						ratio = 1.0;
					}
					int w = (int)(drawableMeasureWidth * ratio + 0.5f) + paddingWidth;
					int h = (int)(drawableMeasureHeight * ratio + 0.5f) + paddingHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				final double drawableMeasureWidth = d.getIntrinsicWidth();
				if(drawableMeasureWidth > 0 ) {
					// With only the width flag set, the width spec passes through unchanged and
					// the height follows from it. A target width of 300 and a 100x50 drawable give
					// a height of 150 plus padding.
					int h = (int)((targetWidth * d.getIntrinsicHeight() / drawableMeasureWidth ) + 0.5f) 
							+ paddingHeight;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				final double drawableMeasureHeight = d.getIntrinsicHeight();
				if(drawableMeasureHeight > 0 ) {
					// This is the mirror case: the height spec passes through and the width is
					// derived from the target height.
					int w = (int)((targetHeight * d.getIntrinsicWidth() / drawableMeasureHeight ) + 0.5f) 
							+ paddingWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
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
