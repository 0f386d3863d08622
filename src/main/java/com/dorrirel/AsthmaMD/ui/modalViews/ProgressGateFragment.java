/*
 * Shows a full-screen sync overlay that blocks touches and slides a panel in from the bottom. In
 * the panel, an arrow fills upward on an endless loop and a skip button is offered. Skip notifies
 * the static delegate set by getInstance, if there is one, and then asks AsthmaMDActivity to hide
 * the gate. All the wiring happens in setupLayout on every onStart. startRemoveAnimation lets a
 * caller play an exit animation on the panel afterwards.
 */
package com.dorrirel.AsthmaMD.ui.modalViews;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import com.dorrirel.AsthmaMD.utils.Lang;

public class ProgressGateFragment extends ModalFragment {
    /**
     * Static, so the last getInstance call sets it for every instance, and it stays set until
     * overwritten.
     */
    private static ProgressGateDelegate delegate;
    private View progressIndicator;
    private RelativeLayout progressMainView;
    /**
     * Kept so that a repeated onStart removes the previous listener before adding a new one,
     * instead of stacking them.
     */
    private ViewTreeObserver.OnGlobalLayoutListener cloudLayoutListener;

    public static ProgressGateFragment getInstance(ProgressGateDelegate theDelegate) {
        ProgressGateFragment.delegate = theDelegate;
        return new ProgressGateFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.progress_gate_layout, container, false);
        // Unlike the other modals, the root fills its container, so the overlay covers everything
        // beneath it.
        LayoutParams newParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(newParams);
        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on each start, which rebuilds the listeners and restarts both animations.
        setupLayout();
    }

    private void setupLayout() {
        progressMainView = (RelativeLayout) getView().findViewById(R.id.progress_gate_main_view);
        // Consuming every touch keeps taps from reaching the views under the overlay.
        progressMainView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stop it from propagating the touch event
                return true;
            }
        });
        // The cast requires the panel's parent to be a LinearLayout. Only the width is changed,
        // and the height stays as inflated.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) progressMainView.getLayoutParams();
        lp.width = calculateFragmentWidth();
        progressMainView.setLayoutParams(lp);


        Button skip = (Button) getView().findViewById(R.id.progress_gate_skip);
        skip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no delegate set, skipping still hides the gate.
                if (delegate != null) {
                    delegate.skipPressed();
                }
                ((AsthmaMDActivity) getActivity()).hideProgressGate();
            }
        });
        skip.setText(Lang.localizedStringForKey("Skip for now..."));

        TextView syncing = (TextView) getView().findViewById(R.id.progress_gate_syncing);
        syncing.setText(Lang.localizedStringForKey("Syncing data to a secure cloud..."));

        final RelativeLayout cloudLayout = (RelativeLayout) getView().findViewById(R.id.cloudLayout);

        ViewTreeObserver viewTreeObserver = cloudLayout.getViewTreeObserver();
        // The listener reads progressIndicator, which is only assigned further down. This works
        // because onGlobalLayout runs on a later layout pass, after setupLayout has finished.
        if (viewTreeObserver.isAlive()) {
            if (cloudLayoutListener != null) {
                viewTreeObserver.removeGlobalOnLayoutListener(cloudLayoutListener);
            }
            cloudLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    RelativeLayout.LayoutParams pLayout = (RelativeLayout.LayoutParams)progressIndicator.getLayoutParams();
                    // The indicator is a square at 66% of the cloud's height. Example: a height of
                    // 300 gives (int)(300*0.66f)=198 for both sides.
                    pLayout.width = (int)(cloudLayout.getHeight() * 0.66f);
                    pLayout.height = (int)(cloudLayout.getHeight() * 0.66f);
                    progressIndicator.setLayoutParams(pLayout);
                }
            };
            viewTreeObserver.addOnGlobalLayoutListener(cloudLayoutListener);
        }

        progressIndicator = getView().findViewById(R.id.progress_gate_arrow_fill);
        // X stays at 1 while Y grows from 0 to 1, pivoting at the horizontal centre and the bottom
        // edge. The arrow therefore fills from the bottom up, every 800 ms, without end.
        ScaleAnimation sanimation = new ScaleAnimation(1.0f, 1.0f, 0.f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 1.f);
        sanimation.setDuration(800);
        sanimation.setRepeatCount(ScaleAnimation.INFINITE);
        progressIndicator.startAnimation(sanimation);


        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.frag_slide_in_from_bottom);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {
                // The panel becomes visible only as the slide-in starts.
                progressMainView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation anim) {
            }

            @Override
            public void onAnimationEnd(Animation anim) {
            }

        });
        progressMainView.startAnimation(animation);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Needs onStart to have run first, since that is where progressMainView is assigned.
     */
    public void startRemoveAnimation(Animation outAnimation) {
        progressMainView.startAnimation(outAnimation);
    }
}
