/*
 * Shows a preference row whose widget area holds a row of buttons, one per configured choice, and
 * stores the chosen integer with persistInt. The constructor reads index-matched arrays of labels
 * and integer values from the styled attributes, and onGetDefaultValue and onSetInitialValue then
 * settle currentValue. Each onBindView, and each setEnabled once a view has been bound, runs
 * bindButtons, which either rebuilds the choice buttons or, for a few specific keys, places a
 * single action button instead. A click on a choice goes through callChangeListener, which can
 * veto it, before the value is persisted and the highlight moves.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.appworks.djmixonline.R;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.InAppBillingManager;

public class ChoiceBarPreference extends Preference{

	/**
	 * Selected value; each choice button whose tag equals it is drawn as selected.
	 */
	private int currentValue;
	/**
	 * Index-matched with displayableChoices, and the constructor throws unless both arrays have
	 * the same length.
	 */
	private final int[] choiceValues;
	private final CharSequence[] displayableChoices;
	/**
	 * Last bound row view; it stays null until the first bind, and setEnabled checks it before
	 * rebuilding.
	 */
	private View mView = null;
	private LinearLayout choicePreferenceLayout;


	public ChoiceBarPreference(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChoiceBarPreference, defStyle, 0);
		displayableChoices = a.getTextArray(0);
		// A result of -1 means no value array was given, so the constructor throws.
		int valueRessourceId = a.getResourceId(1, -1);
		if (valueRessourceId == -1) {
			throw new IllegalArgumentException("You forget to specify integer values to your entries !");
		}
		choiceValues = context.getResources().getIntArray(valueRessourceId);
		if (displayableChoices.length != choiceValues.length) {
			throw new IllegalArgumentException("Displayable entries and integer values have not the same size.");
		}
		a.recycle();

		// currentValue is MIN_VALUE only when onGetDefaultValue ran and found no integer default,
		// so the first choice becomes the default; with values {5, 10} the default is 5.
		if (currentValue == Integer.MIN_VALUE) {
			currentValue = choiceValues[0];
			setDefaultValue(currentValue);
		}
	}

	public ChoiceBarPreference(Context context) {
		this(context, null);
	}

	public ChoiceBarPreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.preferenceStyle);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When restoring, the current value is the fallback if nothing is persisted; otherwise the
		// default value object must be an Integer because of the cast.
		currentValue = restorePersistedValue ? getPersistedInt(currentValue) : (Integer) defaultValue;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		currentValue = a.getInteger(index, Integer.MIN_VALUE);
		return currentValue;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		mView = view;
		bindButtons();
	}

	@Override
	protected void onClick() {
		super.onClick();
	}

	private void bindButtons() {
		choicePreferenceLayout = (LinearLayout) mView.findViewById(R.id.choiceWidgetLayout);
		final float density = getContext().getResources().getDisplayMetrics().density;
		// Sizes are given in dp and scaled by density; at density 2.0 each button is 150 by 60
		// pixels.
		LinearLayout.LayoutParams choiceParams = new LinearLayout.LayoutParams((int) (75 * density), (int) (30 * density));
		choiceParams.gravity = Gravity.CENTER_VERTICAL;
		// The key decides the row's content; these single-button branches never clear the layout,
		// so the tag lookup keeps a rebind from adding a second button.
		if (getKey().equals("fb_like")) {
			if (choicePreferenceLayout.findViewWithTag("FBLikeBtn") == null) {
				final CrossButton cueControl = new CrossButton(getContext(), null, com.facebook.ads.R.color.abc_search_url_text_pressed);
				cueControl.setPlayerIdx(10);
				cueControl.setTag("FBLikeBtn");
				cueControl.setTextToDisplay("Play");
				choicePreferenceLayout.addView(cueControl, choiceParams);
				cueControl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExamplePublisher")));
					}
				});
			}
		} else if (getKey().equals("midi_control")) {
			if (choicePreferenceLayout.findViewWithTag("MidiCtrlBtn") == null) {
				final CrossButton cueControl = new CrossButton(getContext(), null, com.facebook.ads.R.color.abc_search_url_text_pressed);
				cueControl.setPlayerIdx(10);
				cueControl.setTag("MidiCtrlBtn");
				cueControl.setTextToDisplay("Connect U-Mix");
				choicePreferenceLayout.addView(cueControl, choiceParams);
				cueControl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The request only goes out when the host is an Activity: it sets an OK
						// result carrying the flag extra and finishes, so the caller receives it.
						if (getContext() instanceof Activity) {
							Intent resultIntent = new Intent();
							resultIntent.putExtra("connectToMidiController", true);
							((Activity) getContext()).setResult(Activity.RESULT_OK, resultIntent);
							((Activity) getContext()).finish();
						}
					}
				});
			}
		} else if (getKey().equals("audio_mix_mode") && !InAppBillingManager.isPackPurchased("advanced_audio")) {
			// Without the advanced_audio pack, the row shows only a purchase button and the in-app
			// summary, and it returns before any choice buttons are built.
			if (choicePreferenceLayout.findViewWithTag("AudioInApp") == null) {
				final CrossButton inappCtrl = new CrossButton(getContext(), null, com.facebook.ads.R.color.abc_search_url_text_pressed);
				inappCtrl.setBackgroundResource(com.facebook.ads.R.drawable.abc_dialog_material_background_light);
				inappCtrl.setTag("AudioInApp");
				inappCtrl.setTextToDisplay("Buy in-app");
				choicePreferenceLayout.addView(inappCtrl, choiceParams);
				inappCtrl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The purchase starts only if the billing manager exists and the context
						// is an Activity; otherwise the click does nothing.
						if (CrossDJApplication.iabManager != null && getContext() instanceof Activity) {
							CrossDJApplication.iabManager.buyInapp("advanced_audio", (Activity) getContext());
						}
					}
				});
			}
			setSummary(R.string.advanced_audio_in_app_summary);
			// The list does not bind again while it lays out, so the row shows the summary now.
			super.onBindView(mView);
			return;
		} else if (getKey().equals("audio_mix_mode") && InAppBillingManager.isPackPurchased("advanced_audio") && !isEnabled()) {
			// With the pack bought but the row disabled, a single button lets the user enable it.
			if (choicePreferenceLayout.findViewWithTag("Force") == null) {
				final CrossButton enableCtrl = new CrossButton(getContext(), null, com.facebook.ads.R.color.abc_search_url_text_pressed);
				enableCtrl.setPlayerIdx(10);
				enableCtrl.setTag("Force");
				enableCtrl.setTextToDisplay("Force");
				choicePreferenceLayout.addView(enableCtrl, choiceParams);
				enableCtrl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// setEnabled(true) goes through the override below, which calls
						// bindButtons again; the now-enabled row falls to the last branch, which
						// clears the layout and builds the choices.
						choicePreferenceLayout.removeView(enableCtrl);
						if (!isEnabled()) {
							setEnabled(true);
						}
					}
				});
			}
		} else {
			// Every bind builds the choices again, so the row starts empty.
			choicePreferenceLayout.removeAllViews();
			for (int i = 0; i < displayableChoices.length; i++) {
				final CrossButton cueControl = new CrossButton(getContext(), null, com.facebook.ads.R.color.abc_search_url_text_pressed);
				cueControl.setPlayerIdx(10);
				cueControl.setTextToDisplay(displayableChoices[i].toString());
				final int value = choiceValues[i];
				// The tag carries the boxed value that the click handler reads back.
				cueControl.setTag(value);
				choicePreferenceLayout.addView(cueControl, choiceParams);
				cueControl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						final int possibleValue = (Integer) v.getTag();
						boolean changed = possibleValue != currentValue;
						// Clicking the current value does nothing, and a false from the change
						// listener leaves both the value and the highlight untouched.
						if (changed && callChangeListener(v.getTag())) {
							currentValue = possibleValue;
							persistInt(currentValue);
							// Every child is cleared first, then only the clicked button is
							// selected, so at most one stays highlighted.
							for (int i = 0; i < choicePreferenceLayout.getChildCount(); i++) {
								choicePreferenceLayout.getChildAt(i).setSelected(false);
							}
							v.setSelected(true);
						}
					}
				});
				if (value == currentValue) {
					cueControl.setSelected(true);
				}
			}
		}

	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		return super.onCreateView(parent);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Before the first bind there is no layout to rebuild.
		if (mView != null) {
			bindButtons();
		}
	}
}
