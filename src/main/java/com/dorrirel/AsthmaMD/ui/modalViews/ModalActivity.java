/*
 * Hosts modal screens in one fragment container, starting with the screen named by the
 * MODAL_VIEW_KEY int extra, and performs the online login that its fragments call through
 * ILoginableAndRegisterable. Fragments use its public methods: showFragment and
 * showFragmentWithBackStack swap the screen, the picker methods open pickers in a separate
 * fullscreen container, and the progress-gate pair covers a running sync. Leaving through Back
 * sets RESULT_OPEN, leaving through hideModalViewFromFragment sets RESULT_CLOSE, and hiding the
 * progress gate finishes the activity as well. isActivityDestroyed, set in onDestroy, stops late
 * login and sync callbacks from touching the gate once the activity is gone.
 */
package com.dorrirel.AsthmaMD.ui.modalViews;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.apptentive.android.sdk.Apptentive;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.interfaces.ILoginableAndRegisterable;
import com.dorrirel.AsthmaMD.model.APIException;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.model.OperationCallback;
import com.dorrirel.AsthmaMD.model.SyncOperation;
import com.dorrirel.AsthmaMD.ui.AsthmaMDActivity;
import com.dorrirel.AsthmaMD.ui.pickers.EthnicityPickerFragment;
import com.dorrirel.AsthmaMD.ui.pickers.FEVPickerFragment;
import com.dorrirel.AsthmaMD.ui.pickers.HeightPickerFragment;
import com.dorrirel.AsthmaMD.ui.pickers.PeakFlowPickerFragment;
import com.dorrirel.AsthmaMD.ui.pickers.PickerHelper;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;

public class ModalActivity extends AsthmaMDActivity implements ILoginableAndRegisterable
{
    /**
     * Intent extra key for the int that chooses the first screen; displayFragmentForKey handles
     * only FIRST_START_VIEW.
     */
    public static final String MODAL_VIEW_KEY = "Modal view name";

    public static final int SHOW_MODAL_REQUEST_CODE = 10;

    /**
     * RESULT_CLOSE is set when a fragment closes the modal, and RESULT_OPEN when the user leaves
     * with Back.
     */
    public static final int RESULT_CLOSE = 1;
    public static final int RESULT_OPEN = 2;

    private View rootView;
    /**
     * The one gate on screen, or null. While it is non-null, a second gate cannot be added.
     */
    private ProgressGateFragment progressGate;
    /**
     * Set in onDestroy and checked by the asynchronous login and sync callbacks, which may
     * complete afterwards.
     */
    private boolean isActivityDestroyed;

    public static final int FIRST_START_VIEW = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("ModalActivity", "onCreate");
        // The layout must exist first, because processIntent commits a fragment into its
        // container.
        setupView();
        processIntent();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("ModalActivity", "onRestoreInstanceState");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Log.d("ModalActivity", "onSaveInstanceState");
    }

    private void setupView()
    {
        this.setContentView(R.layout.modal_activity_layout);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // The content root, which hideModalViewFromFragment animates as a whole.
        rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        setupLoadingLayout();
        setupInterceptTouchLayout(R.id.modalInterceptTouchView);
    }

    private void processIntent()
    {
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null)
        {
            // getInt returns 0 when the key is missing, which matches no case, so no screen is
            // shown.
            int modalViewKey = intent.getExtras().getInt(MODAL_VIEW_KEY);
            this.displayFragmentForKey(modalViewKey);
        }
    }

    private void displayFragmentForKey(int key)
    {
        switch (key)
        {
            case FIRST_START_VIEW:
            {
                FirstStartFragment firstStartFragment = new FirstStartFragment();
                this.showSlideInFromTopFragment(firstStartFragment);
                break;
            }


        }
    }

    private void showSlideInFromTopFragment(Fragment fragment)
    {
        // Slides in with no exit animation, for the first screen, when nothing is there yet to
        // leave.
        this.showFragment(fragment, R.anim.frag_slide_in_from_top, 0, 0, 0, false);
    }

    /**
     * Replaces the current screen without a back-stack entry, so Back does not return to the
     * replaced screen.
     */
    public void showFragment(Fragment fragment)
    {
        this.showFragment(fragment, R.anim.frag_slide_in_from_top, R.anim.frag_slide_out_to_top, 0, 0, false);
    }

    /**
     * Records the swap on the back stack, so Back pops to the previous screen with the pop
     * animations.
     */
    public void showFragmentWithBackStack(Fragment fragment)
    {
        this.showFragment(fragment, R.anim.frag_slide_in_from_top, R.anim.frag_slide_out_to_top, R.anim.frag_slide_in_from_top, R.anim.frag_slide_out_to_top, true);
    }

    private void showFragment(Fragment fragment, int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim, boolean isAddToBackStack)
    {
        FragmentTransaction fragmentTransaction = this.beginFragmentTransaction();
        fragmentTransaction.setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim);
        // replace removes the fragments already in the container before adding this one under
        // MODAL_FRAGMENT_TAG.
        fragmentTransaction.replace(R.id.modalFragmentContainer, fragment, MODAL_FRAGMENT_TAG);
        if (isAddToBackStack)
        {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commit();
    }

    @SuppressLint("CommitTransaction")
    private FragmentTransaction beginFragmentTransaction()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        return fragmentManager.beginTransaction();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Log.d("ModalActivity", "onNewIntent");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d("ModalActivity", "onStart");
        // Paired with Apptentive.onStop in onStop.
        Apptentive.onStart(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d("ModalActivity", "onResume");
    }

    @Override
    public void onBackPressed()
    {
        // The result is set before super, which finishes the activity when the back stack is
        // empty. When the back stack has an entry, Back only pops it.
        setResult(RESULT_OPEN);
        super.onBackPressed();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d("ModalActivity", "onStop");
        Apptentive.onStop(this);
    }

    @Override
    protected void onDestroy()
    {
        // Marks the activity as gone, so pending login and sync callbacks skip the progress gate.
        isActivityDestroyed = true;
        super.onDestroy();
    }


    public void hideModalViewFromFragment(final Fragment fragment)
    {
        // Touches are blocked while the whole content slides out, so nothing can be pressed during
        // the animation.
        setTouchesEnabled(false);
        Animation slideOutAnim = AnimationUtils.loadAnimation(this, R.anim.frag_slide_out_to_top);
        slideOutAnim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // When the slide-out ends: remove the fragment, report RESULT_CLOSE and finish.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();
                setResult(RESULT_CLOSE);
                finish();
                // Called right after finish so the fade replaces the default closing transition.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        rootView.startAnimation(slideOutAnim);

    }

    public void showHeightPicker(HeightPickerFragment.HeightSelectionFormat selectionFormat, int currentHeight,
                                 HeightPickerFragment.HeightPickerDelegate delegate)
    {
        FragmentManager f = getSupportFragmentManager();
        // Pickers go into the fullscreen container, separate from the container that holds the
        // modal screens.
        PickerHelper.showHeightPicker(f, R.id.modalFragmentFullscreenContainer, selectionFormat, currentHeight, delegate, true);
    }

    public void showPFPicker(int pfValue, PeakFlowPickerFragment.PFPickerDelegate delegate)
    {
        PickerHelper.showPFPicker(getSupportFragmentManager(), R.id.modalFragmentFullscreenContainer, pfValue, delegate, true);
    }

    public void showFEVPicker(float fevValue, FEVPickerFragment.FEVPickerDelegate delegate)
    {
        PickerHelper.showFEVPicker(getSupportFragmentManager(), R.id.modalFragmentFullscreenContainer, fevValue, delegate, true);
    }

    public void showEthnicityPicker(MDUser.UserEthnicity currentEthnicity, EthnicityPickerFragment.EthnicityPickerDelegate delegate)
    {
        PickerHelper.showEtnicityPicker(getSupportFragmentManager(), R.id.modalFragmentFullscreenContainer, currentEthnicity, delegate, true);
    }

    @Override
    public void showProgressGate(ProgressGateDelegate delegate)
    {
        // Only one gate at a time: while a gate is shown, later calls are ignored together with
        // their delegates.
        if (progressGate == null)
        {
            progressGate = ProgressGateFragment.getInstance(delegate);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(0, 0);
            // Added rather than replaced, with no animation, so the gate covers the current screen
            // in the same container.
            fragmentTransaction.add(R.id.modalFragmentContainer, progressGate, PROGRESS_GATE_FRAGMENT_TAG);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void hideProgressGate()
    {
        // With no gate shown, nothing happens. Hiding the gate also finishes the activity.
        if (progressGate == null)
        {
            return;
        }
        // Touches stay off while the gate slides down, and the activity finishes when the slide
        // ends.
        setTouchesEnabled(false);
        Animation slideOutAnim = AnimationUtils.loadAnimation(this, R.anim.frag_slide_out_to_bottom);
        slideOutAnim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                FragmentTransaction ft = beginFragmentTransaction();
                ft.remove(progressGate);
                ft.commit();
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                // Cleared after removal, so a later showProgressGate can add a new gate.
                progressGate = null;
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        // The gate fragment plays the slide, and the listener above runs when it ends.
        progressGate.startRemoveAnimation(slideOutAnim);
    }

    @Override
    public void loginWithUser(@NonNull final MDUser user, final MDModel.SaveAccountInterval interval)
    {
        final MDModel model = MDModel.getInstance(AppClass.applicationContext);
        // Online login. Its callback either shows an error dialog or starts a full sync.
        model.loginWithUser(user, new OperationCallback()
        {
            @Override
            public void operationCompleted(boolean isCancelled, APIException exception)
            {
                if (exception != null)
                {
                    // A failed login shows the exception message as a localized key. No gate is
                    // shown and the activity stays open.
                    DialogUtils.createOkAlertDialog(ModalActivity.this, Lang
                            .localizedStringForKey(exception.getMessage())).show();
                }
                else
                {
                    // Started before the gate is shown, so the gate's skip handler can cancel this
                    // operation.
                    final SyncOperation sync = MDModel.getInstance(AppClass.applicationContext).syncFull(new OperationCallback()
                    {
                        @Override
                        public void operationCompleted(boolean isCancelled, APIException exception)
                        {
                            // Skipped once the activity is destroyed; otherwise hiding the gate
                            // also finishes the activity.
                            if (!isActivityDestroyed)
                            {
                                ModalActivity.this.hideProgressGate();
                            }
                            // The account is saved only when the sync was not cancelled, so after
                            // a skip it is not saved for the chosen interval.
                            if (!isCancelled)
                            {
                                model.saveAccountForInterval(user, interval);
                            }
                        }
                    });
                    // On a destroyed activity no gate is shown, though the sync already started
                    // still runs to its callback.
                    if (!isActivityDestroyed)
                    {
                        ModalActivity.this.showProgressGate(new ProgressGateDelegate()
                        {
                            @Override
                            public void skipPressed()
                            {
                                sync.cancel(true);
                            }
                        });
                    }
                }
            }
        });
    }
}
