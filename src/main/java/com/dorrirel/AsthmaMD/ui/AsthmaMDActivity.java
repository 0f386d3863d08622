/*
 * Shares UI plumbing among screens: on every resume it gives each non-text view a touch listener
 * that hides the soft keyboard, and it shows date and time picker dialogs while remembering their
 * delegates and last values. On a configuration change it detaches and reattaches the known modal,
 * progress and landscape fragments in both fragment managers so their views are rebuilt, then
 * removes any open picker dialog and reopens it from the stored state. It also toggles an optional
 * touch-blocking overlay and a loading layout, which a subclass must first bind with the matching
 * setup method.
 */
package com.dorrirel.AsthmaMD.ui;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.date.MonthAdapter;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.ui.modalViews.ProgressGateDelegate;
import com.dorrirel.AsthmaMD.ui.pickers.DatePickerFragment;
import com.dorrirel.AsthmaMD.ui.pickers.PickerHelper;

import java.util.Calendar;
import java.util.Date;

abstract public class AsthmaMDActivity extends FragmentActivity {

    /**
     * Tags for the picker dialogs; updateFragments finds open pickers by these tags to reopen them
     * after a configuration change.
     */
    public static final String NEW_DATE_PICKER_DIALOG = "datePicker";
    public static final String NEW_TIME_PICKER_DIALOG = "timePicker";

    public static final String MODAL_FRAGMENT_TAG = "modal_fragment_tag";
    public static final String PROGRESS_GATE_FRAGMENT_TAG = "progress_gate_fragment";
    /**
     * Full-screen overlay that swallows touches while visible; null until
     * setupInterceptTouchLayout runs, and setTouchesEnabled does nothing while it is null.
     */
    private FrameLayout interceptTouchLayout;

    /**
     * Delegate and values of the last picker shown, kept so the dialog can be reopened after a
     * configuration change. The hour and minute change only when the user confirms a time, so a
     * reopened time picker shows the last confirmed value or the one first passed in.
     */
    private DatePickerFragment.DatePickerDelegate datePickerDelegate;
    private TimePickerDialog.OnTimeSetListener timePickerDelegate;
    private int selectedHourOfDay;
    private int selectedMinute;
    private boolean selectedIs24Hours;
    private RelativeLayout rsLoadingLayout;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs from the decor view on each resume, so views added since the last resume also get
        // the keyboard-hiding listener.
        setupUI(getWindow().getDecorView());
    }

    public abstract void showProgressGate(ProgressGateDelegate progressGateDelegate);
    public abstract void hideProgressGate();

    public static void hideSoftKeyboard(Activity activity) {
        if (activity!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager!=null) {
                // getCurrentFocus returns null when no view has focus; the exception that follows
                // is caught and printed, and the keyboard is left as it is.
                try {
                    inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void setupUI(View view) {
        if(view != null) {
            // EditText views are skipped so that tapping a field does not close the keyboard it
            // opens; every other view has its touch listener replaced.
            if (!(view instanceof EditText)) {
                view.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        hideSoftKeyboard(AsthmaMDActivity.this);
                        // Returning false leaves the event unconsumed, so the view's own click and
                        // scroll handling still runs.
                        return false;
                    }
                });
            }

            //If a layout container, iterate over children and seed recursion.
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                    View innerView = ((ViewGroup) view).getChildAt(i);

                    setupUI(innerView);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Support-library fragments are reattached first, then framework fragments, and last the
        // picker dialogs are reopened.
        updateSupportsFragments();
        updateFragments();
    }

    public void showNewTimePickerDialog(int hourOfDay, int minute, boolean is24Hours, TimePickerDialog.OnTimeSetListener delegate) {
        timePickerDelegate = delegate;
        selectedHourOfDay = hourOfDay;
        selectedMinute = minute;
        selectedIs24Hours = is24Hours;

        // Records the confirmed time before forwarding it to the stored delegate;
        // updateTimePickerDialog reopens with these values.
        TimePickerDialog dialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute) {
                selectedHourOfDay = hourOfDay;
                selectedMinute = minute;
                timePickerDelegate.onTimeSet(radialPickerLayout, hourOfDay, minute);
            }
        }, selectedHourOfDay, selectedMinute, is24Hours);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left,
                R.anim.frag_slide_in_right, R.anim.frag_slide_out_left);
        // Unlike the date picker, this transaction is not added to the back stack.
        dialog.show(fragmentTransaction, NEW_TIME_PICKER_DIALOG);
    }

    public void showNewDatePickerDialog(Date date, DatePickerFragment.DatePickerDelegate delegate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        datePickerDelegate = delegate;
        final DatePickerDialog dialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                // Only year, month and day are set, so the Date passed on keeps the current time
                // of day from getInstance.
                Calendar selectedTime = Calendar.getInstance();
                selectedTime.set(year, month, day);
                delegate.dateSelected(selectedTime.getTime());
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // calendar is reused for the current moment once the initial fields have been read, so the
        // selectable years run from 1900 through the current year.
        calendar.setTime(new Date(System.currentTimeMillis()));
        dialog.setYearRange(1900, calendar.get(Calendar.YEAR));

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left,
                R.anim.frag_slide_in_right, R.anim.frag_slide_out_left);
        fragmentTransaction.addToBackStack(NEW_DATE_PICKER_DIALOG);
        dialog.show(fragmentTransaction, NEW_DATE_PICKER_DIALOG);
    }

    protected void updateSupportsFragments() {
        // Uses the same tags as updateFragments; only fragments found under a tag are reattached,
        // and missing ones are skipped.
        if(getSupportFragmentManager() != null) {
            for (String tag : PickerHelper.LANDSCAPE_FRAGMENTS_TAGS) {
                Fragment frg = getSupportFragmentManager().findFragmentByTag(tag);
                if (frg != null) {
                    reattachSupportFragment(frg);
                }
            }

            Fragment modal_fragment = getSupportFragmentManager().findFragmentByTag(MODAL_FRAGMENT_TAG);
            if (modal_fragment != null) {
                reattachSupportFragment(modal_fragment);
            }

            Fragment progress_gate_fragment = getSupportFragmentManager().findFragmentByTag(PROGRESS_GATE_FRAGMENT_TAG);
            if (progress_gate_fragment != null) {
                reattachSupportFragment(progress_gate_fragment);
            }
        }
    }

    protected void updateFragments() {
        if(getFragmentManager() != null) {
            for (String tag : PickerHelper.LANDSCAPE_FRAGMENTS_TAGS) {
                android.app.Fragment frg = getFragmentManager().findFragmentByTag(tag);
                if (frg != null) {
                    reattachFragment(frg);
                }
            }

            android.app.Fragment modal_fragment = getFragmentManager().findFragmentByTag(MODAL_FRAGMENT_TAG);
            if (modal_fragment != null) {
                reattachFragment(modal_fragment);
            }

            android.app.Fragment progress_gate_fragment = getFragmentManager().findFragmentByTag(PROGRESS_GATE_FRAGMENT_TAG);
            if (progress_gate_fragment != null) {
                reattachFragment(progress_gate_fragment);
            }

            android.app.Fragment datePickerFragment = getFragmentManager().findFragmentByTag(NEW_DATE_PICKER_DIALOG);
            if (datePickerFragment != null) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // The selected day is read before removal because that dialog instance is
                // discarded; a fragment that is found but not added is left in place and not
                // reopened.
                if (datePickerFragment.isAdded()) {
                    MonthAdapter.CalendarDay day = ((DatePickerDialog) datePickerFragment).getSelectedDay();
                    ft.remove(datePickerFragment);
                    ft.commitAllowingStateLoss();
                    // Reopens only when a date delegate is stored; otherwise the dialog stays
                    // removed.
                    updateDatePickerDialog(day);
                }
            }

            android.app.Fragment timePickerFragment = getFragmentManager().findFragmentByTag(NEW_TIME_PICKER_DIALOG);
            if (timePickerFragment != null) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                if (timePickerFragment.isAdded()) {
                    ft.remove(timePickerFragment);
                    ft.commitAllowingStateLoss();
                    updateTimePickerDialog();
                }
            }
        }
    }

    /**
     * Does nothing until a time picker has been shown on this activity instance, because the
     * delegate is still null.
     */
    private void updateTimePickerDialog() {
        if(timePickerDelegate != null) {
            showNewTimePickerDialog(selectedHourOfDay, selectedMinute, selectedIs24Hours, timePickerDelegate);
        }
    }

    protected void updateDatePickerDialog(MonthAdapter.CalendarDay selectedDay) {
        if (datePickerDelegate != null) {
            Calendar calendar = Calendar.getInstance();
            // The picker's day fields go onto a Calendar for the current moment, keeping its time
            // of day, and the result is shown again through showNewDatePickerDialog.
            calendar.set(selectedDay.getYear(), selectedDay.getMonth(), selectedDay.getDay());
            showNewDatePickerDialog(calendar.getTime(), datePickerDelegate);
        }
    }

    private void reattachSupportFragment(Fragment fragment) {
        if(getSupportFragmentManager() != null) {
            // Detaching and then attaching in one transaction destroys and recreates the
            // fragment's view while keeping the instance, so layouts for the new configuration are
            // inflated; commitAllowingStateLoss lets this run even after state has been saved.
            android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.detach(fragment);
            ft.attach(fragment);
            ft.commitAllowingStateLoss();
        }
    }

    private void reattachFragment(android.app.Fragment fragment) {
        if(getFragmentManager() != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.detach(fragment);
            ft.attach(fragment);
            ft.commitAllowingStateLoss();
        }
    }

    protected void setupInterceptTouchLayout(int interceptViewId) {
        interceptTouchLayout = (FrameLayout) findViewById(interceptViewId);
        interceptTouchLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consuming every touch keeps events from reaching the views beneath while the
                // overlay is visible.
                return true;
            }
        });
        // Starts hidden, so touches stay enabled until setTouchesEnabled(false) is called.
        setTouchesEnabled(true);
    }

    public void setTouchesEnabled(boolean enabled) {
        if (interceptTouchLayout != null) {
            // true hides the overlay with GONE; false shows it so that it blocks input.
            interceptTouchLayout.setVisibility(enabled? View.GONE : View.VISIBLE);
        }
    }

    protected void setupLoadingLayout() {
        rsLoadingLayout = (RelativeLayout)findViewById(R.id.rlSALoading);
        // The empty click listener makes the layout clickable, so taps on the loading screen are
        // consumed instead of reaching the views behind it.
        rsLoadingLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }
        );
    }

    public void showLoadingScreen() {
        // Does nothing until setupLoadingLayout has bound the layout.
        if (rsLoadingLayout != null) {
            rsLoadingLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoadingScreen() {
        if (rsLoadingLayout != null) {
            rsLoadingLayout.setVisibility(View.GONE);
        }
    }
}
