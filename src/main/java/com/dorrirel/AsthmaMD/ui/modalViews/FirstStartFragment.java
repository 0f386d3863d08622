/*
 * First screen of the modal flow: on each start it logs an analytics event, sets the localized
 * welcome texts and wires three buttons. The buttons share one click handler, which pushes a
 * login, create-user or reset-password fragment through the hosting ModalActivity.
 */
package com.dorrirel.AsthmaMD.ui.modalViews;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.utils.Lang;

public class FirstStartFragment extends ModalFragment implements View.OnClickListener {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout is passed to ModalFragment here, before onCreateView runs; onCreateView only
        // delegates to the base class.
        setLayoutId(R.layout.modal_first_start);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Logged on every start, so returning to this screen logs the event again.
        FlurryAgent.logEvent("FIRST_START_SCREEN");
        setupWelcomeTextViews();
        
        setupAccountExistButton();
        setupNewUserButton();
        setupResetButton();
    }
    
    private void setupWelcomeTextViews() {
        // getView() is null until the view exists; each setup method then skips its work instead
        // of failing.
        if (getView() != null) {
        	
        	TextView welcomeTextView = (TextView) getView().findViewById(R.id.first_start_welcome);
        	welcomeTextView.setText(Lang.localizedStringForKey("Welcome to AsthmaMD 3.0"));
        	
        	TextView persTextView = (TextView) getView().findViewById(R.id.first_start_personalize);
        	persTextView.setText(Lang.localizedStringForKey("First we need to personalize the app"));
        }
    }
    
    private void setupAccountExistButton() {
        if (getView() != null) {
        	Button existingButton = (Button) getView().findViewById(R.id.first_start_existing_btn);
            existingButton.setText(Lang.localizedStringForKey("Existing AsthmaMD users"));
            existingButton.setOnClickListener(this);
		}
    }
    
    private void setupNewUserButton() {
    	if (getView() != null) {
	        Button newUserButton = (Button) getView().findViewById(R.id.first_start_new_user_btn);
	        newUserButton.setText(Lang.localizedStringForKey("New AsthmaMD users"));
	        newUserButton.setOnClickListener(this);
    	}
    }
    
    private void setupResetButton() {
    	if (getView() != null) {
	        Button resetButton = (Button) getView().findViewById(R.id.first_start_reset_btn);
	        resetButton.setText(Lang.localizedStringForKey("Reset Password"));
	        resetButton.setOnClickListener(this);
    	}
    }
    
    @Override
    public void onClick(View view) {
    	// Dispatch is by layout resource ID, so a click from any other view does nothing.
    	int id = view.getId();
    	if (id == R.id.first_start_existing_btn) {
            existingAccountButtonClicked();
    	} else if (id == R.id.first_start_new_user_btn) {
            createNewUserButtonClicked();
    	} else if (id == R.id.first_start_reset_btn) {
        	resetButtonClicked();
    	}
    }
    
    private void existingAccountButtonClicked() {
    	startFragment(new LoginFragment());
    }
    
    private void createNewUserButtonClicked() {
        startFragment(new CreateUserFragment());
    }
    
    private void resetButtonClicked() {
        startFragment(new ResetPasswordFragment());
    }
    
    /**
     * A fresh fragment is handed to the host's showFragmentWithBackStack; with no activity, or one
     * that is not a ModalActivity, the click is ignored.
     */
    private void startFragment(Fragment fragment) {
    	if (getActivity() != null && getActivity() instanceof ModalActivity) {
    		ModalActivity activity = (ModalActivity) getActivity();
    		activity.showFragmentWithBackStack(fragment);
    	}
    }
}
