/*
 * A LinearLayout that, when hidden while visible, runs a fade animation for a configurable time
 * before it actually becomes GONE. The duration comes from a styled attribute with a fallback of
 * 300 ms. The fade animation is loaded once and reused. Visibility is kept across state saves
 * through a SavedState parcel and restored without a fade.
 */
package com.mivorio.dev453956.app932755;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * SlidingPanel is an animating version of LinearLayout
 */
public class SlidingPanel extends LinearLayout {
	
	/**
	 * Adds the visibility int after the superclass state. Reading and writing must use the same
	 * order.
	 */
	static class SavedState extends BaseSavedState {
	    int visibility;

	    SavedState(Parcelable superState) {
	        super(superState);
	    }

	    /**
	     * Constructor called from {@link #CREATOR}
	     */
	    private SavedState(Parcel in) {
	        super(in);
	        visibility = in.readInt();
	    }      

	    @Override
	    public void writeToParcel(Parcel out, int flags) {
	        super.writeToParcel(out, flags);
	        out.writeInt(visibility);
	    }

	    /**
	     * Parcelable requires a public static field named CREATOR to rebuild the state.
	     */
	    @SuppressWarnings("unused")
	    public static final Parcelable.Creator<SavedState> CREATOR
	            = new Parcelable.Creator<SavedState>() {
	        public SavedState createFromParcel(Parcel in) {
	            return new SavedState(in);
	        }

	        public SavedState[] newArray(int size) {
	            return new SavedState[size];
	        }
	    };
	}		// End SavedState
	
	
	private int duration = 300;
	
	/**
	 * Set while a fade is running, so the listener's setVisibility(GONE) applies directly instead
	 * of starting another fade.
	 */
	private boolean animating = false;
	private Animation fadeAnimation = null;
	
	public SlidingPanel(Context context, AttributeSet attrs)
    {
		super(context, attrs);

		@SuppressWarnings("ConstantConditions") TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		
        // Index 0 of the SlidingPanel styleable set gives the fade time in ms, 300 if it is
        // absent.
        duration = a.getInt(0, 300);
        
        a.recycle();
        
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override public final void onAnimationStart(Animation a) {}
		@Override public final void onAnimationRepeat(Animation a) {}
		// Finishes the hide. Because animating is still true, this call reaches
		// super.setVisibility.
		@Override public final void onAnimationEnd(Animation a) {setVisibility(GONE);}
	};

	/**
	 * Hiding a visible panel fades it out for duration ms first; animationListener then hides it,
	 * and animating keeps that second call from fading again. Any other visibility applies at once.
	 */
	@Override
	public void setVisibility(int visibility) {
		if (visibility == GONE && getVisibility() == VISIBLE && !animating) {
			animating = true;
			fadeAnimation.setDuration(duration);
			fadeAnimation.setAnimationListener(animationListener);
			startAnimation(fadeAnimation);
			return;
		}
		// Any direct call clears the flag, so the next hide of a visible panel fades again.
		animating = false;
		super.setVisibility(visibility);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState state = new SavedState(super.onSaveInstanceState());
		state.visibility = getVisibility();
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		// Calls super directly so restoring a hidden panel does not start a fade.
		super.setVisibility(savedState.visibility);
	}


}
