/*
 * Offers a single text field for typing a trigger name. Create passes the raw text to the
 * delegate's addNewTrigger and then closes; Cancel only closes. Closing hides the keyboard and
 * leaves the removal of this fragment to the delegate's closeFragment. Focus is requested in
 * onResume, and gaining focus forces the soft keyboard open.
 */
package com.dorrirel.AsthmaMD.ui.modalViews;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class AddTriggerFragment extends ModalFragment implements TextView.OnEditorActionListener, View.OnFocusChangeListener, View.OnClickListener {
    private View rootView;
    private Button createTriggerBtn, cancelBtn;
    private EditText triggerEditText;
    private AddTriggerDelegate delegate;
    private ArrayList<String> triggersValue;
    private int backStackCount;
    private FragmentManager.OnBackStackChangedListener backListener;
    private boolean fromModal;

    /**
     * The delegate is called without a null check in onClick and closeFragment, so a non-null one
     * must be passed.
     */
    public AddTriggerFragment(ArrayList<String> triggers, AddTriggerDelegate delegate, boolean fromModalView) {
        this.delegate = delegate;
        triggersValue = triggers;
        fromModal = fromModalView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.modal_add_trigger, container, false);

        ViewGroup.LayoutParams viewParams = rootView.getLayoutParams();
        ViewGroup.LayoutParams newParams = new ViewGroup.LayoutParams(this.calculateFragmentWidth(), viewParams.height);
        rootView.setLayoutParams(newParams);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        triggerEditText = (EditText) getActivity().findViewById(R.id.trigger_text);
        triggerEditText.setHint(Lang.localizedStringForKey("Trigger"));
        triggerEditText.setOnFocusChangeListener(this);
        triggerEditText.setOnEditorActionListener(this);
        // The field always starts green; nothing here checks its content.
        triggerEditText.setBackgroundResource(R.drawable.edit_text_bg_green);

        // Restore the left padding once the new background has been applied
        triggerEditText.post(new Runnable() {
            @Override
            public void run() {
                // Three density-independent pixels, cast down to whole pixels: density 2.0 gives 6
                // px, and 1.5 gives 4 px.
                int padding = (int)(3 * getResources().getDisplayMetrics().density);
                triggerEditText.setPadding(padding, triggerEditText.getPaddingTop(),triggerEditText.getPaddingRight(), triggerEditText.getPaddingBottom());
            }
        });

        createTriggerBtn = (Button) getActivity().findViewById(R.id.create_trigger_btn);
        createTriggerBtn.setOnClickListener(this);
        createTriggerBtn.setText(Lang.localizedStringForKey("Create Trigger"));

        //Cancel Button
        cancelBtn = (Button) getActivity().findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(this);
        cancelBtn.setText(Lang.localizedStringForKey("Cancel"));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_btn:
                closeFragment();
                return;

            case R.id.create_trigger_btn:
                // The text goes to the delegate as typed, so an empty trigger is passed on as
                // well.
                String triggerText = triggerEditText.getText().toString();
                delegate.addNewTrigger(triggerText);
                closeFragment();
                return;

            default:
                return;
        }
    }

    private void closeFragment() {
        InputMethodManager imm = (InputMethodManager)AppClass.applicationContext.getSystemService(AppClass.applicationContext.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(triggerEditText.getWindowToken(), 0);
        // The delegate owns the fragment's removal, whether it is shown from a modal view or
        // elsewhere.
        delegate.closeFragment(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Making the field focusable before requesting focus lets the request succeed each time
        // the fragment resumes. The focus gain then runs onFocusChange, which opens the keyboard.
        triggerEditText.setFocusableInTouchMode(true);
        triggerEditText.setFocusable(true);
        triggerEditText.requestFocus();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

        if (hasFocus) {
            InputMethodManager imm = (InputMethodManager)
                    AppClass.applicationContext.getSystemService(AppClass.applicationContext.INPUT_METHOD_SERVICE);
            // SHOW_FORCED opens the keyboard even when the system would not show it for this focus
            // change on its own.
            imm.showSoftInput(triggerEditText,InputMethodManager.SHOW_FORCED);
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Returning false leaves every editor action to the field's default handling.
        return false;
    }

    public interface AddTriggerDelegate {
        public void addNewTrigger(String t);

        public void closeFragment(Fragment f);
    }

}
