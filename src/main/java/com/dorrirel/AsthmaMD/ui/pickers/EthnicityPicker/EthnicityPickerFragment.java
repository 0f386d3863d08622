/*
 * Dialog that lists ten ethnicity rows and marks the current choice with a checkmark. newInstance
 * hands the fragment its starting value and delegate. onCreateView then fills each label from the
 * enum, routes every row's click to this fragment, caches the ten checkmark views and draws the
 * marks. A tap maps the row's view id to an enum value, reports it to the delegate when one is
 * set, and redraws the marks. The selection survives recreation through the saved-state bundle
 * under the key "ethnicity", while the delegate lives only in a field and is never written to the
 * bundle.
 */
package com.dorrirel.AsthmaMD.ui.pickers.EthnicityPicker;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.enums.UserEthnicity;
import com.dorrirel.AsthmaMD.utils.Lang;

public class EthnicityPickerFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Builds the fragment with its no-argument constructor and passes the starting value and
     * delegate through initialize rather than through an arguments bundle, so both exist only on
     * this instance.
     */
    public static DialogFragment newInstance(UserEthnicity ethnicity, EthnicityPickerDelegate delegate) {
        EthnicityPickerFragment frag = new EthnicityPickerFragment();
        frag.initialize(ethnicity, delegate);
        return frag;
    }

    /**
     * Plain field assignment; nothing is drawn here because the checkmark views do not exist until
     * onCreateView runs.
     */
    private void initialize(UserEthnicity ethnicity, EthnicityPickerDelegate delegate) {
        this.delegate = delegate;
        this.ethnicity = ethnicity;
    }

    /**
     * Receives each tap's result; may be null, in which case onClick still updates the marks but
     * reports nothing.
     */
    private EthnicityPickerDelegate delegate;
    /**
     * Current selection: set by newInstance, replaced from the saved bundle on recreation, and
     * overwritten by each tap. setCheckmarks switches on it, so it must be non-null by the time
     * the view is built, since a null enum in a switch throws NullPointerException.
     */
    private UserEthnicity ethnicity;

    /**
     * One checkmark per row, all null until onCreateView assigns them; setCheckmarks reads all
     * ten, so it may run only after those assignments.
     */
    private ImageView africanCheckmark;
    private ImageView arabCheckmark;
    private ImageView asianCheckmark;
    private ImageView blackCheckmark;
    private ImageView europeanCheckmark;
    private ImageView farEastAsianCheckmark;
    private ImageView hispanicCheckmark;
    private ImageView southAsianCheckmark;
    private ImageView otherCheckmark;
    private ImageView whiteCheckmark;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached by the fragment machinery,
        // not by this call.
        View v = inflater.inflate(R.layout.pick_etnicity, container, false);

        // A saved value takes precedence over the one passed to newInstance, so after recreation
        // the last tapped row stays marked instead of reverting to the initial choice.
        if (savedInstanceState != null) {
            this.ethnicity = (UserEthnicity) savedInstanceState.getSerializable("ethnicity");
        }

        // Label text comes from each enum constant's getString, so the text shown for a row comes
        // from the same constant that onClick assigns when that row is tapped.
        TextView africanLabel = (TextView) v.findViewById(R.id.picker_etnicity_african_label);
        africanLabel.setText(UserEthnicity.ETHNICITY_AFRICAN.getString());

        TextView arabLabel = (TextView) v.findViewById(R.id.picker_etnicity_arab_label);
        arabLabel.setText(UserEthnicity.ETHNICITY_ARAB.getString());

        TextView southAsianLabel = (TextView) v.findViewById(R.id.picker_etnicity_asian_south_asian_label);
        southAsianLabel.setText(UserEthnicity.ETHNICITY_ASIAN_SOUTH_ASIAN.getString());

        TextView farEastAsianLabel = (TextView) v.findViewById(R.id.picker_etnicity_asian_far_east_asian_label);
        farEastAsianLabel.setText(UserEthnicity.ETHNICITY_ASIAN_FAR_EAST_ASIAN.getString());

        TextView asianLabel = (TextView) v.findViewById(R.id.picker_etnicity_asian_label);
        asianLabel.setText(UserEthnicity.ETHNICITY_ASIAN.getString());

        TextView blackLabel = (TextView) v.findViewById(R.id.picker_etnicity_black_label);
        blackLabel.setText(UserEthnicity.ETHNICITY_BLACK.getString());

        TextView europeanLabel = (TextView) v.findViewById(R.id.picker_etnicity_european_label);
        europeanLabel.setText(UserEthnicity.ETHNICITY_EUROPEAN.getString());

        TextView hispanicLabel = (TextView) v.findViewById(R.id.picker_etnicity_hispanic_label);
        hispanicLabel.setText(UserEthnicity.ETHNICITY_HISPANIC.getString());

        TextView whiteLabel = (TextView) v.findViewById(R.id.picker_etnicity_white_label);
        whiteLabel.setText(UserEthnicity.ETHNICITY_WHITE.getString());

        TextView otherLabel = (TextView) v.findViewById(R.id.picker_etnicity_other_label);
        otherLabel.setText(UserEthnicity.ETHNICITY_OTHER_OR_NOT_LISTED.getString());

        // The whole row container is clickable, not just its checkmark; all ten rows share this
        // fragment as listener and onClick distinguishes them by view id.
        RelativeLayout africanLayout = (RelativeLayout) v.findViewById(R.id.picker_etnicity_african_layout);
        africanLayout.setOnClickListener(this);

        RelativeLayout arabLayout = (RelativeLayout) v.findViewById(R.id.picker_etnicity_arab_layout);
        arabLayout.setOnClickListener(this);

        RelativeLayout southAsianLayout = (RelativeLayout) v.findViewById(R.id.picker_etnicity_asian_south_asian_layout);
        southAsianLayout.setOnClickListener(this);

        RelativeLayout farEastAsianLayout = (RelativeLayout) v.findViewById(R.id.picker_etnicity_asian_far_east_asian_layout);
        farEastAsianLayout.setOnClickListener(this);

        RelativeLayout asianLayout = (RelativeLayout) v.findViewById(R.id.picker_etnicity_asian_layout);
        asianLayout.setOnClickListener(this);

        RelativeLayout blackLayout = (RelativeLayout) v.findViewById(R.id.picker_etnicity_black_layout);
        blackLayout.setOnClickListener(this);

        RelativeLayout europeanLayout = (RelativeLayout) v.findViewById(R.id.picker_etnicity_european_layout);
        europeanLayout.setOnClickListener(this);

        RelativeLayout hispanicLayout = (RelativeLayout) v.findViewById(R.id.picker_etnicity_hispanic_layout);
        hispanicLayout.setOnClickListener(this);

        RelativeLayout whiteLayout = (RelativeLayout) v.findViewById(R.id.picker_etnicity_white_layout);
        whiteLayout.setOnClickListener(this);

        RelativeLayout otherLayout = (RelativeLayout) v.findViewById(R.id.picker_etnicity_other_layout);
        otherLayout.setOnClickListener(this);

        // Cached in fields so setCheckmarks can toggle visibility on every tap without repeating
        // the lookups.
        africanCheckmark = (ImageView) v.findViewById(R.id.picker_etnicity_african_checkmark);
        arabCheckmark = (ImageView) v.findViewById(R.id.picker_etnicity_arab_checkmark);
        southAsianCheckmark = (ImageView) v.findViewById(R.id.picker_etnicity_asian_south_asian_checkmark);
        farEastAsianCheckmark = (ImageView) v.findViewById(R.id.picker_etnicity_asian_far_east_asian_checkmark);
        asianCheckmark = (ImageView) v.findViewById(R.id.picker_etnicity_asian_checkmark);
        blackCheckmark = (ImageView) v.findViewById(R.id.picker_etnicity_black_checkmark);
        europeanCheckmark = (ImageView) v.findViewById(R.id.picker_etnicity_european_checkmark);
        hispanicCheckmark = (ImageView) v.findViewById(R.id.picker_etnicity_hispanic_checkmark);
        whiteCheckmark = (ImageView) v.findViewById(R.id.picker_etnicity_white_checkmark);
        otherCheckmark = (ImageView) v.findViewById(R.id.picker_etnicity_other_checkmark);

        // Draws the initial or restored selection; this must follow the checkmark assignments
        // above, or setCheckmarks would touch null fields.
        setCheckmarks();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is looked up through Lang with the key "Ethnicity" and set on every resume, so
        // it is reapplied each time the dialog returns to the foreground.
        getDialog().setTitle(Lang.localizedStringForKey("Ethnicity"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Enum constants are Serializable, so the selection can be stored directly; the key must
        // match the one read back in onCreateView.
        outState.putSerializable("ethnicity", this.ethnicity);
    }

    @Override
    public void onClick(View view) {
        // Maps the tapped row's id to its enum value. For example, tapping the Hispanic row yields
        // picker_etnicity_hispanic_layout, sets ETHNICITY_HISPANIC, sends that to the delegate,
        // and leaves only hispanicCheckmark visible. An id matching no branch leaves the selection
        // unchanged.
        int id = view.getId();
        if (id == R.id.picker_etnicity_white_layout) {
            this.ethnicity = UserEthnicity.ETHNICITY_WHITE;
        }
        else if (id == R.id.picker_etnicity_black_layout) {
            this.ethnicity = UserEthnicity.ETHNICITY_BLACK;
        }
        else if (id == R.id.picker_etnicity_asian_layout) {
            this.ethnicity = UserEthnicity.ETHNICITY_ASIAN;
        }
        else if (id == R.id.picker_etnicity_african_layout) {
            this.ethnicity = UserEthnicity.ETHNICITY_AFRICAN;
        }
        else if (id == R.id.picker_etnicity_arab_layout) {
            this.ethnicity = UserEthnicity.ETHNICITY_ARAB;
        }
        else if (id == R.id.picker_etnicity_asian_far_east_asian_layout) {
            this.ethnicity = UserEthnicity.ETHNICITY_ASIAN_FAR_EAST_ASIAN;
        }
        else if (id == R.id.picker_etnicity_asian_south_asian_layout) {
            this.ethnicity = UserEthnicity.ETHNICITY_ASIAN_SOUTH_ASIAN;
        }
        else if (id == R.id.picker_etnicity_european_layout) {
            this.ethnicity = UserEthnicity.ETHNICITY_EUROPEAN;
        }
        else if (id == R.id.picker_etnicity_hispanic_layout) {
            this.ethnicity = UserEthnicity.ETHNICITY_HISPANIC;
        }
        else if (id == R.id.picker_etnicity_other_layout) {
            this.ethnicity = UserEthnicity.ETHNICITY_OTHER_OR_NOT_LISTED;
        }

        // Runs on every tap, including a repeated tap on the already marked row. The dialog is not
        // dismissed here, so each change the user makes is reported in turn.
        if (this.delegate != null) {
            this.delegate.ethnicitySelected(ethnicity);
        }

        // Redraws after the delegate call, so the new mark appears once the delegate has returned.
        setCheckmarks();
    }

    /**
     * Each case shows exactly one checkmark and hides the other nine, so only one row appears
     * selected at a time. INVISIBLE keeps each hidden image's space in the layout, so rows do not
     * shift as the mark moves. An enum constant with no case here leaves every checkmark as it
     * was.
     */
    private void setCheckmarks() {
        // Switches on the enum instead of comparing ids because the selection can arrive from
        // newInstance or the saved bundle as well as from a tap.
        switch (this.ethnicity) {
            // The ten cases share one pattern, and the order of the calls within each case does
            // not matter, because only the final visibility of each view is kept.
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

            // The catch-all choice is handled like any other row: its own checkmark is shown and
            // all the others are hidden.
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
