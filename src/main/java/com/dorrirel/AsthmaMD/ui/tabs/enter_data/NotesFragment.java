/*
 * Lets the user edit free-text notes for a record. Every text change is copied into noteValue and
 * sent to recordEditor straight away. The starting text comes from the arguments, or from saved
 * state after re-creation, and is kept as oldValue so that cancelling can write it back. Resuming
 * focuses the field, and gaining focus forces the soft keyboard open.
 */
package com.dorrirel.AsthmaMD.ui.tabs.enter_data;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.utils.Lang;

public class NotesFragment extends EnterDataPickerFragment implements
    TextView.OnEditorActionListener, View.OnClickListener, View.OnFocusChangeListener {

    private static final String OLD_NOTES = "OLD_NOTES";
    private static final String CURRENT_NOTES = "CURRENT_NOTES";

	private EditText noteText;
	private Button cancelBtn;

	private String noteValue;
	private String oldValue;

	public static NotesFragment getInstance(String currentNotes) {
		NotesFragment notesPickerFragment = new NotesFragment();

		Bundle args = new Bundle();
		args.putString(NotesFragment.CURRENT_NOTES, currentNotes);
		notesPickerFragment.setArguments(args);

		return notesPickerFragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(OLD_NOTES, oldValue);
		outState.putString(CURRENT_NOTES, noteValue);
		super.onSaveInstanceState(outState);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.notes,
				                 container, false);

		// Must run before setupNoteTextView, which shows oldValue.
		getData(savedInstanceState);
	    setupNoteTextView(rootView);
	    noteText.setHint(Lang.localizedStringForKey("Notes"));
		noteText.setOnFocusChangeListener(this);
		noteText.setOnEditorActionListener(this);

		return rootView;
	}

	private void setupNoteTextView(View rootView) {
		noteText = (EditText)rootView.findViewById(R.id.notesText);
		noteText.addTextChangedListener(new TextWatcher() {

			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override public void afterTextChanged(Editable s) {
				noteValue = noteText.getText().toString();
				recordEditor.setNotes(noteValue);
			}
		});
		// The watcher is already attached at this point, so this setText fires afterTextChanged.
		// That puts the shown text into noteValue and recordEditor.
		noteText.setText(oldValue);
	}

	private void getData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			noteValue = savedInstanceState.getString(CURRENT_NOTES);
			oldValue = savedInstanceState.getString(OLD_NOTES);
		} else {
			noteValue = getArguments().getString(CURRENT_NOTES);
			oldValue = noteValue;
		}
	}

	@Override public void onFocusChange(View v, boolean hasFocus) {
		   if (hasFocus) {
			   InputMethodManager imm = (InputMethodManager) AppClass.applicationContext
					   .getSystemService(Context.INPUT_METHOD_SERVICE);
		       // SHOW_FORCED keeps the keyboard open until it is explicitly hidden.
		       imm.showSoftInput(noteText, InputMethodManager.SHOW_FORCED);
		   }
	}

	@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning false leaves the editor action to the default handling.
		return false;
	}

	@Override public void onStart() {
		super.onStart();
		FlurryAgent.logEvent("NOTES_SCREEN");
	}

	@Override public void onResume() {
		super.onResume();

		// Requesting focus here triggers onFocusChange, which opens the keyboard whenever the
		// screen resumes.
		noteText.setFocusableInTouchMode(true);
		noteText.setFocusable(true);
		noteText.requestFocus();
	}

	@Override protected void onCancelled() {
		// Writes back the original text, since each keystroke has already overwritten it in the
		// record editor.
		recordEditor.setNotes(oldValue);
		super.onCancelled();
	}

	@Override protected void setupNavigationBar() {
		super.setupNavigationBar();
		getNavigationBarController().setToolbarTitle(Lang.localizedStringForKey("Notes"));
	}
}
