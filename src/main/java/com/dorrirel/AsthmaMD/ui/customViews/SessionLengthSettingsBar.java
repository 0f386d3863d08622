/*
 * A row of three buttons for choosing how long a login session lasts, with a localized title above
 * it. Construction inflates the layout, wires each button to this view's click handler and selects
 * index 2 by default. The selected index is the only state. Clicks and setSelectedIndex both store
 * it and then call updateSegmentsButtons, which, for an index from 0 to 2, marks that one button
 * selected with white text and the others dark gray. The index is saved and restored through the
 * view's instance-state Bundle.
 */
package com.dorrirel.AsthmaMD.ui.customViews;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.utils.Lang;

public class SessionLengthSettingsBar extends FrameLayout implements View.OnClickListener {

    /**
     * Index of the third button, whose title key is "1 year".
     */
    private static final int DEFAULT_SELECTED_INDEX = 2;

    /**
     * These are keys passed to Lang.localizedStringForKey; the button shows whatever that lookup
     * returns.
     */
    private static final String FIRST_BUTTON_TITLE_KEY = "1 week";
    private static final String SECOND_BUTTON_TITLE_KEY = "1 month";
    private static final String THIRD_BUTTON_TITLE_KEY = "1 year";

    /**
     * Bundle keys for the parent's saved state and the selected index, written in
     * onSaveInstanceState and read back in onRestoreInstanceState.
     */
    private static final String INSTANCE_STATE = "instanceState";
    private static final String SELECTED_BUTTON_INDEX_KEY = "SEGMENT_BUTTON_SELECTED_INDEX";

    private static final int FIRST_BUTTON_VIEW_ID = R.id.period_first_button;
    private static final int SECOND_BUTTON_VIEW_ID = R.id.period_second_button;
    private static final int THIRD_BUTTON_VIEW_ID = R.id.period_third_button;

    private ViewGroup rootView;
    private Button firstPeriodButton;
    private Button secondPeriodButton;
    private Button thirdPeriodButton;

    /**
     * -1 means no choice yet. Valid selections are 0, 1 and 2, in button order.
     */
    private int selecteButtonIndex = -1;

    public SessionLengthSettingsBar(Context context, AttributeSet attrs) {
	super(context, attrs);
	initView();
    }

    @Override
    public Parcelable onSaveInstanceState() {
	// The superclass state is wrapped inside a Bundle, so onRestoreInstanceState must unwrap it
	// before passing it on.
	Parcelable superState = super.onSaveInstanceState();

	Bundle bundle = new Bundle();
	bundle.putParcelable(INSTANCE_STATE, superState);
	bundle.putInt(SELECTED_BUTTON_INDEX_KEY, getSelectedIndex());
	return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
	if (state instanceof Bundle) {
	    Bundle bundle = (Bundle) state;

	    // A Bundle without this key yields 0 and selects the first button. The state is then
	    // swapped for the inner parcelable, because the superclass expects its own state and not
	    // this Bundle.
	    setSelectedIndex(bundle.getInt(SELECTED_BUTTON_INDEX_KEY));

	    state = bundle.getParcelable(INSTANCE_STATE);
	}

	super.onRestoreInstanceState(state);
    }

    public int getSelectedIndex() {
	return selecteButtonIndex;
    }

    /**
     * Values outside 0 to 2 are stored and returned by getSelectedIndex, but the buttons keep the
     * highlighting they had.
     */
    public void setSelectedIndex(int selectedButtonIndex) {
	selecteButtonIndex = selectedButtonIndex;
	updateSegmentsButtons();
    }

    private void initView() {
	// In the layout editor nothing is inflated, so the button fields stay null.
	if (isInEditMode()) {
	    return;
	}

	// Inflated with attachToRoot false and added as the only child, so rootView is where all later
	// findViewById lookups run.
	rootView = (ViewGroup) LayoutInflater.from(getContext()) //
		.inflate(R.layout.session_length_settings_bar, (ViewGroup) getRootView(), false);

	addView(rootView);

	loadContent();
    }

    private void loadContent() {
	loadButtons();
	loadTitle();

	// Field initializers run before initView, so at construction the index is always -1 here and
	// the default index 2 is applied.
	if (getSelectedIndex() == -1) {
	    setSelectedIndex(DEFAULT_SELECTED_INDEX);
	}
    }

    private void loadTitle() {
	TextView title = (TextView) rootView.findViewById(R.id.title);
	title.setText(Lang.localizedStringForKey("Keep me logged-in for"));
    }

    private void loadButtons() {
	loadFirstButton();
	loadSecondButton();
	loadThirdButton();
    }

    private void loadFirstButton() {
	firstPeriodButton = prepareButton(FIRST_BUTTON_VIEW_ID, Lang.localizedStringForKey(FIRST_BUTTON_TITLE_KEY));
    }

    private void loadSecondButton() {
	secondPeriodButton = prepareButton(SECOND_BUTTON_VIEW_ID, Lang.localizedStringForKey(SECOND_BUTTON_TITLE_KEY));
    }

    private void loadThirdButton() {
	thirdPeriodButton = prepareButton(THIRD_BUTTON_VIEW_ID, Lang.localizedStringForKey(THIRD_BUTTON_TITLE_KEY));
    }

    private Button prepareButton(int buttonLayoutId, String title) {
	Button button = (Button) rootView.findViewById(buttonLayoutId);
	button.setOnClickListener(this);
	button.setText(title);
	// Each button starts with the unselected text color and is recolored once an index is set.
	setSelectedTextColor(button, false);

	return button;
    }

    @Override
    public void onClick(View source) {
	if (source == null) {
	    return;
	}

	// An id other than the three buttons leaves the index unchanged, but the buttons are still
	// refreshed.
	switch (source.getId()) {
	case FIRST_BUTTON_VIEW_ID:
	    selecteButtonIndex = 0;
	    break;
	case SECOND_BUTTON_VIEW_ID:
	    selecteButtonIndex = 1;
	    break;
	case THIRD_BUTTON_VIEW_ID:
	    selecteButtonIndex = 2;
	    break;
	}

	updateSegmentsButtons();
    }

    private void updateSegmentsButtons() {
	switch (selecteButtonIndex) {
	case 0:
	    setupSelections(true, false, false);
	    break;
	case 1:
	    setupSelections(false, true, false);
	    break;
	case 2:
	    setupSelections(false, false, true);
	    break;
	}
    }

    private void setupSelections(boolean firstButtonState, boolean secondButtonState, boolean thirdButtonState) {
	firstPeriodButton.setSelected(firstButtonState);
	secondPeriodButton.setSelected(secondButtonState);
	thirdPeriodButton.setSelected(thirdButtonState);
	setupTextColor(firstButtonState, secondButtonState, thirdButtonState);
    }

    private void setupTextColor(boolean firstButtonState, boolean secondButtonState, boolean thirdButtonState) {
	setSelectedTextColor(firstPeriodButton, firstButtonState);
	setSelectedTextColor(secondPeriodButton, secondButtonState);
	setSelectedTextColor(thirdPeriodButton, thirdButtonState);
    }

    private void setSelectedTextColor(Button button, boolean isSelected) {
	// Selected text is white; unselected text uses the dark gray color resource.
	button.setTextColor(isSelected ? Color.WHITE : getResources().getColor(R.color.dark_gray_text_color));
    }
}
