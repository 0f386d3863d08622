/*
 * Runs the first-launch screen where a user signs in, signs up or asks for a password reset.
 * onCreate picks the layout, and onStart wires every view on each start; the title, form and
 * footer animations play only until the first onPause sets isAnimateWasShowed. Sign in checks the
 * email, then the password, then connectivity, and hands the credentials to the hosting
 * ModalActivity. Sign up checks the same fields, saves the account through MDModel, keeps the user
 * in creatingUser and runs a country-check operation whose result, delivered to
 * onOperationFinished, opens the second sign-up phase. Tapping the email field opens the Google
 * account picker once, and onActivityResult copies the chosen account name into the field.
 */
package com.dorrirel.AsthmaMD.ui.modalViews.fragments;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.AccountPicker;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.model.SaveAccountInterval;
import com.dorrirel.AsthmaMD.model.UserAccountData;
import com.dorrirel.AsthmaMD.ui.AsthmaMDActivity;
import com.dorrirel.AsthmaMD.ui.modalViews.ModalActivity;
import com.dorrirel.AsthmaMD.utils.Lang;
import com.dorrirel.AsthmaMD.utils.Utils;
import com.dorrirel.AsthmaMD.utils.Validator;

import java.util.Calendar;

/**
 * Fragment that appears when first time user start application.
 */
public class FirstStartFragment extends ModalFragment implements View.OnClickListener, TextView.OnEditorActionListener,
        View.OnFocusChangeListener
{

    /**
     * Request code passed to startActivityForResult for the account picker and matched in
     * onActivityResult; results with any other code are ignored.
     */
    private static final int REQUEST_CODE_EMAIL = 1;
    private EditText passwordEditText;

    /**
     * Holds the user built in registerButtonPressed from the start of the country-check operation
     * until onOperationFinished passes it to the next fragment.
     */
    private MDUser creatingUser;

    private EditText emailEditText;
    /**
     * True while the password field shows plain text; the touch handler on the trailing icon flips
     * it.
     */
    private boolean isPasswordShown;
    
    
    /**
     * Set before the account picker launches, so later taps on the email field do not open it
     * again; nothing in this class resets it.
     */
    private boolean  showedPicker;
    
    /**
     * Becomes true in onPause; onStart reruns setup after a return, and this flag keeps the entry
     * animations from replaying.
     */
    private boolean isAnimateWasShowed = false;

    /**
     * This is called before on create view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout id has to be set here, before onCreateView, which only delegates to the
        // superclass.
        setLayoutId(R.layout.modal_first_start);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Sets up the views of the first start screen.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Logged on every onStart, so returning to this screen logs the event again.
        FlurryAgent.logEvent("FIRST_START_SCREEN");

        // Setup needs the inflated hierarchy; without a view nothing is wired or animated.
        if (getView() != null) {
            setupPrivacyPolicyLink(this.getView());
            setupAsthmaMDTitle(this.getView());
            setupWelcomeTextViews(this.getView());
            setupAccountExistButton(this.getView());
            setupNewUserButton(this.getView());
            setupResetButton(this.getView());
            setupViewFlipper(this.getView());
            setupEmailEditText(this.getView());
            setupPasswordEditText(this.getView());
            setupAsthmaMDLink(this.getView());
            setupTitle(this.getView());
            setupLoginFormAnimation(this.getView());
        }
    }

    private void setupPrivacyPolicyLink(View view) {
        TextView privacyLink = (TextView) view.findViewById(R.id.privacy_link);
        privacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://www.app-site.example/privacy_policy/"));
                startActivity(browserIntent);
            }
        });
    }

    private void setupAsthmaMDTitle(View view) {
        TextView asthmaMDTitle = (TextView) view.findViewById(R.id.AsthmaMDTitle);
        TextView asthmaMDmoto = (TextView) view.findViewById(R.id.AsthmaMDMoto);

        // The font is loaded from the app's assets folder on each onStart and applied to both
        // title and motto.
        Typeface type = Typeface.createFromAsset(getActivity().getAssets(), "Cardo/Cardo104s.ttf");
        asthmaMDTitle.setTypeface(type);
        asthmaMDmoto.setTypeface(type);
    }

    private void setupLoginFormAnimation(View view) {

        // Animation runs only before the first pause; on later starts the form simply appears.
        if (!isAnimateWasShowed) {
            ViewGroup loginForm = (ViewGroup) view.findViewById(R.id.loginFormLayout);
            Animation showLoginForm = AnimationUtils.loadAnimation(getActivity(), R.anim.login_form);
            loginForm.startAnimation(showLoginForm);
        }
    }

    private void setupTitle(View view) {

        if (!isAnimateWasShowed) {
            ViewGroup titleLayout = (ViewGroup) view.findViewById(R.id.AsthmaMDTitleLayout);
            Animation showTitle = AnimationUtils.loadAnimation(getActivity(), R.anim.title_animation);
            titleLayout.startAnimation(showTitle);
            View motoView = view.findViewById(R.id.AsthmaMDMotoLayout);

            Animation showMoto = AnimationUtils.loadAnimation(getActivity(), R.anim.title_moto);
            motoView.startAnimation(showMoto);
        }
    }

    private void setupEmailEditText(@NonNull
    View rootView) {
        emailEditText = (EditText) rootView.findViewById(R.id.create_user_email);
        emailEditText.setOnEditorActionListener(this);
        emailEditText.setHint(Lang.localizedStringForKey("Email"));
        emailEditText.setOnFocusChangeListener(this);

        emailEditText.setOnClickListener(this);

    }

    private void setupAsthmaMDLink(View view) {

        TextView siteTV = (TextView) view.findViewById(R.id.AsthmaMDLink);
        SpannableString content = new SpannableString("© Example Health Inc. " + Calendar.getInstance().get(Calendar.YEAR));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

        // The year comes from the device clock at the time onStart runs.
        siteTV.setText("© Example Health Inc. " + Calendar.getInstance().get(Calendar.YEAR));

        View clickView = view.findViewById(R.id.AsthmaMDLink);
        // Clicks reach onClick, whose AsthmaMDLink branch opens the site.
        clickView.setOnClickListener(this);

        if (!isAnimateWasShowed) {
            Animation fromBottom = AnimationUtils.loadAnimation(getActivity(), R.anim.site_animation);
            siteTV.startAnimation(fromBottom);
        }

        // Turns off underlining on the text's paint, so the footer draws without an underline.
        stripUnderlines(siteTV);

    }

    private void stripUnderlines(TextView textView) {
        textView.getPaint().setUnderlineText(false);
    }

    private void setupPasswordEditText(@NonNull
    View rootView) {
        passwordEditText = (EditText) rootView.findViewById(R.id.create_user_password);
        passwordEditText.setOnEditorActionListener(this);
        passwordEditText.setHint(Lang.localizedStringForKey("Password"));
        passwordEditText.setOnFocusChangeListener(this);
        passwordEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a finger release counts. getCompoundDrawables index 2 is the right-hand
                // drawable, and a release within its width of the right edge is treated as a tap
                // on the icon; for example, a field 400 px wide with a 48 px icon reacts to x >=
                // 352.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Touch released on the eye icon toggles password visibility
                    if (event.getX() >= (passwordEditText.getWidth() - passwordEditText
                            .getCompoundDrawables()[2].getBounds().width())) {

                        if (isPasswordShown) {
                            isPasswordShown = false;
                            passwordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.eye_icon, 0);
                            // Goes back to the masked password input type and the closed-eye icon.
                            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                        }
                        else {
                            isPasswordShown = true;
                            passwordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.eye_visible_icon,
                                    0);

                            passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                                    | InputType.TYPE_CLASS_TEXT);
                        }

                        // Puts the caret at the end of the text after the input type has changed.
                        passwordEditText.setSelection(passwordEditText.getText().length());
                    }
                }
                // Returning false leaves the touch unconsumed, so the field still takes focus and
                // places the cursor as usual.
                return false;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled picker or any other request leaves the email field unchanged.
        if (requestCode == REQUEST_CODE_EMAIL && resultCode == Activity.RESULT_OK) {
            // KEY_ACCOUNT_NAME carries the chosen account's name, which is the address for Google
            // accounts.
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            emailEditText.setText(accountName);
        }

    }

    private void setupViewFlipper(@NonNull
    View rootView) {

    }

    private void setupWelcomeTextViews(@NonNull
    View rootView) {
        TextView welcomeTextView = (TextView) rootView.findViewById(R.id.first_start_welcome);
        welcomeTextView.setText(Lang.localizedStringForKey("Welcome to AsthmaMD 3.0"));

        TextView persTextView = (TextView) rootView.findViewById(R.id.first_start_personalize);
        persTextView.setText(Lang.localizedStringForKey("First we need to personalize the app"));

    }

    private void setupAccountExistButton(@NonNull
    View rootView) {
        Button existingButton = (Button) rootView.findViewById(R.id.first_start_existing_btn);

        existingButton.setText(Lang.localizedStringForKey("Sign In"));
        existingButton.setOnClickListener(this);
    }

    private void setupNewUserButton(@NonNull
    View rootView) {
        Button newUserButton = (Button) rootView.findViewById(R.id.first_start_new_user_btn);
        newUserButton.setText(Lang.localizedStringForKey("Sign Up"));

        newUserButton.setOnClickListener(this);
    }

    private void setupResetButton(@NonNull
    View rootView) {
        TextView resetButton = (TextView) rootView.findViewById(R.id.first_start_reset_btn);
        // The underline span makes the reset text look like a link while it acts as a button
        // through onClick.
        SpannableString content = new SpannableString(Lang.localizedStringForKey("Reset Password"));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        resetButton.setText(content);
        resetButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every button, the footer link and the email field share this listener and are told apart
        // by view id.
        int viewId = v.getId();
        if (viewId == R.id.first_start_existing_btn) {
            loginButtonClicked();
        }
        else if (viewId == R.id.first_start_new_user_btn) {
            registerButtonPressed();
        }
        else if (viewId == R.id.first_start_reset_btn) {
            showResetPasswordLayout();
        }
        else if (viewId == R.id.AsthmaMDLink) {
            goToAsthmaMDSite();
        } else if  (viewId == emailEditText.getId()) {
            // The picker is offered only to Google accounts and only once per fragment instance.
            if (!showedPicker){
                
                try {
                    // The flag is raised before launching, so if no activity handles the intent
                    // the exception is logged and the picker is not tried again.
                    showedPicker = true;
                    Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                            new String[] {
                                GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE
                            }, false, null, null, null, null);
                    startActivityForResult(intent, REQUEST_CODE_EMAIL);
                }
                catch (ActivityNotFoundException e) {
                    Crashlytics.logException(e);
                }
            }
        }
    }

    private void showResetPasswordLayout()
    {
        ModalActivity activity = (ModalActivity) getActivity();
        // The current email text, even if empty or invalid, is passed on to the reset screen.
        ResetPasswordFragment fragment = ResetPasswordFragment.newInstance(emailEditText.getText().toString());
        activity.showFragmentAnimated(fragment);
        
    }

    private void goToAsthmaMDSite() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://app-site.example"));
        startActivity(intent);
    }

    private void loginButtonClicked() {

        AsthmaMDActivity activity = (AsthmaMDActivity) getActivity();
        
        // Checks stop at the first failure, in this order: email format, password, then network;
        // each failure shows one OK dialog.
        if (!Validator.checkEmail(emailEditText.getEditableText().toString())){
            
            activity.showOkDialog(Lang.localizedStringForKey("Need to fill email"));
        } else if (!Validator.checkPassword(passwordEditText.getEditableText().toString())){

            activity.showOkDialog(Lang.localizedStringForKey("Need to fill password"));
        } else {

            if (!Utils.isNetworkConnected(AppClass.applicationContext)){

                activity.showOkDialog(Lang.localizedStringForKey("The Internet connection appears to be offline."));
                
            } else {
                // The keyboard is hidden only when every check has passed.
                activity.hideSoftKeyboard();
                
                String email = emailEditText.getText().toString();
                String password = passwordEditText.getText().toString();
                
                FlurryAgent.logEvent("USER_INPUT_CORRECT_DATA_AND_PRESS_LOGIN_BUTTON");

                // The same activity is cast to both AsthmaMDActivity and ModalActivity, so the
                // host must be both types.
                ModalActivity modalActivity = (ModalActivity) activity;
                // Login is requested with the typed credentials and the one-year save interval.
                modalActivity.tryToLogin(new UserAccountData(email, password), SaveAccountInterval.SAVE_FOR_YEAR);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // Any later onStart skips the entry animations.
        isAnimateWasShowed = true;
    }

    private void registerButtonPressed() {
        ModalActivity activity = (ModalActivity) getActivity();
        // The keyboard is hidden before validation here, unlike in loginButtonClicked.
        activity.hideSoftKeyboard();

        if (!Validator.checkEmail(emailEditText.getEditableText().toString())) {
            activity.showOkDialog(Lang.localizedStringForKey("Need to fill email"));
        }
        else if (!Validator.checkPassword(passwordEditText.getEditableText().toString())) {
            activity.showOkDialog(Lang.localizedStringForKey("Need to fill password"));
        }
        else {
            MDUser user = new MDUser();
            user.email = emailEditText.getText().toString();
            user.password = passwordEditText.getText().toString();
            SaveAccountInterval interval = SaveAccountInterval.SAVE_FOR_YEAR;

            MDModel model = MDModel.getInstance(AppClass.applicationContext);
            // The account is saved for a year before the country check starts, so it is already
            // stored when the loading screen appears.
            model.saveAccountForInterval(user.getUserAccountData(), interval);

            startOpenCreateUserFragment(user);
        }
    }

    private void startOpenCreateUserFragment(MDUser user) {
        // Stored so that onOperationFinished, which takes this operation's result type, can pass
        // the user on.
        creatingUser = user;
        ((ModalActivity) getActivity()).showLoadingScreen();
        // The loading screen stays up until onOperationFinished hides it.
        runOperation(new CheckPSPCountryOperation());
    }

    /**
     * call back from operation.
     * 
     * @param result the result
     */
    public void onOperationFinished(CheckPSPCountryOperation.CheckPSPCountryOperationResult result) {
        ((ModalActivity) getActivity()).hideLoadingScreen();
        // A null operation output counts as false, so the phase-two fragment then uses its default
        // field order.
        boolean shoulShowPSPBeforeAllOtherFields = false;
        if (result.getOutput() != null) {
            shoulShowPSPBeforeAllOtherFields = result.getOutput().booleanValue();

            
        }

        // The second phase gets the user saved in startOpenCreateUserFragment together with the
        // country-check flag.
        CreateUserSecondPhaseFragment fragment = CreateUserSecondPhaseFragment.newInstance(creatingUser,
                shoulShowPSPBeforeAllOtherFields);

        ModalActivity activity = (ModalActivity) getActivity();
        activity.showFragmentAnimated(fragment);

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Returning false leaves editor actions unconsumed, so the keyboard's default action still
        // runs.
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

}
