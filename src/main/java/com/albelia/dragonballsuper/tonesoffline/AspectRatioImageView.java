/*
 * Sizes an ImageView so that its drawable keeps its intrinsic aspect ratio. The constructor reads
 * the fit flags, an optional ancestor id and two ratios from XML attributes once. onMeasure takes
 * the space offered by the measure specs minus padding and may shrink it to a fraction of that
 * ancestor's size. It then scales the drawable to fit the width, the height or both, and passes
 * the result to ImageView.onMeasure as EXACTLY specs. When no fit flag applies, no drawable is set
 * or the needed intrinsic size is not positive, the original specs pass through unchanged.
 */
package com.albelia.dragonballsuper.tonesoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int parentId;
	/**
	 * Fraction of the ancestor's width, and below of its height, used as an upper bound on the
	 * content. Both ratios default to 1.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// fitBits is a bit set: 1 fits the width, 2 fits the height, and 3 fits both.
		fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fitBits, 0) & 0x01) == 0x01;
		fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fitBits, 0) & 0x02) == 0x02;
		// View.NO_ID means no ancestor is used for capping.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		// The TypedArray must be recycled once read; its values are already held in the final
		// fields.
		a.recycle();
	}

	@SuppressWarnings("unused")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		/*
		 * Try to use the parent size to work out the maximum
		 * size to fill
		 */
		int paddingHorizontal = (getPaddingLeft() + getPaddingRight());
		int paddingVertical = (getPaddingTop() + getPaddingBottom());
		// The spec mode does not change this: an AT_MOST or EXACTLY size is treated alike as the
		// space to fill.
		double scaledWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
		double scaledHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;
		// Capping needs both an ancestor id and a ratio other than 1. With both ratios at 1 the
		// ancestor is never looked up, so an ancestor id alone has no effect.
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View v = this;
			// Walks up the parent chain and stops at the first ancestor whose id equals parentId.
			while ((v = (View) v.getParent()) != null) {
				if (v.getId() == parentId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						double maxWidth;
						// A positive layout width is a fixed pixel size, while MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured width is used
						// instead. Example: lp.width 400, widthRatio 0.5 and horizontal padding 20
						// give maxWidth 180.
						if (lp.width > 0) {
							maxWidth = (lp.width * widthRatio) - paddingHorizontal;
						} else {
							maxWidth = (v.getMeasuredWidth() * widthRatio) - paddingHorizontal;
						}
						double maxHeight;
						if (lp.height > 0) {
							maxHeight = (lp.height * heightRatio) - paddingVertical;
						} else {
							maxHeight = (v.getMeasuredHeight() * heightRatio) - paddingVertical;
						}
						// A cap only ever lowers the size. A cap of zero or less, such as from an
						// ancestor not yet measured, is ignored.
						if (maxHeight > 0 && scaledHeight > maxHeight) {
							scaledHeight = maxHeight;
						}
						if (maxWidth > 0 && scaledWidth > maxWidth) {
							scaledWidth = maxWidth;
						}
					}
					break;
				}
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			if (fitWidth && fitHeight) {
				double fWidth = d.getIntrinsicWidth();
				double fHeight = d.getIntrinsicHeight();
				if (fWidth > 0 && fHeight > 0) {
					// Scale uniformly so the drawable fits inside both bounds
					double scale = Math.min(Math.abs(scaledWidth / fWidth), Math.abs(scaledHeight / fHeight));
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (fWidth * scale + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (scale * fHeight + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitWidth) {
				double fWidth = d.getIntrinsicWidth();
				double fHeight = d.getIntrinsicHeight();
				if (fWidth > 0) {
					// Example: width space 300 and a 600x400 drawable give height 200 plus
					// vertical padding. The original width spec is passed on, so an ancestor cap
					// only affects this derived height.
					double rHeight = scaledWidth * fHeight / fWidth;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (rHeight + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitHeight) {
				double fWidth = d.getIntrinsicWidth();
				double fHeight = d.getIntrinsicHeight();
				if (fHeight > 0) {
					// Mirror of the width case: the original height spec is kept, and only the
					// derived width follows the capped height.
					double rWidth = scaledHeight * fWidth / fHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (rWidth + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY), heightMeasureSpec);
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
