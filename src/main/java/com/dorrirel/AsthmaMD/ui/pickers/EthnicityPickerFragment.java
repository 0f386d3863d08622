/*
 * Lets the user choose one of ten ethnicity rows and reports each change to a delegate. The
 * constructor stores the starting value twice: once as the current choice and once as the value to
 * restore on cancel. It also reports that value at once. onCreateView labels the rows, makes this
 * fragment the click listener for every row and for one cancel button, and caches the checkmark
 * views that setCheckmarks toggles. onClick either reports the stored starting value and pops the
 * back stack, or stores the tapped row's value, reports it and redraws the checkmarks. The current
 * value, the starting value and the modal flag survive re-creation through the saved-state bundle.
 */
package com.dorrirel.AsthmaMD.ui.pickers;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDUser.UserEthnicity;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.utils.Lang;

/**
 * The lint check is silenced because the fragment takes arguments in a constructor. When the
 * system re-creates it through the no-argument constructor, only the values written in
 * onSaveInstanceState come back in onCreate. The delegate is not among them, so it stays null and
 * every delegate call is skipped.
 */
@SuppressLint("ValidFragment")
public class EthnicityPickerFragment extends Fragment implements View.OnClickListener {

    // -------------------------------------------------------------------------------------------------------------------------
    // Types

    public static interface EthnicityPickerDelegate {

        /**
         * Receives the current choice once from the constructor, after each row tap, and with the
         * starting value when cancel is pressed. It can therefore get the same value several times
         * in a row.
         */
        public void ethnicitySelected(UserEthnicity selectedEthnicity);
    }

    // -------------------------------------------------------------------------------------------------------------------------
    // Views

    private Button modalCancelBtn;
    /**
     * Holds the host activity's right navigation bar button, not a view from this layout. It is
     * set only in updateTopButtons, so it stays null when the picker is shown modally, and onClick
     * checks for that.
     */
    private Button cancelBtn;

    /**
     * Checkmarks are cached in onCreateView, one per row. setCheckmarks keeps exactly one of them
     * visible for a matched value, so all must be assigned before it is first called.
     */
    private ImageView whiteCheckmark;
    private ImageView blackCheckmark;
    private ImageView asianCheckmark;
    private ImageView africanCheckmark;
    private ImageView arabCheckmark;
    private ImageView southAsianCheckmark;
    private ImageView farEastAsianCheckmark;
    private ImageView europeanCheckmark;
    private ImageView hispanicCheckmark;
    private ImageView otherCheckmark;

    // -------------------------------------------------------------------------------------------------------------------------
    // Instance variables

    private EthnicityPickerDelegate delegate;
    /**
     * The value the picker opened with. Cancel sends it to the delegate after any row choices have
     * already been reported.
     */
    private UserEthnicity oldEthnicity;
    /**
     * Chooses which cancel button is wired: the layout's own button when true, the activity's
     * navigation bar button when false.
     */
    private boolean fromModal;
    /**
     * The current choice, replaced on every row tap and read by setCheckmarks. It must not be null
     * by the time the view is created, because a switch on a null enum throws
     * NullPointerException.
     */
    private UserEthnicity ethnicity;

    // -------------------------------------------------------------------------------------------------------------------------
    // Initialization

    /**
     * Used by the system when it re-creates the fragment. State is restored in onCreate.
     */
    public EthnicityPickerFragment() {
    }

    /**
     * Example: opened with ETHNICITY_WHITE, the delegate hears WHITE here at once, then BLACK when
     * that row is tapped, then WHITE again if cancel follows.
     */
    public EthnicityPickerFragment(UserEthnicity ethnicity, EthnicityPickerDelegate delegate, boolean fromModal) {

        this.delegate = delegate;
        this.ethnicity = ethnicity;
        this.oldEthnicity = ethnicity;

        this.fromModal = fromModal;

        // Reports the starting value before any view exists, so the delegate holds a value even if
        // no row is ever tapped.
        if (delegate != null) {
            delegate.ethnicitySelected(ethnicity);
        }
    }

    // -------------------------------------------------------------------------------------------------------------------------
    // Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the "ethnicity" key is checked because onSaveInstanceState writes all three keys
        // together. On a first creation the bundle is null and the constructor's values are kept.
        if (savedInstanceState != null && savedInstanceState.containsKey("ethnicity")) {
            ethnicity = (UserEthnicity)savedInstanceState.getSerializable("ethnicity");
            oldEthnicity = (UserEthnicity)savedInstanceState.getSerializable("oldEthnicity");
            fromModal = savedInstanceState.getBoolean("fromModal");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The enum values are stored as Serializable, and the keys must match the ones read in
        // onCreate.
        outState.putSerializable("ethnicity", ethnicity);
        outState.putSerializable("oldEthnicity", oldEthnicity);
        outState.putBoolean("fromModal", fromModal);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.pick_etnicity, container, false);

        TextView ethnicityLabel;

        ethnicityLabel = (TextView)rootView.findViewById(R.id.picker_etnicity_african_label);
        // Row texts come from each enum value's getString rather than from the layout, so the
        // labels follow the enum.
        ethnicityLabel.setText(UserEthnicity.ETHNICITY_AFRICAN.getString());

        ethnicityLabel = (TextView)rootView.findViewById(R.id.picker_etnicity_arab_label);
        ethnicityLabel.setText(UserEthnicity.ETHNICITY_ARAB.getString());

        ethnicityLabel = (TextView)rootView.findViewById(R.id.picker_etnicity_asian_south_asian_label);
        ethnicityLabel.setText(UserEthnicity.ETHNICITY_ASIAN_SOUTH_ASIAN.getString());

        ethnicityLabel = (TextView)rootView.findViewById(R.id.picker_etnicity_asian_far_east_asian_label);
        ethnicityLabel.setText(UserEthnicity.ETHNICITY_ASIAN_FAR_EAST_ASIAN.getString());

        ethnicityLabel = (TextView)rootView.findViewById(R.id.picker_etnicity_asian_label);
        ethnicityLabel.setText(UserEthnicity.ETHNICITY_ASIAN.getString());

        ethnicityLabel = (TextView)rootView.findViewById(R.id.picker_etnicity_black_label);
        ethnicityLabel.setText(UserEthnicity.ETHNICITY_BLACK.getString());

        ethnicityLabel = (TextView)rootView.findViewById(R.id.picker_etnicity_european_label);
        ethnicityLabel.setText(UserEthnicity.ETHNICITY_EUROPEAN.getString());

        ethnicityLabel = (TextView)rootView.findViewById(R.id.picker_etnicity_hispanic_label);
        ethnicityLabel.setText(UserEthnicity.ETHNICITY_HISPANIC.getString());

        ethnicityLabel = (TextView)rootView.findViewById(R.id.picker_etnicity_white_label);
        ethnicityLabel.setText(UserEthnicity.ETHNICITY_WHITE.getString());

        ethnicityLabel = (TextView)rootView.findViewById(R.id.picker_etnicity_other_label);
        ethnicityLabel.setText(UserEthnicity.ETHNICITY_OTHER_OR_NOT_LISTED.getString());

        RelativeLayout layout = null;

        layout = (RelativeLayout) rootView.findViewById(R.id.picker_etnicity_african_layout);
        // Every row shares this fragment as its listener, and onClick tells the rows apart by view
        // id. A row added to the layout therefore also needs an id branch in onClick and a case in
        // setCheckmarks.
        layout.setOnClickListener(this);

        layout = (RelativeLayout) rootView.findViewById(R.id.picker_etnicity_arab_layout);
        layout.setOnClickListener(this);

        layout = (RelativeLayout) rootView.findViewById(R.id.picker_etnicity_asian_south_asian_layout);
        layout.setOnClickListener(this);

        layout = (RelativeLayout) rootView.findViewById(R.id.picker_etnicity_asian_far_east_asian_layout);
        layout.setOnClickListener(this);

        layout = (RelativeLayout) rootView.findViewById(R.id.picker_etnicity_asian_layout);
        layout.setOnClickListener(this);

        layout = (RelativeLayout) rootView.findViewById(R.id.picker_etnicity_black_layout);
        layout.setOnClickListener(this);

        layout = (RelativeLayout) rootView.findViewById(R.id.picker_etnicity_european_layout);
        layout.setOnClickListener(this);

        layout = (RelativeLayout) rootView.findViewById(R.id.picker_etnicity_hispanic_layout);
        layout.setOnClickListener(this);

        layout = (RelativeLayout) rootView.findViewById(R.id.picker_etnicity_white_layout);
        layout.setOnClickListener(this);

        layout = (RelativeLayout) rootView.findViewById(R.id.picker_etnicity_other_layout);
        layout.setOnClickListener(this);

        // checkmarks

        ImageView checkmark = null;

        checkmark = (ImageView)rootView.findViewById(R.id.picker_etnicity_african_checkmark);
        // Cached in fields because setCheckmarks runs again on each tap and must reach the same
        // views.
        africanCheckmark = checkmark;

        checkmark = (ImageView)rootView.findViewById(R.id.picker_etnicity_arab_checkmark);
        arabCheckmark = checkmark;

        checkmark = (ImageView)rootView.findViewById(R.id.picker_etnicity_asian_south_asian_checkmark);
        southAsianCheckmark = checkmark;

        checkmark = (ImageView)rootView.findViewById(R.id.picker_etnicity_asian_far_east_asian_checkmark);
        farEastAsianCheckmark = checkmark;

        checkmark = (ImageView)rootView.findViewById(R.id.picker_etnicity_asian_checkmark);
        asianCheckmark = checkmark;

        checkmark = (ImageView)rootView.findViewById(R.id.picker_etnicity_black_checkmark);
        blackCheckmark = checkmark;

        checkmark = (ImageView)rootView.findViewById(R.id.picker_etnicity_european_checkmark);
        europeanCheckmark = checkmark;

        checkmark = (ImageView)rootView.findViewById(R.id.picker_etnicity_hispanic_checkmark);
        hispanicCheckmark = checkmark;

        checkmark = (ImageView)rootView.findViewById(R.id.picker_etnicity_white_checkmark);
        whiteCheckmark = checkmark;

        checkmark = (ImageView)rootView.findViewById(R.id.picker_etnicity_other_checkmark);
        otherCheckmark = checkmark;

        // cancel button

        modalCancelBtn = (Button)rootView.findViewById(R.id.picker_pf_cancel_button);

        // Only the modal case wires the layout's cancel button. Otherwise the button and the
        // header separator are set to GONE, which frees their space, and the activity's bar button
        // serves as cancel.
        if (fromModal) {
            modalCancelBtn.setOnClickListener(this);
            modalCancelBtn.setText(Lang.localizedStringForKey("Cancel"));
        }

        // borderless mode when not shown modally

        else {
            modalCancelBtn.setVisibility(View.GONE);
            View buttonContainerSeparator = rootView.findViewById(R.id.header_separator);
            buttonContainerSeparator.setVisibility(View.GONE);

            // Needs getActivity to return a TabHostActivity, since updateTopButtons reaches into
            // that activity's fields.
            updateTopButtons();
        }

        // Runs last so that every checkmark field is already set. It shows the mark for the value
        // passed in or restored.
        setCheckmarks();

        return rootView;
    }

    /**
     * Borrows the host's navigation bar buttons. The right one becomes a localized Cancel with
     * this fragment as its listener, replacing any listener it had. The left one is hidden with
     * INVISIBLE, which keeps its space in the bar. The cast throws ClassCastException under any
     * other activity type.
     */
    private void updateTopButtons() {

        TabHostActivity activity = (TabHostActivity)getActivity();

        cancelBtn = activity.rightNavBarButton;
        cancelBtn.setText(Lang.localizedStringForKey("Cancel"));
        cancelBtn.setOnClickListener(this);
        cancelBtn.setVisibility(View.VISIBLE);

        activity.leftNavBarButton.setVisibility(View.INVISIBLE);
    }

    // -------------------------------------------------------------------------------------------------------------------------
    // Callbacks

    @Override
    public void onClick(View v) {

        int clickedViewId = v.getId();

        // Cancel is matched by id against whichever button the current mode wired, and the null
        // checks cover the button that was not wired. For example, with fromModal false the
        // layout's button is hidden and has no listener, so only the bar button can match.
        if ((!fromModal && cancelBtn != null && clickedViewId == cancelBtn.getId()) || (fromModal && modalCancelBtn != null && clickedViewId == modalCancelBtn.getId())) {
            if (delegate != null) {
                // Reports the starting value rather than the current one, so it supersedes any
                // choice reported while the picker was open.
                delegate.ethnicitySelected(oldEthnicity);
            }
            // Closes the picker by popping the most recent back-stack entry.
            getFragmentManager().popBackStack();
        }
        else {
            // Maps the tapped row's id to its value. An id that matches no row leaves ethnicity
            // unchanged, but the delegate still hears the current value and the checkmarks are
            // redrawn.
            if (clickedViewId == R.id.picker_etnicity_white_layout) {
                ethnicity = UserEthnicity.ETHNICITY_WHITE;
            }
            else if (clickedViewId == R.id.picker_etnicity_black_layout) {
                ethnicity = UserEthnicity.ETHNICITY_BLACK;
            }
            else if (clickedViewId == R.id.picker_etnicity_asian_layout) {
                ethnicity = UserEthnicity.ETHNICITY_ASIAN;
            }
            else if (clickedViewId == R.id.picker_etnicity_african_layout) {
                ethnicity = UserEthnicity.ETHNICITY_AFRICAN;
            }
            else if (clickedViewId == R.id.picker_etnicity_arab_layout) {
                ethnicity = UserEthnicity.ETHNICITY_ARAB;
            }
            else if (clickedViewId == R.id.picker_etnicity_asian_far_east_asian_layout) {
                ethnicity = UserEthnicity.ETHNICITY_ASIAN_FAR_EAST_ASIAN;
            }
            else if (clickedViewId == R.id.picker_etnicity_asian_south_asian_layout) {
                ethnicity = UserEthnicity.ETHNICITY_ASIAN_SOUTH_ASIAN;
            }
            else if (clickedViewId == R.id.picker_etnicity_european_layout) {
                ethnicity = UserEthnicity.ETHNICITY_EUROPEAN;
            }
            else if (clickedViewId == R.id.picker_etnicity_hispanic_layout) {
                ethnicity = UserEthnicity.ETHNICITY_HISPANIC;
            }
            else if (clickedViewId == R.id.picker_etnicity_other_layout) {
                ethnicity = UserEthnicity.ETHNICITY_OTHER_OR_NOT_LISTED;
            }

            if (delegate != null) {
                delegate.ethnicitySelected(ethnicity);
            }

            // Example: tapping the Arab row sets ETHNICITY_ARAB and sends it to the delegate. Here
            // arabCheckmark then becomes visible while the other nine turn invisible.
            setCheckmarks();
        }
    }

    // -------------------------------------------------------------------------------------------------------------------------
    // UI handling

    private void setCheckmarks() {

        // Each case sets all ten checkmarks, one VISIBLE and nine INVISIBLE, so the result does
        // not depend on which mark was shown before. INVISIBLE keeps each mark's space, so rows do
        // not shift. A value with no case here leaves every mark as it was.
        switch (ethnicity) {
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
        }
    }
}
