/*
 * Builds a landscape asthma action plan of three full-screen panels, green, yellow and red, from
 * the shared MDModel user's medications, peak-flow thresholds and phone numbers. onCreateView
 * inflates the root layout. setupColorLayouts then inflates one item layout per zone, sizes it to
 * the screen minus the status bar, fills its labels through the matching setup*Zone method, and
 * adds the panels in green, yellow, red order. Medication sentences come from
 * getLabelTextWithPrefix and are styled by makeSectionOfTextBold and makeSectionOfTextUnderlined,
 * then wrapped in checkmark rows by createMedicationLabel. Taps expand or collapse each zone's
 * side bar, using the expandable view's tag as state and the sideLabels map for the labels that
 * fade in and out.
 */
package com.dorrirel.AsthmaMD.ui.tabs.action_plan.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.formulas.UserMeasurementsColor;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.model.enums.MedicationType;
import com.dorrirel.AsthmaMD.model.enums.MedicationZone;
import com.dorrirel.AsthmaMD.ui.animation.WidthScaleAnimation;
import com.dorrirel.AsthmaMD.ui.fragments.AsthmamdFragment;
import com.dorrirel.AsthmaMD.utils.AsthmaColor;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment that is also the click listener for every zone panel and every expandable side bar, so
 * onClick tells them apart by view id and identity.
 */
public class ActionPlanFragmentLandscape extends AsthmamdFragment implements View.OnClickListener {

    /**
     * Length in milliseconds shared by the width animations and the label fades, so side bar and
     * labels move in step.
     */
    private static final int ANIMATION_DURATION = 500;

    /**
     * Maps each zone panel to its zone, peak-flow and symptoms labels; filled once per zone during
     * setup and read on every expand and collapse.
     */
    private Map<View, List<View>> sideLabels = new HashMap<>();

    /**
     * Set in onCreateView before setupColorLayouts runs, because that method looks up the content
     * container inside it.
     */
    private ViewGroup rootView;

    /**
     * Zone panels built by setupColorLayouts; onClick compares clicked views against these by
     * identity to choose which side bar to collapse.
     */
    private View redView;
    private View yellowView;
    private View greenView;

    /**
     * Makes a portion of the input text bolded (if found within the input text).
     *
     * @param sb {@link SpannableStringBuilder} input text to modify
     * @param textToBold {@link String} text to bold (make sure it is present in the input text for styling)
     * @return modified input text (if applicable)
     */
    private static SpannableStringBuilder makeSectionOfTextBold(SpannableStringBuilder sb, final String textToBold){
        // Empty or whitespace-only text is skipped, so blank medication names add no span.
        if (textToBold.length() > 0 && !textToBold.trim().equals("")) {

            //for counting start/end indexes
            String testText = sb.toString();
            // indexOf finds only the first match, so a repeated name is styled once; for "Take my
            // Flovent" and "Flovent" the span covers indexes 8 to 15.
            int startingIndex = testText.indexOf(textToBold);
            int endingIndex = startingIndex + textToBold.length();

            // A missing match gives -1, and the span is then skipped, leaving the builder
            // unchanged.
            if (startingIndex >= 0 && endingIndex >= 0) {
                sb.setSpan(new StyleSpan(Typeface.BOLD), startingIndex, endingIndex, 0);
            }

        }
        // The same builder that was passed in is returned, so callers may ignore the result or
        // chain it.
        return sb;
    }


    /**
     * Makes a portion of the input text underlined (if found within the input text).
     *
     * @param sb {@link SpannableStringBuilder} input text to modify
     * @param textToUnderline {@link String} text to underline (make sure it is present in the input text for styling)
     * @return modified input text (if applicable)
     */
    private static SpannableStringBuilder makeSectionOfTextUnderlined(SpannableStringBuilder sb, final String textToUnderline){
        // Blank text is ignored in the same way as in makeSectionOfTextBold.
        if (textToUnderline.length() > 0 && !textToUnderline.trim().equals("")) {

            //for counting start/end indexes
            String testText = sb.toString();
            int startingIndex = testText.indexOf(textToUnderline);
            int endingIndex = startingIndex + textToUnderline.length();

            if (startingIndex >= 0 && endingIndex >= 0) {
                // The first match gets both blue text and an underline, giving phone numbers a
                // link-like look; later copies stay plain.
                sb.setSpan(new ForegroundColorSpan(Color.BLUE), startingIndex, endingIndex, 0);
                sb.setSpan(new UnderlineSpan(), startingIndex, endingIndex, 0);
            }
        }
        return sb;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching so the fragment manager can attach it; rootView must be set
        // before setupColorLayouts searches it.
        rootView = (ViewGroup)inflater.inflate(R.layout.action_plan_content_landscape, container, false);
        // Passing the container lets each zone layout get layout params from it, which
        // setupRedLayout and setupYellowLayout then change.
        setupColorLayouts(inflater, container);
        return rootView;
    }

    /*
     *  set up screen view
     */
    private void setupColorLayouts(LayoutInflater inflater, ViewGroup container) {
        // Each panel fills the full screen width and the height left after the status bar, so one
        // zone shows at a time as the content scrolls.
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels - getStatusBarHeight();

        // greenView is assigned and set up first because createMedicationLabel uses its
        // medications list as the inflate parent, including for the yellow and red rows.
        this.greenView = inflater.inflate(R.layout.action_plan_landscape_item, container, false);
        setupGreenLayout(greenView, width, height);

        this.yellowView = inflater.inflate(R.layout.action_plan_landscape_item, container, false);
        setupYellowLayout(yellowView, width, height);

        this.redView = inflater.inflate(R.layout.action_plan_landscape_item, container, false);
        setupRedLayout(redView, width, height);

        ViewGroup content = (ViewGroup) rootView.findViewById(R.id.action_plan_landscape_content);

        // Panels are added in green, yellow, red order, which sets their order on screen.
        content.addView(greenView);
        content.addView(yellowView);
        content.addView(redView);
    }

    /**
     * Sizes the red panel to the screen, registers it for collapse clicks, then fills its content.
     */
    private void setupRedLayout(View redView, int width, int height) {
        // Reuses the layout params made by inflation and overwrites only the size.
        ViewGroup.LayoutParams params = redView.getLayoutParams();
        params.height = height;
        params.width = width;

        redView.setLayoutParams(params);
        redView.setOnClickListener(this);

        setupRedZone();
    }

    /**
     * Same steps as setupRedLayout, applied to the yellow panel.
     */
    private void setupYellowLayout(View yellowView, int width, int height) {
        ViewGroup.LayoutParams params = yellowView.getLayoutParams();
        params.height = height;
        params.width = width;

        yellowView.setLayoutParams(params);
        yellowView.setOnClickListener(this);

        setupYellowZone();
    }

    /**
     * Unlike the other two zones, this handles inflation that produced no layout params by
     * creating new ones of the given size.
     */
    private void setupGreenLayout(View greenView, int width, int height) {
        ViewGroup.LayoutParams params = greenView.getLayoutParams();
        if(params != null){
            params.width = width;
            params.height = height;
        }else{
            params = new ViewGroup.LayoutParams(width, height);
        }

        greenView.setLayoutParams(params);
        greenView.setOnClickListener(this);

        setupGreenZone();
    }

    /**
     * Fills the green panel: controller medicines as a daily instruction, an optional pre-exercise
     * rescue line, and a fixed avoidance line.
     */
    private void setupGreenZone() {
        MDModel model = MDModel.getInstance(AppClass.applicationContext);
        MDUser user = model.user;

        ArrayList<MDMedication> medications = new ArrayList<MDMedication>();
        ArrayList<MDMedication> rescueMedications = new ArrayList<MDMedication>();
        ArrayList<MDMedication> controlMedications = new ArrayList<MDMedication>();
        // Only green-zone medications are sorted into controller and rescue lists; a medication of
        // another type is kept in neither.
        for (MDMedication med : model.user.medications) {
            if(med.medicationZone == MedicationZone.GREEN){
                medications.add(med);

                if(med.medicationType == MedicationType.ASTHMA_CONTROL){
                    controlMedications.add(med);
                }
                if(med.medicationType == MedicationType.ASTHMA_RESCUE){
                    rescueMedications.add(med);
                }
            }
        }

        //setup message label
        TextView messageLable = (TextView) greenView.findViewById(R.id.action_plan_message_label);
        messageLable.setText(Lang.localizedStringForKey("Prevent asthma symptoms every day:"));

        //setup expandable view
        View expandableView = greenView.findViewById(R.id.action_plan_expandable_view);
        // The tag points back to the zone panel so onClick can find which side bar to expand;
        // expandSideBarFor later replaces it with "expanded".
        expandableView.setTag(greenView);
        expandableView.setOnClickListener(this);
        expandableView.setBackgroundColor(AsthmaColor.GREEN);

        //set green image
        ImageView smileImage = (ImageView) greenView.findViewById(R.id.action_plan_smile_image);
        smileImage.setBackgroundResource(R.drawable.icon_action_plan_face_green);

        //set green zone labels
        List<View> greenSideLabels = new ArrayList<>();

        TextView zoneLabel = (TextView) greenView.findViewById(R.id.action_plan_zone_label);
        zoneLabel.setText(Lang.localizedStringForKey("DOING WELL"));
        greenSideLabels.add(zoneLabel);

        TextView peakFlowLabel = (TextView) greenView.findViewById(R.id.action_plan_peak_flow_label);
        // The threshold is cast to int, dropping any fraction, so 320.7 shows as "Peak Flow is 320
        // or more".
        peakFlowLabel.setText(String.format(Lang.localizedStringForKey("Peak Flow is %d or more"),  ((int) UserMeasurementsColor.pfGreenZone(user))));
        greenSideLabels.add(peakFlowLabel);

        // The list is stored before the symptoms label is added, but the map holds the same list
        // object, so the symptoms label still takes part in the fades.
        this.sideLabels.put(greenView, greenSideLabels);

        TextView symptomeLabel = (TextView) greenView.findViewById(R.id.action_plan_symptomes_label);
        String symptoms = Lang.localizedStringForKey("No cough, wheeze, chest tightness, or shortness of breath during  the day or night.");
        symptoms += "\n\n" + Lang.localizedStringForKey("Can do usual activities.");
        symptomeLabel.setText(symptoms);
        greenSideLabels.add(symptomeLabel);

        //Setup medications list
        String labelString = "";
        List<String> highlightArray = new ArrayList<>();

        // With controller medicines, each shows as its name plus prescriptionString, joined by
        // commas after "Take my"; with none, a generic reminder is shown.
        if(controlMedications.size() > 0){
            List<String> names = new ArrayList<>();
            for(MDMedication control : controlMedications){
                names.add(control.name+" "+control.prescriptionString());
            }
            labelString =  Lang.localizedStringForKey("Take my") + " " + TextUtils.join(", ", names);
            // Only the names are bolded, not the prescription text after them.
            highlightArray = getHighlightTextArray(controlMedications);
        }else{
            labelString =  Lang.localizedStringForKey("Take my controller medicines every day.");
        }

        ViewGroup medicationsGroup = (ViewGroup) greenView.findViewById(R.id.action_plan_medications_list);
        SpannableStringBuilder controlHighlights = new SpannableStringBuilder(labelString);
        if(highlightArray.size() > 0){
            for(String highlight : highlightArray){
                makeSectionOfTextBold(controlHighlights, highlight);
            }
        }

        View controlMedLabel = createMedicationLabel(controlHighlights);
        medicationsGroup.addView(controlMedLabel);

        // Rescue names are gathered before the size check; an empty list gives an empty highlight
        // list and no rescue row is added.
        highlightArray = getHighlightTextArray(rescueMedications);
        if (rescueMedications.size() > 0) {
            // With one rescue medicine, dose 2, PUFF form and frequency 2, this gives "Before
            // exercise, take 2 puffs of <name> 2/day.", assuming floatParamToString renders 2.0 as
            // "2".
            labelString = getLabelTextWithPrefix(Lang.localizedStringForKey("Before exercise, take "), rescueMedications);
            SpannableStringBuilder rescueHighlights = new SpannableStringBuilder(labelString);
            if(highlightArray.size() > 0){
                for(String highlight : highlightArray){
                    makeSectionOfTextBold(rescueHighlights, highlight);
                }
            }

            View rescueMedLabel = createMedicationLabel(rescueHighlights);
            medicationsGroup.addView(rescueMedLabel);
        }

        // The avoidance row is always added last, whatever medications exist.
        View avoidMedLabel = createMedicationLabel(Lang.localizedStringForKey("Avoid things that make my asthma worse."));
        medicationsGroup.addView(avoidMedLabel);

    }

    /**
     * Fills the yellow panel: a rescue line, a controller line, an optional doctor call line and a
     * fixed follow-up line.
     */
    private void setupYellowZone() {
        MDModel model = MDModel.getInstance(AppClass.applicationContext);
        MDUser user = model.user;

        ArrayList<MDMedication> medications = new ArrayList<MDMedication>();
        ArrayList<MDMedication> rescueMedications = new ArrayList<MDMedication>();
        ArrayList<MDMedication> controlMedications = new ArrayList<MDMedication>();
        // Same zone and type split as the green zone, filtered on YELLOW.
        for (MDMedication med : model.user.medications) {
            if(med.medicationZone == MedicationZone.YELLOW){
                medications.add(med);

                if(med.medicationType == MedicationType.ASTHMA_CONTROL){
                    controlMedications.add(med);
                }
                if(med.medicationType == MedicationType.ASTHMA_RESCUE){
                    rescueMedications.add(med);
                }
            }
        }

        //setup message label
        TextView messageLable = (TextView) yellowView.findViewById(R.id.action_plan_message_label);
        messageLable.setText(Lang.localizedStringForKey("Caution! Continue taking  every day controller medicines, and:"));

        //setup expandable view
        View expandableView = yellowView.findViewById(R.id.action_plan_expandable_view);
        expandableView.setTag(yellowView);
        expandableView.setOnClickListener(this);
        expandableView.setBackgroundColor(AsthmaColor.YELLOW);

        //set yellow image
        ImageView smileImage = (ImageView) yellowView.findViewById(R.id.action_plan_smile_image);
        smileImage.setBackgroundResource(R.drawable.icon_action_plan_face_yellow);

        //set yellow zone labels
        List<View> yellowSideLabels = new ArrayList<>();

        TextView zoneLabel = (TextView) yellowView.findViewById(R.id.action_plan_zone_label);
        zoneLabel.setText(Lang.localizedStringForKey("GETTING WORSE"));
        yellowSideLabels.add(zoneLabel);

        TextView peakFlowLabel = (TextView) yellowView.findViewById(R.id.action_plan_peak_flow_label);
        // The range runs from the yellow threshold to the green one, both truncated to int,
        // matching the red and green labels that use the same two values.
        peakFlowLabel.setText(String.format(Lang.localizedStringForKey("Peak Flow is %d-%d"), ((int) UserMeasurementsColor.pfYellowZone(user)), ((int) UserMeasurementsColor.pfGreenZone(user))));
        yellowSideLabels.add(peakFlowLabel);

        this.sideLabels.put(yellowView, yellowSideLabels);

        TextView symptomeLabel = (TextView) yellowView.findViewById(R.id.action_plan_symptomes_label);
        String symptoms = Lang.localizedStringForKey("Cough, wheeze, chest tightness, shortness of breath.");
        symptoms += "\n\n" + Lang.localizedStringForKey("Waking at night due to asthma symptoms.");
        symptoms += "\n\n" + Lang.localizedStringForKey("Can do some, but not all, usual activities.");
        symptomeLabel.setText(symptoms);
        yellowSideLabels.add(symptomeLabel);

        //Setup medications list
        String labelString = "";
        ViewGroup medicationsGroup = (ViewGroup) yellowView.findViewById(R.id.action_plan_medications_list);
        List<String> highlightArray = new ArrayList<>();

        // Each medicine row falls back to a generic sentence when its list is empty.
        if(rescueMedications.size() > 0){
            labelString =  getLabelTextWithPrefix(Lang.localizedStringForKey("Take "), rescueMedications);
            highlightArray = getHighlightTextArray(rescueMedications);
        }else{
            labelString =  Lang.localizedStringForKey("Take my rescue medicine.");
        }

        SpannableStringBuilder rescueHighlights = new SpannableStringBuilder(labelString);
        if(highlightArray.size() > 0){
            for(String highlight : highlightArray){
                makeSectionOfTextBold(rescueHighlights, highlight);
            }
        }

        View rescueMedLabel = createMedicationLabel(rescueHighlights);
        medicationsGroup.addView(rescueMedLabel);

        // highlightArray is replaced only when controller medicines exist; otherwise it still
        // holds rescue names, and they are looked for in the generic sentence, where
        // makeSectionOfTextBold styles only names it actually finds.
        if(controlMedications.size() > 0){
            labelString =  getLabelTextWithPrefix(Lang.localizedStringForKey("Take "), controlMedications);
            highlightArray = getHighlightTextArray(controlMedications);
        }else{
            labelString =  Lang.localizedStringForKey("Take my controller medicine.");
        }

        SpannableStringBuilder controlHighlights = new SpannableStringBuilder(labelString);
        if(highlightArray.size() > 0){
            for(String highlight : highlightArray){
                makeSectionOfTextBold(controlHighlights, highlight);
            }
        }

        View controlMedLabel = createMedicationLabel(controlHighlights);
        medicationsGroup.addView(controlMedLabel);

        String doctorPhone = model.user.getDoctorPhone();
        // The call row appears only when a non-empty doctor phone is stored, and only the number
        // is underlined in blue.
        if(doctorPhone != null && doctorPhone.length() > 0){
            labelString = String.format("%s %s", Lang.localizedStringForKey("Call"), doctorPhone);
            SpannableStringBuilder sb = new SpannableStringBuilder(labelString);
            sb = makeSectionOfTextUnderlined(sb, doctorPhone);

            View doctorPhoneLabel = createMedicationLabel(sb);
            medicationsGroup.addView(doctorPhoneLabel);
        }

        // This sentence is passed straight to the label without a Lang lookup.
        View continueLabel = createMedicationLabel("Continue using quick relief medicine every 4 hours as needed. Call provider if not improving in 2 days.");
        medicationsGroup.addView(continueLabel);
    }

    /**
     * Fills the red panel: rescue instructions, call numbers, and the danger title and message
     * shown only in this zone.
     */
    private void setupRedZone() {
        MDModel model = MDModel.getInstance(AppClass.applicationContext);
        MDUser user = model.user;

        ArrayList<MDMedication> medications = new ArrayList<MDMedication>();
        for (MDMedication med : model.user.medications) {
            // Only red-zone rescue medications are used here; red-zone controllers are left out.
            if(med.medicationZone == MedicationZone.RED && med.medicationType == MedicationType.ASTHMA_RESCUE){
                medications.add(med);
            }
        }

        //setup message label
        TextView messageLable = (TextView) redView.findViewById(R.id.action_plan_message_label);
        messageLable.setText(Lang.localizedStringForKey("Medical Alert! Get help!"));

        //setup expandable view
        View expandableView = redView.findViewById(R.id.action_plan_expandable_view);
        expandableView.setTag(redView);
        expandableView.setOnClickListener(this);
        expandableView.setBackgroundColor(AsthmaColor.RED);

        //set red image
        ImageView smileImage = (ImageView) redView.findViewById(R.id.action_plan_smile_image);
        smileImage.setBackgroundResource(R.drawable.icon_action_plan_face_red);

        //set red zone labels
        List<View> redSideLabels = new ArrayList<>();

        TextView zoneLabel = (TextView) redView.findViewById(R.id.action_plan_zone_label);
        zoneLabel.setText(Lang.localizedStringForKey("MEDICAL ALERT"));
        redSideLabels.add(zoneLabel);

        TextView peakFlowLabel = (TextView) redView.findViewById(R.id.action_plan_peak_flow_label);
        // Shows the yellow threshold, truncated to int, as the upper bound for this zone.
        peakFlowLabel.setText(String.format(Lang.localizedStringForKey("Peak Flow less then %d"), ((int) UserMeasurementsColor.pfYellowZone(user))));
        redSideLabels.add(peakFlowLabel);

        this.sideLabels.put(redView, redSideLabels);

        TextView symptomeLabel = (TextView) redView.findViewById(R.id.action_plan_symptomes_label);
        String symptoms = Lang.localizedStringForKey("Very short of breath.");
        symptoms += "\n\n" + Lang.localizedStringForKey("Quick-relief medicines have not helped.");
        symptoms += "\n\n" + Lang.localizedStringForKey("Cannot do usual activities.");
        symptoms += "\n\n" + Lang.localizedStringForKey("Symptoms are same or get worse after 24 hours in Yellow Zone.");
        symptomeLabel.setText(symptoms);
        redSideLabels.add(symptomeLabel);

        //Setup medications list
        String labelString = "";
        ViewGroup medicationsGroup = (ViewGroup) redView.findViewById(R.id.action_plan_medications_list);
        List<String> highlightArray = new ArrayList<>();

        if(medications.size() > 0){
            // The prefix ends in a space because getLabelTextWithPrefix appends the first dose
            // directly after it.
            labelString =  getLabelTextWithPrefix(Lang.localizedStringForKey("Take every 30 minutes "), medications);
            highlightArray = getHighlightTextArray(medications);
        }else{
            labelString =  Lang.localizedStringForKey("Take your rescue medicines");
        }

        SpannableStringBuilder rescueHighlights = new SpannableStringBuilder(labelString);
        if(highlightArray.size() > 0){
            for(String highlight : highlightArray){
                makeSectionOfTextBold(rescueHighlights, highlight);
            }
        }

        View rescueMedLabel = createMedicationLabel(rescueHighlights);
        medicationsGroup.addView(rescueMedLabel);

        String doctorPhone = model.user.getDoctorPhone();
        String erPhone = model.user.getEmergencyPhone();

        // With a doctor phone both numbers are listed and underlined; otherwise only the emergency
        // number is shown.
        if(doctorPhone != null && doctorPhone.length() > 0){
            labelString = String.format("%s %s or %s", Lang.localizedStringForKey("Call"), doctorPhone, erPhone);
            SpannableStringBuilder sb = new SpannableStringBuilder(labelString);
            sb = makeSectionOfTextUnderlined(sb, doctorPhone);
            // Each underline call searches for the first match only, so if both numbers are the
            // same text the same span range is styled twice.
            sb = makeSectionOfTextUnderlined(sb, erPhone);

            View doctorPhoneLabel = createMedicationLabel(sb);
            medicationsGroup.addView(doctorPhoneLabel);
        }else{
            labelString = String.format("%s %s", Lang.localizedStringForKey("Call"), erPhone);
            View doctorPhoneLabel = createMedicationLabel(makeSectionOfTextUnderlined(new SpannableStringBuilder(labelString), erPhone));
            medicationsGroup.addView(doctorPhoneLabel);
        }

        //setup red zone alert text
        TextView redAlertTitle = (TextView) redView.findViewById(R.id.action_plan_red_alert_title);
        // The alert title and message are made visible only in this zone; the green and yellow
        // setup never change them.
        redAlertTitle.setText(Lang.localizedStringForKey("Danger! Get help immediately!"));
        redAlertTitle.setVisibility(View.VISIBLE);

        TextView redAlertMessage = (TextView) redView.findViewById(R.id.action_plan_red_alert_message);
        // Five parts joined by spaces, with the emergency number placed before each of the two
        // localized condition sentences.
        String alertString = String.format("%s %s %s %s %s",
                Lang.localizedStringForKey("Call"),
                erPhone,
                Lang.localizedStringForKey("if trouble walking or talking due to shortness of breath or if lips or fingernails are gray or blue. For child, call"),
                erPhone,
                Lang.localizedStringForKey("if skin is sucked in around neck and ribs during breaths or child doesn't respond normally."));

        redAlertMessage.setText(alertString);
        redAlertMessage.setVisibility(View.VISIBLE);
    }

    /*
     *   override base class methods
     */
    @Override protected void updateTopPanel() {}

    @Override
    public void onStart() {
        super.onStart();

        // Logs a screen-view analytics event each time the fragment starts, including returns from
        // the background.
        FlurryAgent.logEvent("ACTION_PLAN_LANDSCAPE_SCREEN");
    }

    @Override
    public void reloadData() {}

    @Override
    public void onClick(View v) {
        // A tap on a side bar expands it; a tap elsewhere on a panel reaches the panel's own
        // listener and collapses that panel's side bar.
        if(v.getId() == R.id.action_plan_expandable_view){
            // After expansion the tag is the String "expanded", so further taps on an open side
            // bar fail this check and do nothing.
            if( v.getTag() instanceof View){
                expandSideBarFor((View)v.getTag());

            }
        }else{
            if(v == this.greenView){
                collapseSideBarFor(greenView);

            }else if(v == this.yellowView){
                collapseSideBarFor(yellowView);

            }else if(v == this.redView){
                collapseSideBarFor(redView);
            }
        }
    }

    /**
     * The side bar's tag is both its open flag and its link back to the zone, so a repeat expand
     * is ignored.
     */
    private void expandSideBarFor(View zoneView) {
        View expandedView = zoneView.findViewById(R.id.action_plan_expandable_view);
        if(!"expanded".equals(expandedView.getTag())){
            // The animation takes the side bar and the factors 1.0 and 5.0, while collapse uses
            // 1.0 and 0.2.
            Animation expansion = new WidthScaleAnimation(expandedView, 1.0f, 5.0f);

            expansion.setDuration(ActionPlanFragmentLandscape.ANIMATION_DURATION);
            expandedView.startAnimation(expansion);
            // Marking the tag stops a second expand and allows collapse; it also means onClick can
            // no longer reach this zone through the side bar.
            expandedView.setTag("expanded");

            // Each side label is set visible and faded in from alpha 0 to 1, and setFillAfter
            // keeps it opaque after the animation ends.
            for(View v : this.sideLabels.get(zoneView)){
                Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(ActionPlanFragmentLandscape.ANIMATION_DURATION);
                fadeIn.setFillAfter( true );

                v.setVisibility(View.VISIBLE);
                v.startAnimation(fadeIn);
            }
        }
    }

    /**
     * Does nothing unless the side bar is expanded, so taps on a collapsed panel are ignored.
     */
    private void collapseSideBarFor(View zoneView) {
        View expandedView = zoneView.findViewById(R.id.action_plan_expandable_view);
        if("expanded".equals(expandedView.getTag())){
            Animation collapse =  new WidthScaleAnimation(expandedView, 1.0f, 0.2f);

            collapse.setDuration(ActionPlanFragmentLandscape.ANIMATION_DURATION);
            expandedView.startAnimation(collapse);
            // Putting the zone panel back as the tag re-arms the side bar, so the next tap on it
            // expands again.
            expandedView.setTag(zoneView);

            for(View v : this.sideLabels.get(zoneView)){
                Animation out = new AlphaAnimation(1.0f, 0.0f);
                out.setDuration(ActionPlanFragmentLandscape.ANIMATION_DURATION);
                out.setFillAfter(true);

                // Labels fade to alpha 0 and stay there through setFillAfter, but their visibility
                // stays VISIBLE.
                v.startAnimation(out);
            }
        }
    }

    /**
     * Returns medication names in list order for bolding; dose text is not included.
     */
    private List<String> getHighlightTextArray(List<MDMedication> medications){
        List<String> highlightTextArr = new ArrayList<>();
        for(MDMedication med : medications){
            highlightTextArr.add(med.name);
        }
        return highlightTextArr;
    }

    /**
     * Appends one phrase per medication to the prefix: dose, unit word, "of", name and frequency
     * per day, or name plus "as needed" when takenAsNeededSet is true.
     */
    private String getLabelTextWithPrefix(String prefix, List<MDMedication> medications){
        String labelText = prefix;
        List<String> highlightTextArr = new ArrayList<>();

        for(MDMedication med : medications){
            String metters = "";
            // The singular unit is chosen only when the dose is exactly 1, so 0.5 or 1.5 use the
            // plural; SPRAY always uses the same word.
            float dailyDosage =  med.selectedDose;

            // Form types with no case here leave the unit empty, producing a double space between
            // dose and "of".
            switch(med.selectedFormType){
                case PILLS:
                    metters = dailyDosage == 1 ? Lang.localizedStringForKey("pill") : Lang.localizedStringForKey("pills");
                    break;

                case SPRAY:
                    metters = Lang.localizedStringForKey("spray");
                    break;

                case PUFF:
                    metters = dailyDosage == 1 ? Lang.localizedStringForKey("puff") : Lang.localizedStringForKey("puffs");
                    break;

                case TSP:
                    metters = dailyDosage == 1 ? Lang.localizedStringForKey("liq") : Lang.localizedStringForKey("liqs");
                    break;

                case TAB:
                    metters = dailyDosage == 1 ? Lang.localizedStringForKey("tab") : Lang.localizedStringForKey("tabs");
                    break;

                case VIAL:
                    metters = dailyDosage == 1 ? Lang.localizedStringForKey("inh") : Lang.localizedStringForKey("inhs");
                    break;

                case LIQUID:
                    metters = dailyDosage == 1 ? Lang.localizedStringForKey("liq") : Lang.localizedStringForKey("liqs");
                    break;
            }

            if(!med.takenAsNeededSet){
                labelText += String.format("%s %s %s %s %d/%s", MDMedication.floatParamToString(dailyDosage), metters, Lang.localizedStringForKey("of"), med.name, med.frequency, Lang.localizedStringForKey("day"));
            }else{
                labelText += String.format("%s %s", med.name, Lang.localizedStringForKey("as needed"));
            }

            //update separator
            if(med == medications.get(medications.size()-1)){
                labelText += ".";
            }else{
                labelText += ", ";
            }

            highlightTextArr.add(MDMedication.floatParamToString(dailyDosage));
            highlightTextArr.add(med.name);
        }

        return labelText;
    }

    /**
     * Builds one checkmark row holding the given text; a Spannable keeps its bold or underline
     * spans when set on the TextView.
     */
    private View createMedicationLabel(CharSequence text) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The green panel's medications list serves only as the parent for layout params, because
        // attachToRoot is false; callers add the row to their own zone's list.
        ViewGroup root = (ViewGroup) this.greenView.findViewById(R.id.action_plan_medications_list);

        View medLabel = inflater.inflate(R.layout.action_plan_landscape_med_label, root, false);

        ImageView image = (ImageView) medLabel.findViewById(R.id.action_plan_checkmark);
        image.setBackgroundResource(R.drawable.icon_action_plan_checkmark);

        TextView textView = (TextView) medLabel.findViewById(R.id.action_plan_medication_text);
        textView.setText(text);

        return medLabel;
    }

    /**
     * Looks up the platform status_bar_height dimension by name and returns 0 when it is not
     * found, so the panel height then uses the full display height.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 for a missing resource, so only a positive id is read.
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

}
