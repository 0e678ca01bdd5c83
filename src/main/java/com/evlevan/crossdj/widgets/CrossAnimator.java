/*
 * Switches between child views with in and out animations chosen per switch, depending on whether
 * the vinyl child, whose index comes from setVinylViewIndex, is entering, leaving, or neither.
 * setPlayerIdx loads the main animation pair, and setIsInitialized(true) must be called before
 * setDisplayedChild has any effect, while setDisplayedChildWithoutAnimation always switches with
 * no animation. As listener of the main animations, the animator puts the entering and leaving
 * children on hardware layers while they run and resets them at the end.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ViewAnimator;

import com.facebook.ads.R;

public class CrossAnimator extends ViewAnimator implements Animation.AnimationListener{

	/**
	 * Main pair is null until setPlayerIdx; while null, vinyl transitions run with no animation on
	 * that side.
	 */
	Animation mainAnimationIn = null;
	Animation mainAnimationOut = null;
	Animation subAnimationIn = null;
	Animation subAnimationOut = null;


	/**
	 * Fade-out applied to the child that leaves when the vinyl child enters.
	 */
	Animation transitionAnimation = null;

	int playerIdx;
	/**
	 * Indices recorded at each animated switch so the listener callbacks know which two children
	 * are moving.
	 */
	int displayedIndex = 0;
	int hiddenIndex = 0;
	private int vinylIndex;

	public CrossAnimator(Context context, AttributeSet attrs){

		super(context, attrs);
		subAnimationIn = AnimationUtils.loadAnimation(context, R.layout.abc_action_bar_title_item);
		subAnimationOut = AnimationUtils.loadAnimation(context, R.layout.abc_action_bar_up_container);

		transitionAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
	}

	public CrossAnimator(Context context){
		this(context, null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		// Hidden children are measured too, so they already have their size when animated in
		for (int i = 0; i < getChildCount(); i++){
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE){
				child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			}
		}
	}

	public void setPlayerIdx(int idx){
		playerIdx = idx;
		// Player 0 gets one animation pair and any other index gets the other.
		if (idx == 0){
			mainAnimationIn = AnimationUtils.loadAnimation(getContext(), R.layout.abc_action_bar_view_list_nav_layout);
			mainAnimationOut = AnimationUtils.loadAnimation(getContext(), R.layout.abc_action_mode_close_item_material);
		} else {
			mainAnimationIn = AnimationUtils.loadAnimation(getContext(), R.layout.abc_action_menu_layout);
			mainAnimationOut = AnimationUtils.loadAnimation(getContext(), R.layout.abc_activity_chooser_view);
		}

		// Only the main pair has this listener, so hardware layers are used only for switches into
		// or out of the vinyl child.
		mainAnimationIn.setAnimationListener(this);
		mainAnimationOut.setAnimationListener(this);
		Interpolator accelerateInterpolator = AnimationUtils.loadInterpolator(getContext(), android.R.interpolator.accelerate_cubic);

		mainAnimationIn.setInterpolator(getContext(), android.R.interpolator.decelerate_quad);
		mainAnimationOut.setInterpolator(accelerateInterpolator);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
	}

	private boolean isInitialized = false;

	@Override
	public void setDisplayedChild(int whichChild){
		// Until initialized, calls are ignored and the shown child stays the same.
		if (isInitialized){
			if (whichChild == vinylIndex){
				setInAnimation(mainAnimationIn);
				setOutAnimation(transitionAnimation);
			} else if (getDisplayedChild() == vinylIndex){
				setOutAnimation(mainAnimationOut);
				setInAnimation(null);
			} else {
				setInAnimation(subAnimationIn);
				setOutAnimation(subAnimationOut);
			}
			displayedIndex = whichChild;
			// Read before the switch, so it still names the outgoing child; moving from child 2 to
			// vinyl child 0 gives displayedIndex 0 and hiddenIndex 2.
			hiddenIndex = getDisplayedChild();
			super.setDisplayedChild(whichChild);
		}
	}

	public void setIsInitialized(boolean isInitialized){
		this.isInitialized = isInitialized;
	}

	public void setDisplayedChildWithoutAnimation(int whichChild){
		setInAnimation(null);
		setOutAnimation(null);
		super.setDisplayedChild(whichChild);
	}

	public void setVinylViewIndex(int vinylIndex){
		this.vinylIndex = vinylIndex;
	}

	@Override
	public void onAnimationStart(Animation animation){
		View displayedView = getChildAt(displayedIndex);
		View hiddenView = getChildAt(hiddenIndex);
		// getChildAt returns null for an index outside the children, hence the checks.
		if (displayedView != null){
			displayedView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		if (hiddenView != null){
			hiddenView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation){
		View displayedView = getChildAt(displayedIndex);
		View hiddenView = getChildAt(hiddenIndex);
		if (displayedView != null){
			displayedView.setLayerType(View.LAYER_TYPE_NONE, null);
		}
		if (hiddenView != null){
			hiddenView.setLayerType(View.LAYER_TYPE_NONE, null);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation){

	}
}
