/*
 * An ImageView that tints its drawable with a color filter. The color comes from a ColorStateList
 * for the current drawable state, with SRC_IN as the default mode. The tint comes from a styled
 * attribute or from setTint, and it is applied again on state changes when the list is stateful.
 */
package com.mivorio.dev453956.app932755;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	private ColorStateList tintList;

	private void applyTint() {
		if (tintList != null) {
			// Uses color 0 when the list has no match for the state.
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}

	private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		if (context != null) {
			try {
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
				// A resource id is resolved through AppCompatResources; otherwise a plain inline
				// color is read from the same index.
				int tintResId = a.getResourceId(0, 0);
				if (tintResId != 0) {
					tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintResId);
				} else {
					tintList = a.getColorStateList(0);
				}
				a.recycle();
				applyTint();
			}
			catch (Resources.NotFoundException ignored) {
			}
		}
	}

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs, defStyle);
	}

	public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode)
	{
		this.tintList = tintList;
		this.tintMode = tintMode;
		if (this.tintList != null)
		{
			super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
		}
		else
		{
			// A null list clears the filter, but the new mode is still stored.
			super.clearColorFilter();
		}
	}

	@Override protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Only a stateful list can change color between states.
		if (tintList != null && tintList.isStateful())
		{
			applyTint();
		}
	}
}
