/*
 * Screen for changing a record's date and time. It keeps the current choice in selectedDate and
 * the opening value in oldDate, both taken from the arguments and carried through saved state.
 * Tapping the date or time field opens the host's picker; each result is merged with the other
 * half of selectedDate, pulled back to now if it lies in the future, shown, and passed to the
 * record editor at once. The Current Time button sets now, and cancelling passes oldDate back to
 * the editor before going back.
 */
package com.dorrirel.AsthmaMD.ui.tabs.enter_data;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.ui.interfaces.DatePickerDelegate;
import com.dorrirel.AsthmaMD.utils.Lang;
import com.dorrirel.AsthmaMD.utils.Utils;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends EnterDataPickerFragment implements View.OnClickListener {

    /**
     * Key for the selected date in epoch milliseconds, in both the arguments and the saved state.
     */
    private static final String CURRENT_DATE = "CURRENT_DATE";
    /**
     * Key for the opening date, used only in saved state.
     */
    private static final String OLD_DATE = "OLD_DATE";
    private EditText dateEditText;
    private EditText timeEditText;
    private Date selectedDate;
    private Date oldDate;
    private Button currentTimeButton;

    /**
     * The date is stored as epoch milliseconds, and both fields are rebuilt from that long.
     */
    public static DatePickerFragment getInstance(Date currentDate) {
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(CURRENT_DATE, currentDate.getTime());
        datePickerFragment.setArguments(bundle);
        return datePickerFragment;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.pick_date, container, false);
        // Data must be read before the screen is set up, because initializeScreen shows
        // selectedDate right away.
        this.initializeData(savedInstanceState);
        this.initializeScreen(rootView);
        return rootView;
	}

    private void initializeData(Bundle savedInstanceState) {
        // After recreation both dates come from saved state, so a cancel still restores the value
        // the screen opened with rather than the latest pick.
        if (savedInstanceState != null) {
            oldDate = new Date(savedInstanceState.getLong(OLD_DATE));
            selectedDate = new Date(savedInstanceState.getLong(CURRENT_DATE));
        } else {
            selectedDate = new Date(getArguments().getLong(CURRENT_DATE));
            // oldDate is the date passed in when the screen first opened;
            // cancel restores that value.
            oldDate = new Date(getArguments().getLong(CURRENT_DATE));
        }
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
        outState.putLong(CURRENT_DATE, selectedDate.getTime());
        outState.putLong(OLD_DATE, oldDate.getTime());
		super.onSaveInstanceState(outState);
	}
	
	private void initializeScreen(View rootView) {
        dateEditText = (EditText) rootView.findViewById(R.id.dateEditText);
        dateEditText.setOnClickListener(this);
        timeEditText = (EditText) rootView.findViewById(R.id.timeEditText);
        timeEditText.setOnClickListener(this);
        showDateText();

        TextView label = (TextView) rootView.findViewById(R.id.picker_selected_date_label);
        label.setText(Lang.localizedStringForKey("Selected date:"));

        currentTimeButton = (Button) rootView.findViewById(R.id.current_time_button);
        currentTimeButton.setText(Lang.localizedStringForKey("Current Time"));
		currentTimeButton.setOnClickListener(this);
	}

    private void showDateText() {
        dateEditText.setText(Utils.formatBirthDate(selectedDate));
        timeEditText.setText(Utils.getShortTimeForm(selectedDate));
    }

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.logEvent("DATE_PICKER_SCREEN");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Ids are taken from the fields, so the views must already be bound by initializeScreen.
		int v_id = v.getId();
		if (v_id == currentTimeButton.getId()) {
			setCurrentTime();
		} else if(v_id == dateEditText.getId()) {
            selectDatePressed();
        } else if(v_id == timeEditText.getId()) {
            selectTimePressed();
        }
	}

    private void selectDatePressed() {
        // The host shows the dialog seeded with the current choice and reports the picked day back
        // through the delegate.
        pickerHost.showNewDatePickerDialog(this.selectedDate, new DatePickerDelegate() {
            @Override
            public void dateSelected(Date date) {
                DatePickerFragment.this.userSelectNewDate(date);
            }
        });
    }

    private void selectTimePressed() {
        // This local Calendar hides the field of the same name; it only supplies the current hour
        // and minute to seed the dialog.
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.setTime(this.selectedDate);

        // The clock format follows the system's 24-hour setting.
        pickerHost.showNewTimePickerDialog(selectedDate.get(Calendar.HOUR_OF_DAY), selectedDate.get(Calendar.MINUTE), DateFormat.is24HourFormat(AppClass.applicationContext), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute) {
                DatePickerFragment.this.userSelectNewTime(hourOfDay, minute);
            }
        });
    }

    /**
     * Keeps the selected day, seconds and milliseconds and replaces only hour and minute. If it is
     * 10:00 now and 15:00 is picked for today, the result lies in the future, so selectedDate
     * becomes the current moment instead.
     */
    private void userSelectNewTime(int hourOfDay, int minute) {
        Calendar calendarTime = Calendar.getInstance();
        calendarTime.setTime(this.selectedDate);
        calendarTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendarTime.set(Calendar.MINUTE, minute);

        Date newDate = calendarTime.getTime();
        Date currentDate = new Date();

        if (newDate.getTime() > currentDate.getTime()) {
            calendarTime.setTime(currentDate);
            this.selectedDate = currentDate;
        } else {
            this.selectedDate = newDate;
        }

        this.showDateText();
        // The editor gets every change immediately, which is why cancel has to push oldDate back.
        recordEditor.setDate(this.selectedDate);
    }

    /**
     * Takes the day from the picked date and hour and minute from the current choice; seconds and
     * milliseconds come from the picked date. With 18:30 selected and today picked at 09:00, the
     * result is in the future and is replaced by now.
     */
    private void userSelectNewDate(Date date) {
        Calendar timeOfSelectedDate = Calendar.getInstance();
        timeOfSelectedDate.setTime(this.selectedDate);

        Calendar calendarDate = Calendar.getInstance();
        calendarDate.setTime(this.selectedDate);
        calendarDate.setTime(date);
        calendarDate.set(Calendar.HOUR_OF_DAY, timeOfSelectedDate.get(Calendar.HOUR_OF_DAY));
        calendarDate.set(Calendar.MINUTE, timeOfSelectedDate.get(Calendar.MINUTE));

        Date newDate = calendarDate.getTime();
        Date currentDate = new Date();

        if (newDate.getTime() > currentDate.getTime()) {
            calendarDate.setTime(currentDate);
            this.selectedDate = currentDate;
        } else {
            this.selectedDate = newDate;
        }

        this.showDateText();
        recordEditor.setDate(this.selectedDate);
    }

    /**
     * Unlike the parent, this restores the opening date to the editor and goes back without hiding
     * the keyboard.
     */
    @Override
	protected void onCancelled() {
        recordEditor.setDate(oldDate);
		getActivity().onBackPressed();
	}

	/**
	 * Now cannot be in the future, so no clamp is applied here.
	 */
	private void setCurrentTime() {
		selectedDate = new Date(System.currentTimeMillis());
		showDateText();
        recordEditor.setDate(selectedDate);
	}

	/**
	 * Keeps the parent's toolbar setup and then sets this screen's title.
	 */
	@Override
	protected void setupNavigationBar() {
		super.setupNavigationBar();
		this.getNavigationBarController().setToolbarTitle(Lang.localizedStringForKey("Date"));
	}
}
