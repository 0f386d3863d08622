/*
 * Screen where the user types a new custom trigger and saves it to the model's user. A list of
 * selected triggers comes in through the arguments and is written back to saved state so it
 * survives recreation. onStart wires the text field and the create button. Pressing the button
 * adds the text to the user's customTriggers and starts the save; on success the keyboard is
 * hidden and the screen goes back, otherwise the trigger is removed again. onResume focuses the
 * field, and the focus listener then forces the soft keyboard up.
 */
package com.dorrirel.AsthmaMD.ui.tabs.enter_data;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.async.interfaces.OperationCallback;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;

public class AddTriggerFragment extends EnterDataPickerFragment implements TextView.OnEditorActionListener, View.OnFocusChangeListener, View.OnClickListener {
	
	
	/**
	 * Bundle key shared by the arguments and the saved state.
	 */
	private static final String SELECTED_TRIGGERS = "SELECTED_TRIGGERS";

	private ArrayList<String> triggersValue;

    private EditText triggerEditText;

	/**
	 * Puts the list into the arguments for readData to read when the view is created.
	 */
	public static Fragment getInstance(ArrayList<String> selectedTriggers) {
		AddTriggerFragment addTriggerFragment = new AddTriggerFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SELECTED_TRIGGERS, selectedTriggers);
        addTriggerFragment.setArguments(bundle);
		return addTriggerFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.readData(savedInstanceState);
		return inflater.inflate(R.layout.modal_add_trigger, container, false);
	}

    /**
     * Saved state takes priority; the arguments are read only on a first creation.
     */
    private void readData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            triggersValue = savedInstanceState.getStringArrayList(SELECTED_TRIGGERS);
        } else {
            triggersValue = getArguments().getStringArrayList(SELECTED_TRIGGERS);
        }
    }

    /**
     * Writes the list back so readData gets it after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList(SELECTED_TRIGGERS, triggersValue);
        super.onSaveInstanceState(outState);
    }

	@Override
	public void onStart() {
		super.onStart();
		triggerEditText = ((EditText)getActivity().findViewById(R.id.trigger_text));
		triggerEditText.setHint(Lang.localizedStringForKey("Trigger"));
		triggerEditText.setOnFocusChangeListener(this);
        triggerEditText.setOnEditorActionListener(this);
        // Deferred to the view's message queue so it runs after the current pass; the left padding
        // becomes 3 dp, e.g. 6 px at density 2.0, and the other three sides keep their values.
        triggerEditText.post(new Runnable() {
            @Override
            public void run() {
                int padding = (int) (3 * getResources().getDisplayMetrics().density);
                triggerEditText.setPadding(padding, triggerEditText.getPaddingTop(), triggerEditText.getPaddingRight(), triggerEditText.getPaddingBottom());
            }
        });

        Button createTriggerBtn = ((Button)getActivity().findViewById(R.id.create_trigger_btn));
        createTriggerBtn.setOnClickListener(this);
        createTriggerBtn.setText(Lang.localizedStringForKey("Create Trigger"));

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.create_trigger_btn:
            // The text is read at tap time and passed on as is, without trimming.
            String triggerText = triggerEditText.getText().toString();
            addNewTrigger(triggerText);
			break;
		}
	}

    /**
     * Null or empty text does nothing; the same trigger text can be added more than once, since
     * the list add does no duplicate check.
     */
    private void addNewTrigger(final String trigger) {
        if ((trigger != null) && !(trigger.isEmpty())) {
            MDModel model = MDModel.getInstance(AppClass.applicationContext);
            // The user is captured so the callback removes the trigger from the same object that
            // received it.
            final MDUser user = model.user;
            user.customTriggers.add(trigger);

            ((TabHostActivity) getActivity()).startSaveUserTask(user, new OperationCallback() {
                @Override
                public void operationCompleted(boolean result, boolean cancelled, @Nullable Exception lastThrownException) {
                    // On failure or cancellation the screen stays open and the trigger is taken
                    // out of the in-memory list again.
                    if (result && !cancelled)
                        closeFragment();
                    else
                        user.customTriggers.remove(trigger);
                }
            });
        }
    }

    /**
     * Hides the keyboard first so it does not stay open over the previous screen.
     */
    private void closeFragment() {
        InputMethodManager imm = (InputMethodManager) AppClass.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(triggerEditText.getWindowToken(), 0);
        getActivity().onBackPressed();
    }

	@Override
	public void onResume() {
		super.onResume();
		// Making the field focusable and requesting focus fires onFocusChange, which shows the
		// keyboard.
		triggerEditText.setFocusableInTouchMode(true);
		triggerEditText.setFocusable(true);
		triggerEditText.requestFocus();
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			InputMethodManager imm = (InputMethodManager)AppClass.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	        // SHOW_FORCED asks for the keyboard even though focus was requested in code rather
	        // than by a tap.
	        imm.showSoftInput(triggerEditText, InputMethodManager.SHOW_FORCED);
		}
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning false leaves editor actions to default handling, so the keyboard's action key
		// does not add a trigger.
		return false;
	}

    @Override
    protected void setupNavigationBar() {
        super.setupNavigationBar();
        this.getNavigationBarController().setToolbarTitle(Lang.localizedStringForKey("Add Trigger"));
    }
}
