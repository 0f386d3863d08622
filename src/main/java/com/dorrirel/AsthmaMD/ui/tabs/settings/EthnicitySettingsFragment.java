/*
 * Shows a single-choice list of ten ethnicity rows, each with a label filled from its
 * UserEthnicity constant and a checkmark image, and writes each tap straight into the settings
 * controller's edited user. onCreateView restores the current and original choice through
 * readData, wires every row's layout to onClick, and calls setCheckmarks so the row of the current
 * choice shows its mark. onClick maps the tapped layout id to a constant, stores it through
 * setEthnicity and refreshes the marks. The cancel menu item leads to onCancelled, which writes
 * the original choice back before the parent's cancel handling, and onSaveInstanceState keeps both
 * values across recreation.
 */
package com.dorrirel.AsthmaMD.ui.tabs.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDUser.UserEthnicity;

/**
 * On first creation readData reads ETHNICITY_ARG from the arguments, so an instance needs the
 * arguments that getInstance sets.
 */
public class EthnicitySettingsFragment extends SettingItemChildFragment {

    /**
     * Bundle key for the choice held when the screen first opened; it is only written to and read
     * from saved instance state, never from the arguments.
     */
    private static final String OLD_ETHNICITY_ARG = "OLD_ETHNICITY_ARG";
    /**
     * Bundle key for the current choice, used both by the creation arguments and by the saved
     * instance state.
     */
    protected static final String ETHNICITY_ARG = "ETHNICITY_ARG";
    /**
     * Current selection, set by readData and onClick; setCheckmarks switches on it, and switching
     * on a null enum throws NullPointerException, so it must be set first.
     */
    private UserEthnicity ethnicity;
    /**
     * Choice at first opening, kept across recreation so onCancelled can write it back to the
     * edited user after onClick has already replaced it there.
     */
    private UserEthnicity oldEthnicity;
    /**
     * Checkmark images for the ten rows are looked up in onCreateView and are null until then, so
     * setCheckmarks may only run after those lookups.
     */
    private ImageView africanCheckmark;
    private ImageView arabCheckmark;
    private ImageView asianCheckmark;
    private ImageView blackCheckmark;
    private ImageView europeanCheckmark;
    private ImageView farEastAsianCheckmark;
    private ImageView hispanicCheckmark;
    private ImageView southAsianCheckmark;
    private ImageView whiteCheckmark;
    private ImageView otherCheckmark;

    /**
     * Stores the value's string form under ETHNICITY_ARG; readData turns it back with
     * UserEthnicity.valueOf, which accepts only a constant's exact name, and a null argument
     * throws here at toString.
     */
    public static EthnicitySettingsFragment getInstance(UserEthnicity ethnicity){
        EthnicitySettingsFragment fragment = new EthnicitySettingsFragment();
        Bundle args = new Bundle();
        args.putString(ETHNICITY_ARG, ethnicity.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Must come before setCheckmarks further down, which switches on the ethnicity this fills
        // in.
        readData(savedInstanceState);

        //sets labels
        View rootView = inflater.inflate(R.layout.pick_etnicity, container, false);
        // Label texts come from the enum constants, not from the layout, so each row shows its
        // constant's getString text.
        TextView textView = (TextView)rootView.findViewById(R.id.picker_etnicity_african_label);
        textView.setText(UserEthnicity.ETHNICITY_AFRICAN.getString());
        textView = (TextView)rootView.findViewById(R.id.picker_etnicity_arab_label);
        textView.setText(UserEthnicity.ETHNICITY_ARAB.getString());
        textView = (TextView)rootView.findViewById(R.id.picker_etnicity_asian_south_asian_label);
        textView.setText(UserEthnicity.ETHNICITY_ASIAN_SOUTH_ASIAN.getString());
        textView = (TextView)rootView.findViewById(R.id.picker_etnicity_asian_far_east_asian_label);
        textView.setText(UserEthnicity.ETHNICITY_ASIAN_FAR_EAST_ASIAN.getString());
        textView = (TextView)rootView.findViewById(R.id.picker_etnicity_asian_label);
        textView.setText(UserEthnicity.ETHNICITY_ASIAN.getString());
        textView = (TextView)rootView.findViewById(R.id.picker_etnicity_black_label);
        textView.setText(UserEthnicity.ETHNICITY_BLACK.getString());
        textView = (TextView)rootView.findViewById(R.id.picker_etnicity_european_label);
        textView.setText(UserEthnicity.ETHNICITY_EUROPEAN.getString());
        textView = (TextView)rootView.findViewById(R.id.picker_etnicity_hispanic_label);
        textView.setText(UserEthnicity.ETHNICITY_HISPANIC.getString());
        textView = (TextView)rootView.findViewById(R.id.picker_etnicity_white_label);
        textView.setText(UserEthnicity.ETHNICITY_WHITE.getString());
        textView = (TextView)rootView.findViewById(R.id.picker_etnicity_other_label);
        textView.setText(UserEthnicity.ETHNICITY_OTHER_OR_NOT_LISTED.getString());

        //sets click listeners
        ((RelativeLayout)rootView.findViewById(R.id.picker_etnicity_african_layout)).setOnClickListener(this);
        ((RelativeLayout)rootView.findViewById(R.id.picker_etnicity_arab_layout)).setOnClickListener(this);
        ((RelativeLayout)rootView.findViewById(R.id.picker_etnicity_asian_south_asian_layout)).setOnClickListener(this);
        ((RelativeLayout)rootView.findViewById(R.id.picker_etnicity_asian_far_east_asian_layout)).setOnClickListener(this);
        ((RelativeLayout)rootView.findViewById(R.id.picker_etnicity_asian_layout)).setOnClickListener(this);
        ((RelativeLayout)rootView.findViewById(R.id.picker_etnicity_black_layout)).setOnClickListener(this);
        ((RelativeLayout)rootView.findViewById(R.id.picker_etnicity_european_layout)).setOnClickListener(this);
        ((RelativeLayout)rootView.findViewById(R.id.picker_etnicity_hispanic_layout)).setOnClickListener(this);
        ((RelativeLayout)rootView.findViewById(R.id.picker_etnicity_white_layout)).setOnClickListener(this);
        ((RelativeLayout)rootView.findViewById(R.id.picker_etnicity_other_layout)).setOnClickListener(this);

        //gets images
        africanCheckmark = (ImageView)rootView.findViewById(R.id.picker_etnicity_african_checkmark);
        arabCheckmark = (ImageView)rootView.findViewById(R.id.picker_etnicity_arab_checkmark);
        southAsianCheckmark = (ImageView)rootView.findViewById(R.id.picker_etnicity_asian_south_asian_checkmark);
        farEastAsianCheckmark = (ImageView)rootView.findViewById(R.id.picker_etnicity_asian_far_east_asian_checkmark);
        asianCheckmark = (ImageView)rootView.findViewById(R.id.picker_etnicity_asian_checkmark);
        blackCheckmark = (ImageView)rootView.findViewById(R.id.picker_etnicity_black_checkmark);
        europeanCheckmark = (ImageView)rootView.findViewById(R.id.picker_etnicity_european_checkmark);
        hispanicCheckmark = (ImageView)rootView.findViewById(R.id.picker_etnicity_hispanic_checkmark);
        whiteCheckmark = (ImageView)rootView.findViewById(R.id.picker_etnicity_white_checkmark);
        otherCheckmark = (ImageView)rootView.findViewById(R.id.picker_etnicity_other_checkmark);

        // Runs after all ten checkmark lookups, so no image field is still null when the switch
        // touches it.
        setCheckmarks();

        return rootView;
    }

    /**
     * On first creation both fields come from the arguments, so cancelling restores the value the
     * screen opened with; after recreation both come from saved state, so the original stays the
     * one from first opening, not the choice held at recreation.
     */
    private void readData(Bundle savedInstanceState) {
        if (savedInstanceState!=null) {
            // valueOf throws IllegalArgumentException if the saved string is not a constant name,
            // and NullPointerException if the key is missing.
            ethnicity = UserEthnicity.valueOf(savedInstanceState.getString(ETHNICITY_ARG));
            oldEthnicity = UserEthnicity.valueOf(savedInstanceState.getString(OLD_ETHNICITY_ARG));
        } else {
            ethnicity = UserEthnicity.valueOf(getArguments().getString(ETHNICITY_ARG));
            // Same constant on first open, so a cancel without any tap writes back an unchanged
            // value.
            oldEthnicity = ethnicity;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved with name(), the form that valueOf in readData parses.
        outState.putString(ETHNICITY_ARG, ethnicity.name());
        outState.putString(OLD_ETHNICITY_ARG, oldEthnicity.name());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the cancel action that onOptionsItemSelected handles.
        inflater.inflate(R.menu.cancel_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        // The cancel item is consumed here and returns true; any other item goes to the parent's
        // handling and its result is returned.
        if (item.getItemId() == R.id.action_cancel) {
            onCancelled();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onCancelled() {
        // Writes the original back first, because each onClick has already stored its choice in
        // the edited user; the parent's cancel handling runs afterwards.
        setEthnicity(oldEthnicity);

        super.onCancelled();
    }

    /**
     * Each row layout id maps to one constant; a click from any other view leaves ethnicity
     * unchanged but still rewrites it and refreshes the marks. For example, tapping the hispanic
     * row sets ETHNICITY_HISPANIC, stores it and leaves only hispanicCheckmark visible.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.picker_etnicity_white_layout) {
            ethnicity =UserEthnicity.ETHNICITY_WHITE;
        } else if (id == R.id.picker_etnicity_black_layout) {
            ethnicity =UserEthnicity.ETHNICITY_BLACK;
        } else if (id == R.id.picker_etnicity_asian_layout) {
            ethnicity = UserEthnicity.ETHNICITY_ASIAN;
        } else if (id == R.id.picker_etnicity_african_layout) {
            ethnicity = UserEthnicity.ETHNICITY_AFRICAN;
        } else if (id == R.id.picker_etnicity_arab_layout) {
            ethnicity = UserEthnicity.ETHNICITY_ARAB;
        } else if (id == R.id.picker_etnicity_asian_far_east_asian_layout) {
            ethnicity = UserEthnicity.ETHNICITY_ASIAN_FAR_EAST_ASIAN;
        } else if (id == R.id.picker_etnicity_asian_south_asian_layout) {
            ethnicity = UserEthnicity.ETHNICITY_ASIAN_SOUTH_ASIAN;
        } else if (id == R.id.picker_etnicity_european_layout) {
            ethnicity = UserEthnicity.ETHNICITY_EUROPEAN;
        } else if (id == R.id.picker_etnicity_hispanic_layout) {
            ethnicity = UserEthnicity.ETHNICITY_HISPANIC;
        } else if (id == R.id.picker_etnicity_other_layout) {
            ethnicity = UserEthnicity.ETHNICITY_OTHER_OR_NOT_LISTED;
        }
        // The choice reaches the edited user at once, not on leaving the screen; only onCancelled
        // undoes it.
        setEthnicity(ethnicity);
        setCheckmarks();

    }

    /**
     * Each of the ten cases sets all ten checkmarks, one VISIBLE and nine INVISIBLE, so the
     * previous mark is cleared without being tracked, and INVISIBLE keeps each image's space so
     * rows don't shift. Any other constant falls to default and leaves the marks as they were, so
     * a new constant needs its own case here, a branch in onClick and a row in the layout.
     */
    private void setCheckmarks() {
        switch (ethnicity) {
            case ETHNICITY_AFRICAN:
                whiteCheckmark.setVisibility(View.INVISIBLE);
                blackCheckmark.setVisibility(View.INVISIBLE);
                asianCheckmark.setVisibility(View.INVISIBLE);
                africanCheckmark.setVisibility(View.VISIBLE);
                arabCheckmark.setVisibility(View.INVISIBLE);
                southAsianCheckmark.setVisibility(View.INVISIBLE);
                farEastAsianCheckmark.setVisibility(View.INVISIBLE);
                europeanCheckmark.setVisibility(View.INVISIBLE);
                hispanicCheckmark.setVisibility(View.INVISIBLE);
                otherCheckmark.setVisibility(View.INVISIBLE);
                break;
            case ETHNICITY_ARAB:
                whiteCheckmark.setVisibility(View.INVISIBLE);
                blackCheckmark.setVisibility(View.INVISIBLE);
                asianCheckmark.setVisibility(View.INVISIBLE);
                africanCheckmark.setVisibility(View.INVISIBLE);
                arabCheckmark.setVisibility(View.VISIBLE);
                southAsianCheckmark.setVisibility(View.INVISIBLE);
                farEastAsianCheckmark.setVisibility(View.INVISIBLE);
                europeanCheckmark.setVisibility(View.INVISIBLE);
                hispanicCheckmark.setVisibility(View.INVISIBLE);
                otherCheckmark.setVisibility(View.INVISIBLE);
                break;
            // ETHNICITY_ASIAN has its own row, apart from the south and far east asian rows, and
            // choosing any one of the three clears the other two.
            case ETHNICITY_ASIAN:
                whiteCheckmark.setVisibility(View.INVISIBLE);
                blackCheckmark.setVisibility(View.INVISIBLE);
                asianCheckmark.setVisibility(View.VISIBLE);
                africanCheckmark.setVisibility(View.INVISIBLE);
                arabCheckmark.setVisibility(View.INVISIBLE);
                southAsianCheckmark.setVisibility(View.INVISIBLE);
                farEastAsianCheckmark.setVisibility(View.INVISIBLE);
                europeanCheckmark.setVisibility(View.INVISIBLE);
                hispanicCheckmark.setVisibility(View.INVISIBLE);
                otherCheckmark.setVisibility(View.INVISIBLE);
                break;
            case ETHNICITY_ASIAN_FAR_EAST_ASIAN:
                whiteCheckmark.setVisibility(View.INVISIBLE);
                blackCheckmark.setVisibility(View.INVISIBLE);
                asianCheckmark.setVisibility(View.INVISIBLE);
                africanCheckmark.setVisibility(View.INVISIBLE);
                arabCheckmark.setVisibility(View.INVISIBLE);
                southAsianCheckmark.setVisibility(View.INVISIBLE);
                farEastAsianCheckmark.setVisibility(View.VISIBLE);
                europeanCheckmark.setVisibility(View.INVISIBLE);
                hispanicCheckmark.setVisibility(View.INVISIBLE);
                otherCheckmark.setVisibility(View.INVISIBLE);
                break;
            case ETHNICITY_ASIAN_SOUTH_ASIAN:
                whiteCheckmark.setVisibility(View.INVISIBLE);
                blackCheckmark.setVisibility(View.INVISIBLE);
                asianCheckmark.setVisibility(View.INVISIBLE);
                africanCheckmark.setVisibility(View.INVISIBLE);
                arabCheckmark.setVisibility(View.INVISIBLE);
                southAsianCheckmark.setVisibility(View.VISIBLE);
                farEastAsianCheckmark.setVisibility(View.INVISIBLE);
                europeanCheckmark.setVisibility(View.INVISIBLE);
                hispanicCheckmark.setVisibility(View.INVISIBLE);
                otherCheckmark.setVisibility(View.INVISIBLE);
                break;
            case ETHNICITY_BLACK:
                whiteCheckmark.setVisibility(View.INVISIBLE);
                blackCheckmark.setVisibility(View.VISIBLE);
                asianCheckmark.setVisibility(View.INVISIBLE);
                africanCheckmark.setVisibility(View.INVISIBLE);
                arabCheckmark.setVisibility(View.INVISIBLE);
                southAsianCheckmark.setVisibility(View.INVISIBLE);
                farEastAsianCheckmark.setVisibility(View.INVISIBLE);
                europeanCheckmark.setVisibility(View.INVISIBLE);
                hispanicCheckmark.setVisibility(View.INVISIBLE);
                otherCheckmark.setVisibility(View.INVISIBLE);
                break;
            case ETHNICITY_EUROPEAN:
                whiteCheckmark.setVisibility(View.INVISIBLE);
                blackCheckmark.setVisibility(View.INVISIBLE);
                asianCheckmark.setVisibility(View.INVISIBLE);
                africanCheckmark.setVisibility(View.INVISIBLE);
                arabCheckmark.setVisibility(View.INVISIBLE);
                southAsianCheckmark.setVisibility(View.INVISIBLE);
                farEastAsianCheckmark.setVisibility(View.INVISIBLE);
                europeanCheckmark.setVisibility(View.VISIBLE);
                hispanicCheckmark.setVisibility(View.INVISIBLE);
                otherCheckmark.setVisibility(View.INVISIBLE);
                break;
            case ETHNICITY_HISPANIC:
                whiteCheckmark.setVisibility(View.INVISIBLE);
                blackCheckmark.setVisibility(View.INVISIBLE);
                asianCheckmark.setVisibility(View.INVISIBLE);
                africanCheckmark.setVisibility(View.INVISIBLE);
                arabCheckmark.setVisibility(View.INVISIBLE);
                southAsianCheckmark.setVisibility(View.INVISIBLE);
                farEastAsianCheckmark.setVisibility(View.INVISIBLE);
                europeanCheckmark.setVisibility(View.INVISIBLE);
                hispanicCheckmark.setVisibility(View.VISIBLE);
                otherCheckmark.setVisibility(View.INVISIBLE);
                break;
            case ETHNICITY_OTHER_OR_NOT_LISTED:
                whiteCheckmark.setVisibility(View.INVISIBLE);
                blackCheckmark.setVisibility(View.INVISIBLE);
                asianCheckmark.setVisibility(View.INVISIBLE);
                africanCheckmark.setVisibility(View.INVISIBLE);
                arabCheckmark.setVisibility(View.INVISIBLE);
                southAsianCheckmark.setVisibility(View.INVISIBLE);
                farEastAsianCheckmark.setVisibility(View.INVISIBLE);
                europeanCheckmark.setVisibility(View.INVISIBLE);
                hispanicCheckmark.setVisibility(View.INVISIBLE);
                otherCheckmark.setVisibility(View.VISIBLE);
                break;
            case ETHNICITY_WHITE:
                whiteCheckmark.setVisibility(View.VISIBLE);
                blackCheckmark.setVisibility(View.INVISIBLE);
                asianCheckmark.setVisibility(View.INVISIBLE);
                africanCheckmark.setVisibility(View.INVISIBLE);
                arabCheckmark.setVisibility(View.INVISIBLE);
                southAsianCheckmark.setVisibility(View.INVISIBLE);
                farEastAsianCheckmark.setVisibility(View.INVISIBLE);
                europeanCheckmark.setVisibility(View.INVISIBLE);
                hispanicCheckmark.setVisibility(View.INVISIBLE);
                otherCheckmark.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Writes to the etnicity field of the user that the settings controller's getEditedUser
     * returns; both onClick and onCancelled go through here, and being protected it may be
     * overridden by a subclass.
     */
    protected void setEthnicity(UserEthnicity value) {
        settingsController.getEditedUser().etnicity = value;
    }

}
