/*
 * Sizes an ImageView so that its size follows the drawable's intrinsic aspect ratio along the
 * dimension or dimensions chosen by the aspectMatch attribute. The constructor reads the layout
 * attributes once into final fields. onMeasure first shrinks the available size when a named
 * ancestor's size times widthRatio or heightRatio is smaller. It then derives the other dimension
 * from the drawable and passes exact specs to ImageView's own measuring. With no drawable, no
 * usable intrinsic size or no match flag, the incoming specs go to ImageView unchanged.
 */
package com.rennono.BatSounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Set from the aspectMatch bits and read only in onMeasure, where they choose which dimension
	 * drives the other.
	 */
	private final boolean matchWidth;
	private final boolean matchHeight;
	/**
	 * Id of an ancestor whose size caps the measured size; the default View.NO_ID turns the cap
	 * off.
	 */
	private final int       parentId;
	/**
	 * Fractions of that ancestor's width and height this view may take; both default to 1.0, and
	 * with both at 1.0 no ancestor is looked up.
	 */
	private final double    widthRatio;
	private final double    heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 0x1 of aspectMatch turns on width matching and bit 0x2 height matching. With
		// both set, the image is scaled to fit inside both sizes.
		matchWidth = ((typedArray.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x1) == 1);
		matchHeight = ((typedArray.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x2) == 2);
		parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		typedArray.recycle();
	}

	// @see android.view.View#onMeasure(int,
	//      int)
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		int specHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Get the padding of the border background.
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();

		// Available size inside the padding.
		double wantedWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double wantedHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		
		// Walks up the view tree to the first ancestor whose id equals parentId and caps the
		// wanted size by that ancestor's size times the ratios.
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// make some adjustments to smaller sizes based on parent's layout params
			View parent = (View)this.getParent();
			while (parent != null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						// A positive layout size is a fixed size, while MATCH_PARENT and
						// WRAP_CONTENT are negative constants, so in those cases the ancestor's
						// last measured size is used.
						double parentWidth = (params.width > 0 ? params.width : parent.getMeasuredWidth());
						double parentHeight = (params.height > 0 ? params.height : parent.getMeasuredHeight());
						
						// Example: an ancestor 400 px wide, widthRatio 0.5 and 20 px of padding
						// give maxWidth 180, so a wanted width of 300 becomes 180; a cap of zero
						// or less is ignored.
						double maxWidth = (parentWidth * this.widthRatio - hPadding);
						double maxHeight = (parentHeight * this.heightRatio - vPadding);
						
						if (maxWidth > 0 && wantedWidth > maxWidth) {
							wantedWidth = maxWidth;
						}
						
						if (maxHeight > 0 && wantedHeight > maxHeight) {
							wantedHeight = maxHeight;
						}
					}
					// Only the nearest matching ancestor counts; if it has no layout params, no
					// cap applies.
					break;
				}
				parent = (View)parent.getParent();
			}
		}
		
		final Drawable drawable = getDrawable();
		if (drawable != null) {

			if (this.matchWidth && this.matchHeight) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
		        if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
		        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        }
		        else {
			        double widthScale = Math.abs(wantedWidth / intrinsicWidth);
			        double heightScale = Math.abs(wantedHeight / intrinsicHeight);
					// The smaller scale makes the image fit inside both sizes. Example: intrinsic
					// 200x100 and wanted 180x180 give scales 0.9 and 1.8, so the view measures
					// 180x90 plus padding.
					double scale = Math.min(widthScale, heightScale);
					// Adding 0.5 before the int cast rounds to the nearest pixel, and the padding
					// is added back because the specs include it.
					super.onMeasure( 
							MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * scale + 0.5) + hPadding, MeasureSpec.EXACTLY), 
							MeasureSpec.makeMeasureSpec((int)(intrinsicHeight * scale + 0.5) + vPadding, MeasureSpec.EXACTLY)
					);
		        }

			} else if (this.matchWidth) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					double intrinsicHeight = drawable.getIntrinsicHeight();
					// The height keeps the drawable's ratio. Example: wanted width 300 and
					// intrinsic 200x100 give a height of 150, plus the vertical padding.
					int height = (int)(wantedWidth * intrinsicHeight / intrinsicWidth + 0.5);
			        super.onMeasure(widthMeasureSpec,
			        		MeasureSpec.makeMeasureSpec(height + vPadding, MeasureSpec.EXACTLY)
			        );
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				

			} else if (this.matchHeight) {
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					double intrinsicWidth = drawable.getIntrinsicWidth();
					// This mirrors the width case: wanted height 150 and intrinsic 200x100 give a
					// width of 300, plus the horizontal padding.
					int width = (int)(wantedHeight * intrinsicWidth / intrinsicHeight + 0.5);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(width + hPadding, MeasureSpec.EXACTLY),
							heightMeasureSpec
					);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
