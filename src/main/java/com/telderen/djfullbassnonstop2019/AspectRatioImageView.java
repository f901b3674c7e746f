/*
 * An ImageView that sizes itself to its drawable's aspect ratio in onMeasure. XML attributes read
 * once in the constructor choose which side is fixed. They can also name an ancestor view whose
 * size, scaled by the width and height ratios, caps the space available. onMeasure first takes the
 * space the measure specs allow minus padding, then shrinks it to the ancestor's scaled size when
 * one applies, then derives exact specs from the drawable's intrinsic size. Any case it cannot
 * handle falls back to ImageView's own measuring.
 */
package com.telderen.djfullbassnonstop2019;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * Both flags together fit the image inside both bounds; with neither set, measuring is left to
	 * ImageView.
	 */
	private final boolean fixWidth;
	private final boolean fixHeight;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 fixes the width, bit 2 fixes the height
		int fixDimensions = array.getInt(R.styleable.AspectRatioImageView_fixedDimensions, 0);
		// A fixedDimensions value of 3 sets both flags; 0, the default, sets neither.
		fixWidth = (fixDimensions & 1) == 1;
		fixHeight = (fixDimensions & 2) == 2;
		referenceViewId = array.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		
		double maxSetWidth = widthSize - paddingWidth;
		double maxSetHeight = heightSize - paddingHeight;
		// Hack to get the width and height as constrained by some other view
		if ((referenceViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			View v = (View) getParent();
			// Walks up the parent chain until a view with the reference id is found; if none
			// matches, v ends null and the bounds stay as the specs gave them.
			while((v != null) && (v.getId() != referenceViewId)) {
				v = (View) v.getParent();
			}
			if (v != null) {
				ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
				if (layoutParams != null) {
					int refWidth;
					int refHeight;
					// Only an explicit positive size is used; MATCH_PARENT and WRAP_CONTENT are
					// negative, so those fall back to the ancestor's last measured size.
					if (layoutParams.width > 0) {
						refWidth = layoutParams.width;
					} else {
						refWidth = v.getMeasuredWidth();
					}
					if (layoutParams.height > 0) {
						refHeight = layoutParams.height;
					} else {
						refHeight = v.getMeasuredHeight();
					}
					// For example, a 1000 px wide reference with widthRatio 0.5 and 20 px of
					// horizontal padding gives 480; it replaces the bound only when it is positive
					// and smaller.
					double requestedWidth = refWidth * widthRatio - paddingWidth;
					double requestedHeight = refHeight * heightRatio - paddingHeight;
					if ((requestedWidth > 0.0) && (maxSetWidth > requestedWidth)) {
						maxSetWidth = requestedWidth;
					}
					if ((requestedHeight > 0.0) && (maxSetHeight > requestedHeight)) {
						maxSetHeight = requestedHeight;
					}
				}
			}
		}
		
		Drawable d;
		if ((d = getDrawable()) != null) {
			if (fixWidth && fixHeight) {
				double width = d.getIntrinsicWidth();
				double height = d.getIntrinsicHeight();
				if ((width > 0.0) && (height > 0.0)) {
					// The smaller scale keeps both bounds: a 200x100 drawable in a 400x400 space
					// gives min(2, 4) = 2, so 400x200 before padding is added back.
					double scale = Math.min(
							Math.abs(maxSetWidth / width), 
							Math.abs(maxSetHeight / height));
					width *= scale;
					height *= scale;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (width + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (height + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fixWidth) {
				double width = d.getIntrinsicWidth();
				if (width > 0.0) {
					// Keeps the drawable's ratio against the bound width: 300 px available and a
					// 200x100 drawable give an exact height of 150, rounded by adding 0.5.
					double height = maxSetWidth * (double) d.getIntrinsicHeight() / width;
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (height + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fixHeight) {
				double height = d.getIntrinsicHeight();
				if (height > 0.0) {
					double width = maxSetHeight * (double) d.getIntrinsicWidth() / height;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (width + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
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
