/*
 * Builds a landscape asthma action plan as three full-screen panels for the green, yellow and red
 * zones, filled from the user's medications, peak-flow thresholds and phone numbers held in
 * MDModel. onCreateView inflates the root once and caches it. For each zone it inflates a panel
 * sized to the display minus the status bar, then runs that zone's setup method, which fills the
 * labels and records the side labels to animate in sideLabels. Each zone's expandable strip
 * carries a view tag. The tag holds either the zone panel or the marker "expanded", and onClick
 * uses it to choose between widening the strip with a label fade-in and narrowing it with a
 * fade-out. A zone setup method may run only after its panel field is assigned, and after green is
 * assigned, because medication labels are inflated against green's medication list.
 */
package com.dorrirel.AsthmaMD.ui.actionPlan;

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
import com.dorrirel.AsthmaMD.formulas.PeakFlowColor;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.ui.animation.WidthScaleAnimation;
import com.dorrirel.AsthmaMD.ui.fragments.AsthmamdFragment;
import com.dorrirel.AsthmaMD.utils.AsthmaColor;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionPlanFragmentLandscape extends AsthmamdFragment implements View.OnClickListener {

    /**
     * Duration in milliseconds shared by the width animation and the label fades, so the strip and
     * its labels finish changing together.
     */
    private static final int ANIMATION_DURATION = 500;

    /**
     * Zone panel roots. They are compared by reference in onClick and used as keys in sideLabels,
     * so each must stay the same instance for the fragment's life.
     */
    private View green;
    private View yellow;
    private View red;

    /**
     * Root view cached across onCreateView calls, so the zones and their medication lines are
     * built only once per fragment instance.
     */
    private ViewGroup v;

    /**
     * For each zone panel, the labels that fade in when its strip expands and fade out when it
     * collapses. Filled by the three setup methods.
     */
    private Map<View, List<View>> sideLabels = new HashMap<View, List<View>>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On the first call, everything is built. Later calls reuse the cached tree.
        if (v == null) {
            v = (ViewGroup) inflater.inflate(R.layout.action_plan_content_landscape, container, false);

            // Each panel takes the full screen width and the height below the status bar. For
            // example, an 800-pixel-high display with a 48-pixel status bar gives 752-pixel-high
            // panels.
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels - getStatusBarHeight();

            // Green
            green = inflater.inflate(R.layout.action_plan_landscape_item, container, false);
            // Inflating with attachToRoot false may leave the params null, for example when
            // container is null. In that case a fresh LayoutParams with the same size is created.
            ViewGroup.LayoutParams zoneParams = green.getLayoutParams();
            if (zoneParams != null) {
                zoneParams.width = width;
                zoneParams.height = height;
            } else {
                zoneParams = new ViewGroup.LayoutParams(width, height);
            }
            green.setLayoutParams(zoneParams);
            green.setOnClickListener(this);

            // Must run after green is assigned, because setupGreenZone and createMedicationLabel
            // both read the green field.
            setupGreenZone();

            // Yellow
            yellow = inflater.inflate(R.layout.action_plan_landscape_item, container, false);
            zoneParams = yellow.getLayoutParams();
            if (zoneParams != null) {
                zoneParams.height = height;
                zoneParams.width = width;
            } else {
                zoneParams = new ViewGroup.LayoutParams(width, height);
            }
            yellow.setLayoutParams(zoneParams);
            yellow.setOnClickListener(this);

            setupYellowZone();

            // Red
            red = inflater.inflate(R.layout.action_plan_landscape_item, container, false);
            zoneParams = red.getLayoutParams();
            if (zoneParams != null) {
                zoneParams.height = height;
                zoneParams.width = width;
            } else {
                zoneParams = new ViewGroup.LayoutParams(width, height);
            }
            red.setLayoutParams(zoneParams);
            red.setOnClickListener(this);

            setupRedZone();

            // Panels are added in green, yellow, red order, which is the order they appear in the
            // landscape container.
            ViewGroup content = (ViewGroup)v.findViewById(R.id.action_plan_landscape_content);
            content.addView(green);
            content.addView(yellow);
            content.addView(red);
        } else {
            // The cached view may still be attached to a previous container. Detaching it first
            // lets the framework add it again without a "child already has a parent" error.
            if (v.getParent() != null) {
                ((ViewGroup)v.getParent()).removeView(v);
            }
        }
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logged on every onStart, so returning to the screen counts again.
        FlurryAgent.logEvent("ACTION_PLAN_LANDSCAPE_SCREEN");
    }

    /**
     * Fills the green panel with every-day guidance. It writes a controller line (listing green
     * controller medicines or a generic sentence), a pre-exercise line only if green rescue
     * medicines exist, and a closing line about avoiding triggers.
     */
    private void setupGreenZone() {
        MDModel model = MDModel.getInstance(AppClass.applicationContext);
        PeakFlowColor pfColor = new PeakFlowColor(model.user);

        ArrayList<MDMedication> medications = new ArrayList<MDMedication>();
        ArrayList<MDMedication> rescueMedications = new ArrayList<MDMedication>();
        ArrayList<MDMedication> controlMedications = new ArrayList<MDMedication>();
        // A medication is kept only if its zone is GREEN. It lands in the controller or rescue
        // list by type, and other types feed neither line.
        for (MDMedication med : model.user.medications) {
            if (med.medicationZone == MDMedication.MedicationZone.GREEN) {
                medications.add(med);
                if (med.medicationType == MDMedication.MedicationType.ASTHMA_CONTROL)
                    controlMedications.add(med);
                if (med.medicationType == MDMedication.MedicationType.ASTHMA_RESCUE)
                    rescueMedications.add(med);
            }
        }

        // Message Label
        TextView messageLable = (TextView)green.findViewById(R.id.action_plan_message_label);
        messageLable.setText(Lang.localizedStringForKey("Prevent asthma symptoms every day:"));

        // Expandable View
        View expandableView = green.findViewById(R.id.action_plan_expandable_view);
        // The tag links the strip back to its panel, so onClick can expand the right zone.
        expandableView.setTag(green);
        expandableView.setOnClickListener(this);
        expandableView.setBackgroundColor(AsthmaColor.GREEN);

        // Smile Image
        ImageView smileImage = (ImageView)green.findViewById(R.id.action_plan_smile_image);
        smileImage.setBackgroundResource(R.drawable.icon_action_plan_face_green);

        // Side Labels
        List<View> greenSideLabels = new ArrayList<View>();
        // Zone Label
        TextView zoneLabel = (TextView)green.findViewById(R.id.action_plan_zone_label);
        zoneLabel.setText(Lang.localizedStringForKey("DOING WELL"));
        // Zone, peak-flow and symptom labels are the side labels that the expand and collapse
        // animations fade.
        greenSideLabels.add(zoneLabel);
        // Peak flow Label
        TextView peakFlowLabel = (TextView)green.findViewById(R.id.action_plan_peak_flow_label);
        // pfGreenZone() is the lower bound of the green range. The yellow and red labels reuse it
        // and pfYellowZone() as their boundaries.
        peakFlowLabel.setText(String.format(Lang.localizedStringForKey("Peak Flow is %d or more"), pfColor.pfGreenZone()));
        greenSideLabels.add(peakFlowLabel);
        // Store Labels
        sideLabels.put(green, greenSideLabels);

        // Symptomes Label
        TextView symptomeLabel = (TextView)green.findViewById(R.id.action_plan_symptomes_label);
        String symptoms = Lang.localizedStringForKey("No cough, wheeze, chest tightness, or shortness of breath during  the day or night.") + "\n\n" +
                Lang.localizedStringForKey("Can do usual activities.");
        symptomeLabel.setText(symptoms);
        greenSideLabels.add(symptomeLabel);

        // Medications list
        List<String> highlightArray = new ArrayList<String>();

        String labelString;
        // Control Medications Label
        if (controlMedications.size() > 0) {
            List<String> names = new ArrayList<String>();
            for (MDMedication control : controlMedications) {
                names.add(control.name + " " + control.prescriptionString());
            }
            labelString = Lang.localizedStringForKey("Take my") + " " + TextUtils.join(", ", names);
            highlightArray = getHighlightTextArray(controlMedications);
        } else
            labelString = Lang.localizedStringForKey("Take my controller medicines every day.");
        ViewGroup medicationsGroup = (ViewGroup)green.findViewById(R.id.action_plan_medications_list);
        // Names are bolded one at a time. Each call to makeSectionOfTextBold styles only the first
        // occurrence of that name in the text.
        SpannableStringBuilder controlHighlights = new SpannableStringBuilder(labelString);
        if (highlightArray.size() > 0) {
            for(String highlight: highlightArray) {
                controlHighlights = makeSectionOfTextBold(controlHighlights, highlight);
            }
        }
        View controlMedLabel = createMedicationLabel(controlHighlights);
        medicationsGroup.addView(controlMedLabel);

        // Rescue Medications Label
        highlightArray = getHighlightTextArray(rescueMedications);
        // Unlike the controller line, the green rescue line has no generic fallback and is omitted
        // when there are no green rescue medicines.
        if (rescueMedications.size() > 0) {
            labelString = getLabelTextWithPrefix(Lang.localizedStringForKey("Before exercise, take "), rescueMedications);
            SpannableStringBuilder rescueHighlights = new SpannableStringBuilder(labelString);
            if (highlightArray.size() > 0) {
                for(String highlight: highlightArray) {
                    rescueHighlights = makeSectionOfTextBold(rescueHighlights, highlight);
                }
            }
            View rescueMedLabel = createMedicationLabel(rescueHighlights);
            medicationsGroup.addView(rescueMedLabel);
        }

        // Avoid Trigers Label
        View avoidMedLabel = createMedicationLabel(Lang.localizedStringForKey("Avoid things that make my asthma worse."));
        medicationsGroup.addView(avoidMedLabel);
    }

    /**
     * Fills the yellow panel. It writes a rescue line and a controller line, each with a generic
     * fallback. It adds a call-doctor line only when a doctor phone is stored, then a fixed line
     * about continuing quick relief.
     */
    private void setupYellowZone() {
        MDModel model = MDModel.getInstance(AppClass.applicationContext);
        PeakFlowColor pfColor = new PeakFlowColor(model.user);

        ArrayList<MDMedication> medications = new ArrayList<MDMedication>();
        ArrayList<MDMedication> rescueMedications = new ArrayList<MDMedication>();
        ArrayList<MDMedication> controlMedications = new ArrayList<MDMedication>();
        for (MDMedication med : model.user.medications) {
            if (med.medicationZone == MDMedication.MedicationZone.YELLOW) {
                medications.add(med);
                if (med.medicationType == MDMedication.MedicationType.ASTHMA_CONTROL)
                    controlMedications.add(med);
                if (med.medicationType == MDMedication.MedicationType.ASTHMA_RESCUE)
                    rescueMedications.add(med);
            }
        }

        // Message Label
        TextView messageLable = (TextView)yellow.findViewById(R.id.action_plan_message_label);
        messageLable.setText(Lang.localizedStringForKey("Caution! Continue taking  every day controller medicines, and:"));

        // Expandable View
        View expandableView = yellow.findViewById(R.id.action_plan_expandable_view);
        expandableView.setTag(yellow);
        expandableView.setOnClickListener(this);
        expandableView.setBackgroundColor(AsthmaColor.YELLOW);

        // Smile Image
        ImageView smileImage = (ImageView)yellow.findViewById(R.id.action_plan_smile_image);
        smileImage.setBackgroundResource(R.drawable.icon_action_plan_face_yellow);

        // Side Labels
        List<View> yellowSideLabels = new ArrayList<View>();
        // Zone Label
        TextView zoneLabel = (TextView)yellow.findViewById(R.id.action_plan_zone_label);
        zoneLabel.setText(Lang.localizedStringForKey("GETTING WORSE"));
        yellowSideLabels.add(zoneLabel);
        // Peak flow Label
        TextView peakFlowLabel = (TextView)yellow.findViewById(R.id.action_plan_peak_flow_label);
        // The range runs from the yellow threshold to the green threshold, in that order, for the
        // two %d placeholders.
        peakFlowLabel.setText(String.format(Lang.localizedStringForKey("Peak Flow is %d-%d"), pfColor.pfYellowZone(), pfColor.pfGreenZone()));
        yellowSideLabels.add(peakFlowLabel);
        // Store Labels
        sideLabels.put(yellow, yellowSideLabels);

        // Symptomes Label
        TextView symptomeLabel = (TextView)yellow.findViewById(R.id.action_plan_symptomes_label);
        String symptoms = Lang.localizedStringForKey("Cough, wheeze, chest tightness, shortness of breath.") + "\n\n" +
                Lang.localizedStringForKey("Waking at night due to asthma symptoms.") + "\n\n" +
                Lang.localizedStringForKey("Can do some, but not all, usual activities.");
        symptomeLabel.setText(symptoms);
        yellowSideLabels.add(symptomeLabel);

        // Medications list
        ViewGroup medicationsGroup = (ViewGroup)yellow.findViewById(R.id.action_plan_medications_list);

        // Rescue Medications Label
        List<String> highlightArray = new ArrayList<String>();
        String labelString;
        // The rescue line always appears. It uses the dosage phrasing from getLabelTextWithPrefix
        // when yellow rescue medicines exist, and a generic sentence otherwise.
        if (rescueMedications.size() > 0) {
            labelString = getLabelTextWithPrefix(Lang.localizedStringForKey("Take "), rescueMedications);
            highlightArray = getHighlightTextArray(rescueMedications);
        } else
            labelString = Lang.localizedStringForKey("Take my rescue medicine.");
        SpannableStringBuilder rescueHighlights = new SpannableStringBuilder(labelString);
        if (highlightArray.size() > 0) {
            for(String highlight: highlightArray) {
                rescueHighlights = makeSectionOfTextBold(rescueHighlights, highlight);
            }
        }
        View rescueMedLabel = createMedicationLabel(rescueHighlights);
        medicationsGroup.addView(rescueMedLabel);

        // Control Medications Label
        if (controlMedications.size() > 0) {
            labelString = getLabelTextWithPrefix(Lang.localizedStringForKey("Take "), controlMedications);
            highlightArray = getHighlightTextArray(controlMedications);
        } else
            labelString = Lang.localizedStringForKey("Take my controller medicine.");
        SpannableStringBuilder controlHighlights = new SpannableStringBuilder(labelString);
        if (highlightArray.size() > 0) {
            for(String highlight: highlightArray) {
                controlHighlights = makeSectionOfTextBold(controlHighlights, highlight);
            }
        }
        View controlMedLabel = createMedicationLabel(controlHighlights);
        medicationsGroup.addView(controlMedLabel);

        // Call Doctor Label
        String doctorPhone = model.user.getDoctorPhone();
        // A null or empty doctor phone skips the line entirely. Otherwise "Call <phone>" is shown
        // with the number in blue and underlined.
        if (doctorPhone != null && doctorPhone.length() > 0) {
            labelString = String.format("%s %s", Lang.localizedStringForKey("Call"), doctorPhone);
            View doctorPhoneLabel = createMedicationLabel(makeSectionOfTextUnderlined(new SpannableStringBuilder(labelString), doctorPhone));
            medicationsGroup.addView(doctorPhoneLabel);
        }
        // Continue Label
        View continueLabel = createMedicationLabel("Continue using quick relief medicine every 4 hours as needed. Call provider if not improving in 2 days.");
        medicationsGroup.addView(continueLabel);
    }

    /**
     * Fills the red panel. Only rescue medicines assigned to the red zone are listed. It adds a
     * call line naming the doctor and emergency numbers, and shows the alert title and message
     * that only this zone makes visible.
     */
    private void setupRedZone() {
        MDModel model = MDModel.getInstance(AppClass.applicationContext);
        PeakFlowColor pfColor = new PeakFlowColor(model.user);

        ArrayList<MDMedication> medications = new ArrayList<MDMedication>();
        for (MDMedication med : model.user.medications) {
            // Both conditions must hold, so red-zone controller medicines are not collected here.
            if (med.medicationZone == MDMedication.MedicationZone.RED && med.medicationType == MDMedication.MedicationType.ASTHMA_RESCUE)
                medications.add(med);
        }

        // Message Label
        TextView messageLable = (TextView)red.findViewById(R.id.action_plan_message_label);
        messageLable.setText(Lang.localizedStringForKey("Medical Alert! Get help!"));

        // Expandable View
        View expandableView = red.findViewById(R.id.action_plan_expandable_view);
        expandableView.setTag(red);
        expandableView.setOnClickListener(this);
        expandableView.setBackgroundColor(AsthmaColor.RED);

        // Smile Image
        ImageView smileImage = (ImageView)red.findViewById(R.id.action_plan_smile_image);
        smileImage.setBackgroundResource(R.drawable.icon_action_plan_face_red);

        // Side Labels
        List<View> redSideLabels = new ArrayList<View>();
        // Zone Label
        TextView zoneLabel = (TextView)red.findViewById(R.id.action_plan_zone_label);
        zoneLabel.setText(Lang.localizedStringForKey("MEDICAL ALERT"));
        redSideLabels.add(zoneLabel);
        // Peak flow Label
        TextView peakFlowLabel = (TextView)red.findViewById(R.id.action_plan_peak_flow_label);
        // The red range is everything below the yellow threshold, the same value the yellow label
        // uses as its lower bound.
        peakFlowLabel.setText(String.format(Lang.localizedStringForKey("Peak Flow less then %d"), pfColor.pfYellowZone()));
        redSideLabels.add(peakFlowLabel);
        // Store Labels
        sideLabels.put(red, redSideLabels);

        // Symptomes Label
        TextView symptomeLabel = (TextView)red.findViewById(R.id.action_plan_symptomes_label);
        String symptoms = Lang.localizedStringForKey("Very short of breath.") + "\n\n" +
                Lang.localizedStringForKey("Quick-relief medicines have not helped.") + "\n\n" +
                Lang.localizedStringForKey("Cannot do usual activities.") + "\n\n" +
                Lang.localizedStringForKey("Symptoms are same or get worse after 24 hours in Yellow Zone.");
        symptomeLabel.setText(symptoms);
        redSideLabels.add(symptomeLabel);

        // Medications list
        ViewGroup medicationsGroup = (ViewGroup)red.findViewById(R.id.action_plan_medications_list);

        // Rescue Medications Label
        List<String> highlightArray = new ArrayList<String>();
        String labelString;
        // Red rescue medicines are prefixed with "Take every 30 minutes ". Without any, a generic
        // sentence is shown and nothing is bolded.
        if (medications.size() > 0) {
            labelString = getLabelTextWithPrefix(Lang.localizedStringForKey("Take every 30 minutes "), medications);
            highlightArray = getHighlightTextArray(medications);
        } else
            labelString = Lang.localizedStringForKey("Take your rescue medicines");

        SpannableStringBuilder rescueHighlights = new SpannableStringBuilder(labelString);
        if (highlightArray.size() > 0) {
            for (String highlight: highlightArray) {
                rescueHighlights = makeSectionOfTextBold(rescueHighlights, highlight);
            }
        }
        View rescueMedLabel = createMedicationLabel(rescueHighlights);
        medicationsGroup.addView(rescueMedLabel);

        // Call Doctor Label
        String doctorPhone = model.user.getDoctorPhone();
        // The emergency number is used in both branches below and twice in the alert message.
        String erPhone = model.user.getEmergencyPhone();
        if (doctorPhone != null && doctorPhone.length() > 0) {
            // With a doctor number D and emergency number E, the text is "Call D or E". Each
            // number is then styled separately, so both get blue underlined spans.
            labelString = String.format("%s %s or %s", Lang.localizedStringForKey("Call"), doctorPhone, erPhone);
            SpannableStringBuilder sb = new SpannableStringBuilder(labelString);
            sb = makeSectionOfTextUnderlined(sb, doctorPhone);
            sb = makeSectionOfTextUnderlined(sb, erPhone);
            View doctorPhoneLabel = createMedicationLabel(sb);
            medicationsGroup.addView(doctorPhoneLabel);
        } else {
            // Without a doctor number, only the emergency number is offered and styled.
            labelString = String.format("%s %s", Lang.localizedStringForKey("Call"), erPhone);
            View doctorPhoneLabel = createMedicationLabel(makeSectionOfTextUnderlined(new SpannableStringBuilder(labelString), erPhone));
            medicationsGroup.addView(doctorPhoneLabel);
        }

        // Alert Title
        TextView redAlertTitle = (TextView)red.findViewById(R.id.action_plan_red_alert_title);
        redAlertTitle.setText(Lang.localizedStringForKey("Danger! Get help immediately!"));
        // Setting visibility here makes the title appear in the red panel. The yellow and green
        // panels never touch it.
        redAlertTitle.setVisibility(View.VISIBLE);

        // Alert Message
        TextView redAlertMessage = (TextView)red.findViewById(R.id.action_plan_red_alert_message);
        // Five %s slots are filled in order: "Call", emergency number, adult wording, emergency
        // number again, child wording.
        redAlertMessage.setText(String.format("%s %s %s %s %s",
                Lang.localizedStringForKey("Call"),
                erPhone,
                Lang.localizedStringForKey("if trouble walking or talking due to shortness of breath or if lips or fingernails are gray or blue. For child, call"),
                erPhone,
                Lang.localizedStringForKey("if skin is sucked in around neck and ribs during breaths or child doesn't respond normally.")));
        redAlertMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Left empty. The zone content is built only once in onCreateView and is not refreshed here.
     */
    @Override
    public void reloadData() {

    }

    @Override
    protected void updateTopPanel() {

    }

    /**
     * Two kinds of target reach this handler. A strip (matched by id) expands the panel stored in
     * its tag, and a tap on a panel root collapses that panel's strip. An expanded strip's tag is
     * the string "expanded", so the instanceof check fails and tapping it again does nothing until
     * its panel is tapped.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_plan_expandable_view) {
            if (v.getTag() instanceof View)
                expandSideBarFor((View) v.getTag());
        } else if (v == green) {
            collapseSideBarFor(green);
        } else if (v == yellow) {
            collapseSideBarFor(yellow);
        } else if (v == red) {
            collapseSideBarFor(red);
        }
    }

    private void expandSideBarFor(View zoneView) {
        View expandedView = zoneView.findViewById(R.id.action_plan_expandable_view);
        // The tag doubles as the expansion state. Expanding runs only while it is not "expanded",
        // which prevents the animation from restarting mid-state.
        if (!"expanded".equals(expandedView.getTag())) {
            // The width animation is built with scale factors 1f and 5f. The collapse below uses
            // 1f and .2f.
            Animation expansion = new WidthScaleAnimation(expandedView, 1f, 5f);
            expansion.setDuration(ANIMATION_DURATION);
            expandedView.startAnimation(expansion);
            // Replacing the tag with the marker stops onClick from expanding again until collapse
            // restores the panel reference.
            expandedView.setTag("expanded");

            // Lookups use the panel passed in, which is always one of the three keys that the
            // setup methods stored.
            for (View v : sideLabels.get(zoneView)) {
                Animation fadeIn = new AlphaAnimation(0,1);
                fadeIn.setDuration(ANIMATION_DURATION);
                // fillAfter keeps the final alpha once the fade ends, so labels stay fully shown.
                fadeIn.setFillAfter(true);
                // Visibility is set before the fade starts, so labels hidden by the layout become
                // visible as they fade in.
                v.setVisibility(View.VISIBLE);
                v.startAnimation(fadeIn);
            }
        }
    }

    private void collapseSideBarFor(View zoneView) {
        View expandedView = zoneView.findViewById(R.id.action_plan_expandable_view);
        // Collapsing runs only from the expanded state, so tapping a panel whose strip is already
        // narrow has no effect.
        if ("expanded".equals(expandedView.getTag())) {
            Animation collapsing = new WidthScaleAnimation(expandedView, 1f, .2f);
            collapsing.setDuration(ANIMATION_DURATION);
            expandedView.startAnimation(collapsing);
            // Putting the panel back as the tag lets onClick find it, so the strip can be expanded
            // again.
            expandedView.setTag(zoneView);

            // Labels stay VISIBLE after the fade. fillAfter holds them at alpha 0, so they look
            // hidden, and the next expand fades them back from 0.
            for (View v : sideLabels.get(zoneView)) {
                Animation fadeOut = new AlphaAnimation(1,0);
                fadeOut.setDuration(ANIMATION_DURATION);
                fadeOut.setFillAfter(true);
                v.startAnimation(fadeOut);
            }
        }
    }

    /**
     * Collects medicine names in list order for bolding. An empty input gives an empty list.
     */
    private List<String> getHighlightTextArray(List<MDMedication> medications) {
        List<String> highlightTextArr = new ArrayList<String>();
        for (MDMedication med : medications) {
            highlightTextArr.add(med.name);
        }
        return highlightTextArr;
    }

    /**
     * Returns the same builder with a bold span over the first occurrence of the text. Empty or
     * whitespace-only text, or text not found, leaves it unchanged.
     */
    private static SpannableStringBuilder makeSectionOfTextBold(SpannableStringBuilder builder, String textToBold){

        if( textToBold.length() > 0 && !textToBold.trim().equals("")) {
            //for counting start/end indexes
            String testText = builder.toString();
            // For example, in "Take my A 2/day", searching for "A" gives start 8 and end 9. Text
            // that is absent gives start -1, so the start check is what skips it.
            int startingIndex = testText.indexOf(textToBold);
            int endingIndex = startingIndex + textToBold.length();

            if (startingIndex >= 0 && endingIndex >=0) {
                builder.setSpan(new StyleSpan(Typeface.BOLD), startingIndex , endingIndex, 0);
            }
        }
        return builder;
    }

    /**
     * Same search as the bold helper, but it adds two spans over the first match: blue foreground
     * and underline. It is used for phone numbers.
     */
    private static SpannableStringBuilder makeSectionOfTextUnderlined(SpannableStringBuilder builder, String textToUnderline){

        if( textToUnderline.length() > 0 && !textToUnderline.trim().equals("")) {
            //for counting start/end indexes
            String testText = builder.toString();
            int startingIndex = testText.indexOf(textToUnderline);
            int endingIndex = startingIndex + textToUnderline.length();

            if (startingIndex >= 0 && endingIndex >=0) {
                builder.setSpan(new ForegroundColorSpan(Color.BLUE), startingIndex , endingIndex, 0);
                builder.setSpan(new UnderlineSpan(), startingIndex, endingIndex, 0);
            }
        }
        return builder;
    }

    /**
     * Returns the prefix followed by one phrase per medicine, separated by ", " and ending with
     * ".". For example, the prefix "Take ", a dose of 2 and PUFF at frequency 3 for medicine X
     * give "Take <dose text> puffs of X 3/day.", with the localized words shown as their keys.
     */
    private String getLabelTextWithPrefix(String prefix, List<MDMedication> medications) {
        String labelText = prefix;
        List<String> highlightTextArr = new ArrayList<String>();
        for (MDMedication med : medications) {
            float dailyDosage = med.selectedDose;

            String metters = "";
            // The plural unit is chosen whenever the dose is not exactly 1.0, so 0.5 or 2 both
            // take "tabs" or "puffs". SPRAY always uses the singular, TSP shares the liquid words,
            // and any other form type leaves the unit empty.
            switch (med.selectedFormType) {
                case TAB:
                    if (dailyDosage == 1.f)
                        metters = Lang.localizedStringForKey("tab");
                    else
                        metters = Lang.localizedStringForKey("tabs");
                    break;
                case PILLS:
                    if (dailyDosage == 1.f)
                        metters = Lang.localizedStringForKey("pill");
                    else
                        metters = Lang.localizedStringForKey("pills");
                    break;
                case PUFF:
                    if (dailyDosage == 1.f)
                        metters = Lang.localizedStringForKey("puff");
                    else
                        metters = Lang.localizedStringForKey("puffs");
                    break;
                case SPRAY:
                    metters = Lang.localizedStringForKey("spray");
                    break;
                case LIQUID:
                    if (dailyDosage == 1.f)
                        metters = Lang.localizedStringForKey("liq");
                    else
                        metters = Lang.localizedStringForKey("liqs");
                    break;
                case VIAL:
                    if (dailyDosage == 1f)
                        metters = Lang.localizedStringForKey("inh");
                    else
                        metters = Lang.localizedStringForKey("inhs");
                    break;
                case TSP:
                    if (dailyDosage == 1.f)
                        metters = Lang.localizedStringForKey("liq");
                    else
                        metters = Lang.localizedStringForKey("liqs");
                    break;
                default:
                    break;
            }

            // As-needed medicines are written as name plus "as needed", with no dose, unit or
            // daily frequency.
            if (!med.takenAsNeededSet)
                labelText += String.format("%s %s %s %s %d/%s", MDMedication.floatParamToString(dailyDosage), metters, Lang.localizedStringForKey("of"), med.name, med.frequency, Lang.localizedStringForKey("day"));
            else
                labelText += String.format("%s %s", med.name, Lang.localizedStringForKey("as needed"));

            // The last entry is found by reference against the final list element, so it gets the
            // period and every earlier one gets a comma.
            if (med == medications.get(medications.size() - 1))
                labelText += ".";
            else
                labelText += ", ";

            highlightTextArr.add(MDMedication.floatParamToString(dailyDosage));
            highlightTextArr.add(med.name);
        }
        return labelText;
    }

    /**
     * Inflates a checkmark row holding the given text, which may be plain or spanned. Green's
     * medication list supplies layout params, but the row is not attached, so the caller adds it
     * to whichever zone's list it belongs in.
     */
    private View createMedicationLabel(CharSequence text) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ViewGroup root = (ViewGroup)green.findViewById(R.id.action_plan_medications_list);
        View medLabel = inflater.inflate(R.layout.action_plan_landscape_med_label, root, false);
        ImageView tickView = (ImageView)medLabel.findViewById(R.id.action_plan_checkmark);
        tickView.setBackgroundResource(R.drawable.icon_action_plan_checkmark);
        TextView textView = ((TextView)medLabel.findViewById(R.id.action_plan_medication_text));
        textView.setText(text);
        return medLabel;
    }

    /**
     * Looks up the platform status-bar height dimension by name. If the identifier is not found,
     * it returns 0, and the panels then use the full display height.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
