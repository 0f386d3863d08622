/*
 * One step of a medication setup wizard that covers a single zone. Which zone it covers is decided
 * by which zone list is still null: green first, then yellow, then red. The constructor filters
 * the base rescue and controller lists down to that zone, fills in default form, frequency,
 * strength and dose, and stores them as the zone's list. onCreateView shows one
 * MedicationSettingsView per staged medication. Next writes the views' values back into the
 * medication objects and shows the following step. That step is another selector carrying the
 * filled lists, or, after red, a confirmation fragment with the chosen medications tagged by zone.
 */
package com.dorrirel.AsthmaMD.ui.actionPlan;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDMedication.MedicationZone;
import com.dorrirel.AsthmaMD.model.MDMedicationForm;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class ActionPlanZoneSelectorFragment extends Fragment implements OnClickListener {

    /**
     * The inflated view is cached and reused by later onCreateView calls, for example when
     * returning to this step.
     */
    private View _rootView;	
	private Button nextButton;
    
    /**
     * Full rescue and controller lists, handed unchanged to every later stage.
     */
    private List<MDMedication> baseRescueMeds;
    private List<MDMedication> baseControlMeds;
    /**
     * Zone lists filled one per stage; null means that stage has not been reached yet.
     */
    private List<MDMedication> greenMeds;
    private List<MDMedication> yellowMeds;
    private List<MDMedication> redMeds;

    private ImageView zoneImage;
    /**
     * Cached so that pressing Next again reuses the same next step and its entered values.
     */
    private Fragment nextFragment;
    
    /**
     * Views whose values nextStep writes back into their medications.
     */
    private List<MedicationSettingsView> medicationViews;
	/**
	 * This stage's medications; the controller list stays null in the red stage, which uses rescue
	 * medications only.
	 */
	private List<MDMedication> stageRescueMeds;
	private List<MDMedication> stageControlMeds;
	
	/**
	 * Used by the system when it re-creates the fragment. The tab fragment then clears the back
	 * stack before any view is built, so this instance is never shown.
	 */
	public ActionPlanZoneSelectorFragment() {
	}
	
	public ActionPlanZoneSelectorFragment(List<MDMedication> rescueMeds,
			List<MDMedication> controlMeds, List<MDMedication> greenMeds, List<MDMedication> yellowMeds,
			List<MDMedication> redMeds) {
        super();
        this.baseRescueMeds = rescueMeds;
        this.baseControlMeds = controlMeds;
        this.greenMeds = greenMeds;
        this.yellowMeds = yellowMeds;
        this.redMeds = redMeds;
        
        // The first null zone list picks the stage being built.
        if( greenMeds == null) {
            stageRescueMeds = new ArrayList<MDMedication>();
        	updateStageMeds(this.baseRescueMeds, stageRescueMeds, MedicationZone.GREEN);
        	
            stageControlMeds = new ArrayList<MDMedication>();
        	updateStageMeds(this.baseControlMeds, stageControlMeds, MedicationZone.GREEN);
        	
        	this.greenMeds = new ArrayList<MDMedication>();
        	// The zone list holds the same objects as the stage lists, so edits made through the
        	// views also show up in it.
        	this.greenMeds.addAll(stageRescueMeds);
        	this.greenMeds.addAll(stageControlMeds);
        } else if (greenMeds != null && yellowMeds == null) {
            stageRescueMeds = new ArrayList<MDMedication>();
        	updateStageMeds(this.baseRescueMeds, stageRescueMeds, MedicationZone.YELLOW);
        	
            stageControlMeds = new ArrayList<MDMedication>();
        	updateStageMeds(this.baseControlMeds, stageControlMeds, MedicationZone.YELLOW);
        	
        	this.yellowMeds = new ArrayList<MDMedication>();
        	this.yellowMeds.addAll(stageRescueMeds);
        	this.yellowMeds.addAll(stageControlMeds);
        } else if (yellowMeds != null && redMeds == null) {
            stageRescueMeds = new ArrayList<MDMedication>();
        	updateStageMeds(this.baseRescueMeds, stageRescueMeds, MedicationZone.RED);
        	
        	this.redMeds = new ArrayList<MDMedication>();
        	this.redMeds.addAll(stageRescueMeds);
        } 
	}
	
	/**
	 * Adds to stageMeds each medication of the given zone that has at least one form, changing the
	 * object in place. The selected form is the one matching selectedFormType, or the first form
	 * when none matches. Zero frequency, strength or dose is replaced by 1 or the form's defaults;
	 * for example, forms [A, B] with selectedFormType B and strength 0 take B's default strength.
	 */
	public void updateStageMeds(List<MDMedication> originalMeds, List<MDMedication> stageMeds, MedicationZone zone) {
		
		for(MDMedication originalMed : originalMeds) {
			if( originalMed.medicationZone == zone ) {
				MDMedication med = originalMed;
				// Medications with no forms are left out of the stage.
				if( med.medicationForms.size() > 0) {
					MDMedicationForm selectedForm = med.medicationForms.get(0);
					boolean selected = false;
					for(MDMedicationForm form : med.medicationForms) {
						if( form.formType == med.selectedFormType ) {
							selected = true;
							selectedForm = form;
							break;
						}
					}
					
					// With no matching form, the first form is selected and its type is recorded
					// on the medication.
					if( !selected ) {
						selectedForm = med.medicationForms.get(0);
						med.selectedFormType = selectedForm.formType;
					}
					
					if( med.frequency == 0) 
						med.frequency = 1;
					
					if( med.selectedStrength == 0)
						med.selectedStrength = selectedForm.defaultStrength;
					
					if( med.selectedDose == 0)
						med.selectedDose = selectedForm.defaultDosage;
					
					stageMeds.add(med);
				}
			}
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		
	    // The view is built only once per instance.
	    if (_rootView == null) {
	        _rootView = inflater.inflate(R.layout.action_plan_med_zone , container, false);
	        
	        TextView greenCaption = (TextView) _rootView.findViewById(R.id.zone_selector_green_caption);
	        greenCaption.setText(Lang.localizedStringForKey("Green zone"));	        
	        TextView yellowCaption = (TextView) _rootView.findViewById(R.id.zone_selector_yellow_caption);
	        yellowCaption.setText(Lang.localizedStringForKey("Yellow zone"));
	        TextView redCaption = (TextView) _rootView.findViewById(R.id.zone_selector_red_caption);
	        redCaption.setText(Lang.localizedStringForKey("Red zone"));
	        
	        TextView rescueTitle = (TextView) _rootView.findViewById(R.id.zone_selector_rescue_title);
	        rescueTitle.setText(Lang.localizedStringForKey("YOUR RESCUE MEDICATION"));
	        
	        ViewGroup rescueMedsViewGroup = (ViewGroup) _rootView.findViewById(R.id.zone_selector_rescue_meds);
	        medicationViews = new ArrayList<MedicationSettingsView>();
	        for( MDMedication med : stageRescueMeds) {
	        	MedicationSettingsView medView = new MedicationSettingsView(getActivity(), med);
	        	rescueMedsViewGroup.addView(medView);
	        	medicationViews.add(medView);
	        }

	        // The controller section is filled only in the green and yellow stages.
	        if( redMeds == null){
	        	TextView controlTitle = (TextView) _rootView.findViewById(R.id.zone_selector_control_title);
	        	controlTitle.setText(Lang.localizedStringForKey("YOUR CONTROLLER MEDICATION"));
	        	ViewGroup controlMedsViewGroup = (ViewGroup) _rootView.findViewById(R.id.zone_selector_control_meds);
	        	for( MDMedication med : stageControlMeds) {
	        		MedicationSettingsView medView = new MedicationSettingsView(getActivity(), med);
	        		controlMedsViewGroup.addView(medView);
	        		medicationViews.add(medView);
	        	}
	        }
	        
	        zoneImage = (ImageView) _rootView.findViewById(R.id.zone_image);
	        // Title and zone icon follow the stage decided in the constructor.
	        if( greenMeds != null && yellowMeds == null) {
	        	getActivity().setTitle("Stage 3 of 6"); 
	        	zoneImage.setImageResource(R.drawable.icon_actionplan_green);
	        } else if( yellowMeds != null && redMeds == null) {
	        	getActivity().setTitle("Stage 4 of 6");
	        	zoneImage.setImageResource(R.drawable.icon_actionplan_yellow);
	        } else if( redMeds != null){
	        	getActivity().setTitle("Stage 5 of 6");
	        	zoneImage.setImageResource(R.drawable.icon_actionplan_red);
	        }
	    } else {
	        // detach the cached view from its previous parent
	        if (_rootView.getParent() != null) {
	            // Removing the cached view from its old parent is needed because Android throws if
	            // a view that already has a parent is added again.
	            ViewGroup parent = (ViewGroup) _rootView.getParent();
	            parent.removeView(_rootView);
	        }
	    }

	    return _rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The nav bar buttons belong to the activity, so they are pointed back at this fragment
		// each time it starts.
		updateTopButtons();
	}
	
	private void updateTopButtons() {
		TabHostActivity activity = ((TabHostActivity) getActivity());
		nextButton = activity.rightNavBarButton;
		nextButton.setText(Lang.localizedStringForKey("Next"));
		nextButton.setOnClickListener(this);           		
		nextButton.setVisibility(TextView.VISIBLE);
	    activity.leftNavBarButton.setVisibility(TextView.INVISIBLE);
	}
	
	public Fragment getNextFragment() {
		if( nextFragment == null) {
			// Before the red stage, the next step is another selector, and its constructor picks
			// the next zone list that is still null.
			if( redMeds == null) {
				nextFragment = new ActionPlanZoneSelectorFragment(baseRescueMeds, baseControlMeds, greenMeds, yellowMeds, redMeds);
			} else {
				// After red, the result keeps only medications with a frequency or taken-as-needed
				// set, each stamped with the zone of the list it came from.
				List<MDMedication> medications = new ArrayList<MDMedication>();
				for(MDMedication m : greenMeds) {
					if( m.frequency != 0 || m.takenAsNeededSet) {
						m.medicationZone = MedicationZone.GREEN;
						medications.add(m);
					}
				}
				
				for(MDMedication m : yellowMeds) {
					if( m.frequency != 0 || m.takenAsNeededSet) {
						m.medicationZone = MedicationZone.YELLOW;
						medications.add(m);
					}
				}
				
				for(MDMedication m : redMeds) {
					if( m.frequency != 0 || m.takenAsNeededSet) {
						m.medicationZone = MedicationZone.RED;
						medications.add(m);
					}
				}
				nextFragment = new ActionPlanConfirmationFragment(medications);
			}
		}
		return nextFragment;
	}

	private void nextStep() {
		// Values are written back before moving on, because getNextFragment reads frequency and
		// takenAsNeededSet.
		for(MedicationSettingsView medView : medicationViews) {
			medView.updateMedication();
		}
		
		TabHostActivity activity = ((TabHostActivity) getActivity());
	    activity.showFragmentAnimated(getNextFragment(), "STEP");
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if( id == nextButton.getId()) {
			nextStep();		
		} 		
	}

}
