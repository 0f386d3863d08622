/*
 * Shows a full-screen overlay while data syncs. The overlay has a panel that slides in from the
 * bottom and blocks touches to the views beneath it. It also shows an arrow that fills upward in a
 * loop and a skip button. Skip notifies the optional delegate and then asks the host
 * `AsthmaMDActivity` to hide the gate. All setup runs from `onStart` against the fragment's view,
 * and `startRemoveAnimation` lets the host animate the panel out.
 */
package com.dorrirel.AsthmaMD.ui.modalViews.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.ui.AsthmaMDActivity;
import com.dorrirel.AsthmaMD.ui.modalViews.interfaces.ProgressGateDelegate;
import com.dorrirel.AsthmaMD.utils.Lang;

public class ProgressGateFragment extends ModalFragment {

    /**
     * Fraction of the cloud layout's height used for both the width and the height of the arrow.
     */
    private static final float CLOUD_SIZE_COEFFICIENT = 0.66F;

    /**
     * Static, so it is shared by every instance and replaced by each `getInstance` call.
     */
    private static ProgressGateDelegate delegate;

    private RelativeLayout progressMainView;

    private View progressIndicator;

    /**
     * Kept so the listener from an earlier start can be removed before a new one is registered,
     * avoiding stacked listeners.
     */
    private ViewTreeObserver.OnGlobalLayoutListener cloudLayoutListener;

    public static ProgressGateFragment getInstance(ProgressGateDelegate delegateObj) {
        // The delegate is stored statically rather than in the arguments bundle, and the fragment
        // itself gets no arguments.
        delegate = delegateObj;
        return new ProgressGateFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.progress_gate_layout, container, false);
        // The root fills its parent in both directions instead of using the sizing from
        // `ModalFragment`.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        v.setLayoutParams(layoutParams);
        return v;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every onStart. Each start replaces the layout listener and restarts the
        // animations.
        setupLayout();
    }

    private void setupLayout() {
        // Each setup step returns early when there is no view yet, so nothing is wired if
        // `onStart` runs before the view exists.
        setupProgressMainView();
        setupSkipButton();
        setupSyncingView();
        setupCloudLayout();
    }

    private void setupCloudLayout() {
        if (getView() != null) {
            final RelativeLayout cloudLayout = (RelativeLayout) getView().findViewById(R.id.cloudLayout);
            ViewTreeObserver viewTreeObserver = cloudLayout.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                // The listener stays registered, so every layout pass resizes the arrow to 0.66 of
                // the cloud's height. A 300 px cloud gives a 198 by 198 px arrow.
                if (cloudLayoutListener != null) {
                    viewTreeObserver.removeGlobalOnLayoutListener(cloudLayoutListener);
                }
                cloudLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressIndicator.getLayoutParams();
                        layoutParams.width = (int) (cloudLayout.getHeight() * CLOUD_SIZE_COEFFICIENT);
                        layoutParams.height = (int) (cloudLayout.getHeight() * CLOUD_SIZE_COEFFICIENT);
                        progressIndicator.setLayoutParams(layoutParams);

                    }
                };
                viewTreeObserver.addOnGlobalLayoutListener(cloudLayoutListener);
            }
            // The layout listener reads `progressIndicator` only when a layout pass runs, which
            // happens after this call has assigned it.
            setupProgressIndicator();
        }
    }

    private void setupProgressIndicator() {
        // No null check is made on `getView()` here; the only caller already checked it.
        progressIndicator = getView().findViewById(R.id.progress_gate_arrow_fill);

        // Height scales from 0 to full while the width stays fixed, pivoting on the horizontal
        // centre and the bottom edge, so the arrow fills upward over 800 ms and repeats forever.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1);
        scaleAnimation.setDuration(800);
        scaleAnimation.setRepeatCount(Animation.INFINITE);

        progressIndicator.startAnimation(scaleAnimation);

    }

    private void setupSyncingView() {
        if (getView() != null) {
            TextView syncingTextView = (TextView) getView().findViewById(R.id.progress_gate_syncing);
            syncingTextView.setText(Lang.localizedStringForKey("Syncing data to a secure cloud..."));
        }
    }

    private void setupSkipButton() {
        if (getView() != null) {
            Button skipButton = (Button) getView().findViewById(R.id.progress_gate_skip);
            skipButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View view) {
                                                  // The delegate is optional; the gate is hidden
                                                  // either way, which requires the host to be an
                                                  // `AsthmaMDActivity`.
                                                  if (delegate != null) {
                                                      delegate.skipPressed();
                                                  }
                                                  ((AsthmaMDActivity)
                                                          getActivity()).hideProgressGate();
                                              }
                                          }
            );
            skipButton.setText(Lang.localizedStringForKey("Skip for now..."));
        }

    }

    private void setupProgressMainView() {
        if (getView() != null) {
            progressMainView = (RelativeLayout) getView().findViewById(R.id.progress_gate_main_view);
            progressMainView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Consuming every touch stops taps from reaching the views underneath while
                    // the gate is shown.
                    return true;
                }
            });
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) progressMainView.getLayoutParams();
            // The panel is stretched to the full display width from `calculateFragmentWidth`.
            layoutParams.width = calculateFragmentWidth();
            progressMainView.setLayoutParams(layoutParams);

            final Animation animation = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.frag_slide_in_from_bottom);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The panel becomes visible when the slide-in starts.
                    progressMainView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            progressMainView.startAnimation(animation);

        }
    }

    /**
     * The caller supplies the exit animation; `progressMainView` is set only after `onStart` has
     * run with a view, so calling this earlier fails.
     */
    public void startRemoveAnimation(Animation animation) {
        progressMainView.startAnimation(animation);
    }
}
