/*
 * Shows a screen where the user picks the form, strength, dose and frequency of one medication on
 * four wheel pickers, then records the choice. onCreateView fills the form wheel from the
 * medication's forms and calls updateWheels, which fills the strength, dosage and frequency wheels
 * for the chosen form; every move of the form wheel refills those three. onStart puts an "Add"
 * button in the host activity's nav bar, and tapping it runs addMedicationSettings, which reads
 * the wheel positions back into the medication. It then hands the medication to the delegate,
 * first adding it to the user and saving the user when not in edit mode.
 */
package com.dorrirel.AsthmaMD.ui.medications;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import com.crashlytics.android.Crashlytics;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDMedicationForm;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The constructor takes arguments, which the ValidFragment lint check flags; this annotation
 * silences that check.
 */
@SuppressLint("ValidFragment")
public class MedicationSettingsFragment extends Fragment implements View.OnClickListener {

    private AbstractWheel formWheel;
    private AbstractWheel strengthWheel;
    private AbstractWheel dosageWheel;
    private AbstractWheel frequencyWheel;
    private MedicationSettingsPickerDelegate delegate;
    /**
     * Scratch index shared by onCreateView and updateWheels; each block sets it and then passes it
     * to setCurrentItem, so its value only means something between those two steps.
     */
    private int selectedItem;
    /**
     * The medication passed in; every choice made on Add is written into this object in place, so
     * the caller's instance changes too.
     */
    private MDMedication medicationValue;
    private MDMedication oldValue;
    private Button addButton;
    /**
     * True: wheels start at the medication's saved selections, and Add only returns it to the
     * delegate. False: wheels start at each form's defaults, and Add appends the medication to the
     * user and saves it.
     */
    private boolean editMode;

    // Delegate interface //
    public interface MedicationSettingsPickerDelegate {
		/**
		 * Receives the updated medication after Add, before this fragment pops itself off the back
		 * stack.
		 */
		void medicationSettingsSelected(MDMedication medication);
	}

    public MedicationSettingsFragment(MDMedication medication, MedicationSettingsPickerDelegate delegate, boolean editMode)  {
        medicationValue = medication;
        oldValue = medication;
        this.delegate = delegate;
        this.editMode = editMode;
    }

    @Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.medication_settings, container, false);


        TextView strengthAndFormTitle = (TextView) v.findViewById(R.id.strength_and_form_title);
        strengthAndFormTitle.setText(Lang.localizedStringForKey("SET STRENGTH AND FORM"));

        TextView dosageAndFrequencyTitle = (TextView) v.findViewById(R.id.dosage_and_frequency_title);
        dosageAndFrequencyTitle.setText(Lang.localizedStringForKey("SET DOSAGE AND FREQUENCY"));

        TextView medicationComments = (TextView) v.findViewById(R.id.medication_comments);
        // Only rescue and controller types get an explanatory text here; any other type leaves
        // whatever the layout holds.
        if (medicationValue.medicationType == MDMedication.MedicationType.ASTHMA_RESCUE) {
            SpannableStringBuilder commentBuilder = new SpannableStringBuilder(Lang.localizedStringForKey("Rescue medications, also called quick-relief or fast-acting medications, work immediately to relieve asthma symptoms when they occur. They're often inhaled directly into the lungs, where they open up the airways and relieve symptoms such as wheezing, coughing, and shortness of breath, often within minutes. But as effective as they are, rescue medications don't have a long-term effect."));
            // The phrase is localized too, so it can be found in the localized paragraph; if the
            // translation does not contain it, no styling is applied.
            commentBuilder = makeSectionOfTextUnderlined(commentBuilder, Lang.localizedStringForKey("relieve asthma symptoms"));
            medicationComments.setText(commentBuilder);
        }
        else  if (medicationValue.medicationType == MDMedication.MedicationType.ASTHMA_CONTROL)  {
            SpannableStringBuilder commentBuilder = new SpannableStringBuilder(Lang.localizedStringForKey("Controller medications, also called preventive or maintenance medications, work over a period of time to reduce airway inflammation and help prevent asthma symptoms from occurring. They may be inhaled or swallowed as a pill or liquid."));
            commentBuilder = makeSectionOfTextUnderlined(commentBuilder, Lang.localizedStringForKey("prevent asthma symptoms"));
            medicationComments.setText(commentBuilder);
        }



        TextView strengthTitle = (TextView) v.findViewById(R.id.medication_strength_title);
        // The medication's name is used as a localization key, so the title shows its translated
        // form.
        strengthTitle.setText(Lang.localizedStringForKey(medicationValue.name));

        TextView formTitle = (TextView) v.findViewById(R.id.medication_form_title);
        formTitle.setText(Lang.localizedStringForKey("Form"));

        TextView doseTitle = (TextView) v.findViewById(R.id.medication_dosage_title);
        doseTitle.setText(Lang.localizedStringForKey("Dose"));

        TextView frequencyTitle = (TextView) v.findViewById(R.id.medication_frequency_title);
        frequencyTitle.setText(Lang.localizedStringForKey("Frequency"));


        formWheel = (AbstractWheel) v.findViewById(R.id.medication_form);
        // Turning off saved view state keeps the wheel from restoring an old position over the one
        // set below.
        formWheel.setSaveEnabled(false);

        final List<String> formOptions = new ArrayList<String>();

            // One label per form, in list order, so wheel index i maps to medicationForms.get(i);
            // a type with no label still adds an empty string and keeps that mapping.
            for (MDMedicationForm form: medicationValue.medicationForms) {
                String formName = "";
                if (form.formType == MDMedication.MedicationFormType.TSP)
                    formName = Lang.localizedStringForKey("Tsp");
                else if (form.formType == MDMedication.MedicationFormType.VIAL)
                    formName = Lang.localizedStringForKey("Vial");
                else if (form.formType == MDMedication.MedicationFormType.PILLS)
                    formName = Lang.localizedStringForKey("Pill");
                else if (form.formType == MDMedication.MedicationFormType.LIQUID)
                    formName = Lang.localizedStringForKey("Liquid");
                else if (form.formType == MDMedication.MedicationFormType.TAB)
             		formName = Lang.localizedStringForKey("Tab");
                else if (form.formType == MDMedication.MedicationFormType.SPRAY)
                    formName = Lang.localizedStringForKey("Spray");
                else if (form.formType == MDMedication.MedicationFormType.PUFF)
                    formName = Lang.localizedStringForKey("Puff");

                formOptions.add(formName);

            }



        // Defaults to the first form, so medicationForms must not be empty or get(0) throws.
        MDMedicationForm medicationForm = medicationValue.medicationForms.get(0);
        selectedItem = 0;
        if (editMode) {
        	for (int i = 0; i < medicationValue.medicationForms.size(); i++) {
        		MDMedicationForm medForm = medicationValue.medicationForms.get(i);
        		// The first form whose type equals the saved form type is chosen; if none matches,
        		// index 0 stays selected.
        		if (medicationValue.selectedFormType == medForm.formType) {
        			selectedItem = i;
        			medicationForm = medForm;
                    break;
        		}
        	}
        }
        
        AbstractWheelTextAdapter adapter = new AbstractWheelTextAdapter(getActivity(), R.layout.medication_settings_spinner_item) {
            
            @Override
            public int getItemsCount() {
                return formOptions.size();
            }
            
            @Override
            protected CharSequence getItemText(int index) {
                return formOptions.get(index);
            }

            
        };
        
        formWheel.setViewAdapter(adapter);
        formWheel.setCurrentItem(selectedItem);
        // Each change refills the other three wheels for the new form and resets their positions.
        // In edit mode they are matched against the saved strength and dose, otherwise against the
        // new form's defaults.
        formWheel.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
				selectedItem = newValue;
                updateWheels(medicationValue.medicationForms.get(selectedItem));        
			}
		});
        
        strengthWheel = (AbstractWheel) v.findViewById(R.id.medication_strength);
        dosageWheel = (AbstractWheel) v.findViewById(R.id.medication_dosage);
        frequencyWheel = (AbstractWheel) v.findViewById(R.id.medication_frequency);

        updateWheels(medicationForm);
               
        return v;
    }
    
    /**
     * Rebuilds the strength, dosage and frequency wheels from one form, setting each wheel's
     * starting position from the saved values in edit mode or from the form defaults otherwise.
     */
    private void updateWheels(MDMedicationForm medicationForm) {
    	// Strength.
        strengthWheel.setSaveEnabled(false);
        final List<String> strengthOptions = new ArrayList<String>();
        selectedItem = 0;
        for (int i = 0; i < medicationForm.strengthArray.size(); i++)  {
            // Floats are compared with ==, so only an exact match selects an entry. The loop does
            // not break, so the last match wins, and with no match index 0 stays. Example:
            // strengths [2.5, 5.0] with default 5.0 give selectedItem 1.
            float strength = medicationForm.strengthArray.get(i).floatValue();
            // String.valueOf on a float always shows a decimal, so for pills 5 becomes "5.0mg".
            String option = appendMeasurementUnit(String.valueOf(strength), medicationForm);
            strengthOptions.add(option);
            if (editMode) {
            	if (medicationValue.selectedStrength == strength)
            		selectedItem = i;
            } else {
            	if (medicationForm.defaultStrength == strength)
            		selectedItem = i;
            }
        }

        
        AbstractWheelTextAdapter adapter = new AbstractWheelTextAdapter(getActivity(), R.layout.medication_settings_spinner_item) {
            
            @Override
            public int getItemsCount() {
                return strengthOptions.size();
            }
            
            @Override
            protected CharSequence getItemText(int index) {
            	
                return strengthOptions.get(index);
            }

            
        };
        
        strengthWheel.setViewAdapter(adapter);
        strengthWheel.setCurrentItem(selectedItem);
        
        // Dosage.
        dosageWheel.setSaveEnabled(false);
        final List<String> dosageOptions = new ArrayList<String>();
        selectedItem = 0;
        for (int i = 0; i < medicationForm.dosagesArray.size(); i++)  {
            float dosage = medicationForm.dosagesArray.get(i).floatValue();
            // Dose labels carry no unit, unlike strength labels.
            dosageOptions.add(String.valueOf(dosage));
            if (editMode) {
            	if (medicationValue.selectedDose == dosage)
            		selectedItem = i;
            } else {
            	if (medicationForm.defaultDosage == dosage)
            		selectedItem = i;
            }
        }
        
        AbstractWheelTextAdapter dosageAdapter = new AbstractWheelTextAdapter(getActivity(), R.layout.medication_settings_spinner_item) {
            
            @Override
            public int getItemsCount() {
                return dosageOptions.size();
            }
            
            @Override
            protected CharSequence getItemText(int index) {
                return dosageOptions.get(index);
            }

            
        };
        
        dosageWheel.setViewAdapter(dosageAdapter);
        dosageWheel.setCurrentItem(selectedItem);
        
        // Frequency.
        frequencyWheel.setSaveEnabled(false);
        final List<String> frequencyOptions = new ArrayList<String>();
        selectedItem = 0;
        
        // With the checkbox there are five entries and "As need" is index 0, so index n means n
        // per day. Without it there are four entries and index n means n+1 per day. Example:
        // frequency 2 gives index 2 in the first list and index 1 in the second.
        if (medicationValue.takenAsNeededCheckbox) {
        	frequencyOptions.addAll(Arrays.asList(Lang.localizedStringForKey("As need"),
        			"  " + Lang.localizedStringForKey("1/day") + " ", "  " + Lang.localizedStringForKey("2/day") + " ", "  " + Lang.localizedStringForKey("3/day") + " ", "  " + Lang.localizedStringForKey("4/day") + " "));
        	
            // A set as-needed flag wins over any stored frequency.
            if (medicationValue.takenAsNeededSet)
            	selectedItem = 0;
            else
            	selectedItem = medicationValue.frequency;
        } else {
        	frequencyOptions.addAll(Arrays.asList(Lang.localizedStringForKey("1/day"),
                    Lang.localizedStringForKey("2/day"), Lang.localizedStringForKey("3/day"), Lang.localizedStringForKey("4/day")));
        	selectedItem = medicationValue.frequency - 1;
        }
        
        // This runs after the wheel index is worked out, so the wheel reflects the stored
        // frequency while the model's frequency is reset to 1 for new medications or values below
        // 1.
        if (!editMode || medicationValue.frequency < 1) {
        	medicationValue.frequency = 1;
        }
        
        AbstractWheelTextAdapter frequencyAdapter = new AbstractWheelTextAdapter(getActivity(), R.layout.medication_settings_spinner_item) {

            @Override
            public int getItemsCount() {
                return frequencyOptions.size();
            }
            
            @Override
            protected CharSequence getItemText(int index) {  
                return frequencyOptions.get(index);
            }
        };
        
        frequencyWheel.setViewAdapter(frequencyAdapter);
        frequencyWheel.setCurrentItem(selectedItem);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	updateTopButtons();
    }
    

    
    /**
     * Casts the host to TabHostActivity, so any other host throws. The shared nav bar button gets
     * its label and this listener each time the fragment starts.
     */
    private void updateTopButtons() {
        TabHostActivity activity = (TabHostActivity) getActivity();
        this.addButton = activity.rightNavBarButton;
        addButton.setText(Lang.localizedStringForKey("Add"));
        addButton.setOnClickListener(this);
        addButton.setVisibility(View.VISIBLE);
    }
    
    /**
     * Adds mg for vial, pill, tab and tsp, ml for liquid, and mcg for spray and puff. Any other
     * type returns an empty string, dropping the value itself. Example: "2.5" with a liquid form
     * gives "2.5ml".
     */
    private String appendMeasurementUnit(String value, MDMedicationForm medicationForm) {
    	return (medicationForm.formType == MDMedication.MedicationFormType.VIAL ? (value + Lang.localizedStringForKey("mg")): (medicationForm.formType == MDMedication.MedicationFormType.PILLS ? (value + Lang.localizedStringForKey("mg")) : (medicationForm.formType == MDMedication.MedicationFormType.LIQUID ? (value + Lang.localizedStringForKey("ml")) : (medicationForm.formType == MDMedication.MedicationFormType.TAB ? (value + Lang.localizedStringForKey("mg")) : 
    		((medicationForm.formType == MDMedication.MedicationFormType.TSP ? (value + Lang.localizedStringForKey("mg")) : (medicationForm.formType == MDMedication.MedicationFormType.SPRAY ? (value + Lang.localizedStringForKey("mcg")) : (medicationForm.formType == MDMedication.MedicationFormType.PUFF ? (value + Lang.localizedStringForKey("mcg")) : ""))))))));    	
    }

    @Override
	public void onClick(View view) {
		final int id = view.getId();
		// Matches by id against the nav bar button this fragment registered itself on.
		if (id == addButton.getId()) {
			addMedicationSettings();
		}
	}
	
    private void addMedicationSettings() {
		// Set before the wheels are read, so it stays true even when the try block below fails and
		// returns.
		this.medicationValue.added = true;

        try {
            // Wheel positions index straight into the lists because each adapter was built from
            // those lists in the same order; the dose and strength wheels always reflect the form
            // last passed to updateWheels.
            MDMedicationForm medForm = medicationValue.medicationForms.get(formWheel.getCurrentItem());
            this.medicationValue.selectedDose = medForm.dosagesArray.get(dosageWheel.getCurrentItem()).floatValue();
            this.medicationValue.selectedStrength = medForm.strengthArray.get(strengthWheel.getCurrentItem()).floatValue();
            this.medicationValue.selectedFormType = medForm.formType;
        }
        catch (Exception ex) {
            // On any failure the wheel positions are logged and the method returns before
            // frequency is set, the delegate is called or the user is saved.
            Crashlytics.logException(ex);
            Crashlytics.log(999, "MEDICATION SETTINGS BUG", "formWheel:" + String.valueOf(formWheel.getCurrentItem()) + "dosageWheel" + String.valueOf(dosageWheel.getCurrentItem()) + "strengthWheel" + String.valueOf(strengthWheel.getCurrentItem()));
            return;
        }
        // Reverses the mapping in updateWheels. Example: with the checkbox, index 3 stores
        // frequency 3; without it, index 3 stores 4. Choosing "As need" leaves the stored
        // frequency as it was.
        if (this.medicationValue.takenAsNeededCheckbox) {
        	if (frequencyWheel.getCurrentItem() == 0) {
                medicationValue.takenAsNeededSet = true;
            } else {
                medicationValue.takenAsNeededSet = false;
                medicationValue.frequency = frequencyWheel.getCurrentItem();
            }
        } else {
        	medicationValue.takenAsNeededSet = false;
        	this.medicationValue.frequency = this.frequencyWheel.getCurrentItem() + 1;
        }
        
        // In edit mode the delegate is told about the change and nothing is saved here. When
        // adding, the medication is appended to the user and saved before the delegate is called.
        // If saving throws, the medication is taken off user.medications and the screen stays open.
        if (editMode && delegate != null) {
        	delegate.medicationSettingsSelected(this.medicationValue);
			this.getFragmentManager().popBackStack();
        } else {
	        // Both the model and the user come from the same singleton, so the saved user is the
	        // one the medication was just added to.
	        MDModel model = MDModel.getInstance(AppClass.applicationContext);
	        MDUser user = MDModel.getInstance(AppClass.applicationContext).user;
	        user.medications.add(this.medicationValue);
	        
	        try {
				model.saveUser(user);
				delegate.medicationSettingsSelected(this.medicationValue);
				this.getFragmentManager().popBackStack();
			} catch (Exception e) {
				Log.e("AsthmaMD", "Can't add medication to user", e);
				// Removes the last entry, the one appended just above, so a failed save leaves the
				// list as it was and the screen stays open.
				user.medications.remove(user.medications.size() - 1);
			}
        }
	}

    /**
     * Underlines and bolds only the first occurrence of the text. Empty or all-whitespace text
     * returns the builder untouched. The builder is changed in place and also returned.
     */
    private static SpannableStringBuilder makeSectionOfTextUnderlined(SpannableStringBuilder builder, String textToUnderline) {
        if (textToUnderline.length() <= 0 || textToUnderline.trim().equals(""))
            return builder;

        // indexOf is an exact, case-sensitive match. A miss gives -1, and the check below then
        // skips both spans.
        int startingIndex = builder.toString().indexOf(textToUnderline);
        int endingIndex = startingIndex + textToUnderline.length();

        if (startingIndex >= 0 && endingIndex >= 0) {
            builder.setSpan(new UnderlineSpan(), startingIndex, endingIndex, 0);
            builder.setSpan(new StyleSpan(Typeface.BOLD), startingIndex, endingIndex, 0);
        }

        return builder;
    }
}
