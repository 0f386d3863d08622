/*
 * Shows the well, worse and critical symptoms from MDSymptoms in three tables, with a checkmark on
 * each one already chosen, and lets the user toggle them. Each tap edits a private copy of the
 * caller's list and reports that whole copy to the delegate. The host activity's right nav bar
 * button becomes Cancel, which hands back the list given at construction and pops the fragment.
 * Choosing the first well symptom and choosing any of the first four worse symptoms cancel each
 * other out.
 */
package com.dorrirel.AsthmaMD.ui.pickers;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDSymptoms;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class SymptomPickerFragment extends Fragment implements View.OnClickListener
{
	private Button cancelBtn;
	/**
	 * Working selection; starts as a copy of oldValue and is the same list object passed to the
	 * delegate after each tap.
	 */
	private List<String> symptomsValue;
	/**
	 * The caller's list as given, left unchanged by taps and sent back on Cancel.
	 */
	private List<String> oldValue;
	private boolean fromModal; 
	private SymptomPickerDelegate delegate;
	private View rootView;
	
	public SymptomPickerFragment(List<String> oldValue, SymptomPickerDelegate delegate, boolean fromModal)
	{
		// Copying means toggles never touch oldValue, which Cancel relies on to restore the
		// starting selection.
		symptomsValue=new ArrayList<String>(oldValue.size());//copying the list.
		for(String symptom: oldValue)
			symptomsValue.add(symptom);
		this.oldValue=oldValue;
		this.delegate=delegate;
		this.fromModal=fromModal;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		// The first call inflates and fills the tables; later calls, such as when the fragment
		// returns from the back stack, reuse the same view so checkmarks set by taps survive.
		if(rootView==null)
		{
			rootView=inflater.inflate(R.layout.enter_data, container, false);
			rootView=inflater.inflate(R.layout.pick_symptoms, container, false);
			
			TextView greenSymptomTitle=(TextView) rootView.findViewById(R.id.green_symptoms_title);
			greenSymptomTitle.setText(Lang.localizedStringForKey("WELL"));
			
			TextView yellowSymptomTitle=(TextView) rootView.findViewById(R.id.yellow_symptoms_title);
			yellowSymptomTitle.setText(Lang.localizedStringForKey("WORSE"));
			
			TextView redSymptomTitle=(TextView) rootView.findViewById(R.id.red_symptoms_title);
			redSymptomTitle.setText(Lang.localizedStringForKey("CRITICAL"));
			
			//Green symptoms.
			String[] symptomsArray;
			TableLayout tableLayout=(TableLayout) rootView.findViewById(R.id.green_symptoms_table_layout);

			symptomsArray=MDSymptoms.GREEN_SYMPTOMS;
			for(String symptom: symptomsArray)
			{
				// Each row is tagged with the symptom key, not the localized text, so onClick can
				// match it against symptomsValue and the MDSymptoms arrays.
				View tableRowView=inflater.inflate(R.layout.pick_symptoms_tablerow, container, false);
				
				tableRowView.setClickable(true);
				tableRowView.setTag(symptom);
				tableRowView.setOnClickListener(this);
				TextView symptomTitle=(TextView) tableRowView.findViewById(R.id.symptom_table_symptom_description);
				symptomTitle.setText(Lang.localizedStringForKey(symptom));
				if(symptomsValue.contains(symptom))
					tableRowView.findViewById(R.id.symptom_table_checkmark).setVisibility(View.VISIBLE);
				else
					tableRowView.findViewById(R.id.symptom_table_checkmark).setVisibility(View.INVISIBLE);
				
				if(isLast(symptom,MDSymptoms.GREEN_SYMPTOMS))
					tableRowView.findViewById(R.id.symptom_separator).setVisibility(View.INVISIBLE);

				// Rows are added in array order, so row i of a table holds symptom i of its array;
				// processAddedSymptom depends on this when it indexes rows.
				tableLayout.addView(tableRowView);
			}
			
			
			//Yellow symptoms.
			tableLayout=(TableLayout) rootView.findViewById(R.id.yellow_symptoms_table_layout);

			symptomsArray=MDSymptoms.YELLOW_SYMPTOMS;
			for(String symptom: symptomsArray)
			{
				View tableRowView=inflater.inflate(R.layout.pick_symptoms_tablerow, container, false);

				tableRowView.setClickable(true);
				tableRowView.setTag(symptom);
				tableRowView.setOnClickListener(this);
				TextView symptomTitle=(TextView) tableRowView.findViewById(R.id.symptom_table_symptom_description);
				symptomTitle.setText(Lang.localizedStringForKey(symptom));
				if(symptomsValue.contains(symptom))
					tableRowView.findViewById(R.id.symptom_table_checkmark).setVisibility(View.VISIBLE);
				else
					tableRowView.findViewById(R.id.symptom_table_checkmark).setVisibility(View.INVISIBLE);
				
				if(isLast(symptom,MDSymptoms.YELLOW_SYMPTOMS))
					tableRowView.findViewById(R.id.symptom_separator).setVisibility(View.INVISIBLE);

				tableLayout.addView(tableRowView);
			}
			
			
			//Red symptoms.
			tableLayout=(TableLayout) rootView.findViewById(R.id.red_symptoms_table_layout);

			symptomsArray=MDSymptoms.RED_SYMPTOMS;
			for(String symptom: symptomsArray)
			{
				View tableRowView=inflater.inflate(R.layout.pick_symptoms_tablerow, container, false);

				tableRowView.setClickable(true);
				tableRowView.setTag(symptom);
				tableRowView.setOnClickListener(this);
				TextView symptomTitle=(TextView) tableRowView.findViewById(R.id.symptom_table_symptom_description);
				symptomTitle.setText(Lang.localizedStringForKey(symptom));
				if(symptomsValue.contains(symptom))
					tableRowView.findViewById(R.id.symptom_table_checkmark).setVisibility(View.VISIBLE);
				else
					tableRowView.findViewById(R.id.symptom_table_checkmark).setVisibility(View.INVISIBLE);
				
				if(isLast(symptom,MDSymptoms.RED_SYMPTOMS))
					tableRowView.findViewById(R.id.symptom_separator).setVisibility(View.INVISIBLE);

				tableLayout.addView(tableRowView);
			}
		}
		else
		{
			// A view can have only one parent, so the cached view is detached from its old
			// container before it is returned to be attached again.
			if(rootView.getParent()!=null)
				((ViewGroup)rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}
	
	private static boolean isLast(Object o, Object[] array)
	{
		return o.equals(array[array.length - 1]);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		updateTopButtons();
	}
	
	/**
	 * Borrows the host's shared nav bar buttons, so it runs from onStart to reclaim them each time
	 * this fragment becomes visible; the host must be a TabHostActivity or the cast fails.
	 */
	private void updateTopButtons()
	{
		TabHostActivity activity=(TabHostActivity) getActivity();
		
		cancelBtn=activity.rightNavBarButton;
		cancelBtn.setText(Lang.localizedStringForKey("Cancel"));
		cancelBtn.setOnClickListener(this);
		cancelBtn.setVisibility(View.VISIBLE);

		activity.leftNavBarButton.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v)
	{
		int id=v.getId();

		if(v.getId()==cancelBtn.getId())
		{
			// Cancel overwrites whatever the delegate received during earlier taps with the
			// untouched original list.
			delegate.symptomsSelected(oldValue);
			getFragmentManager().popBackStack();
		}
		else if(id==R.id.symptom_cell)
		{
			String symptom=v.getTag().toString();
			// A tap toggles the key in symptomsValue and the row's checkmark together, keeping the
			// list and the screen in step.
			if(symptomsValue.contains(symptom))
			{
				symptomsValue.remove(symptom);
				v.findViewById(R.id.symptom_table_checkmark).setVisibility(View.INVISIBLE);
			}
			else
			{
				symptomsValue.add(symptom);
				processAddedSymptom(symptom);
				v.findViewById(R.id.symptom_table_checkmark).setVisibility(View.VISIBLE);
			}

			if(delegate!=null)
				delegate.symptomsSelected(symptomsValue);
		}
	}

	private void processAddedSymptom(String symptom)
	{
		// Example: tapping the first well symptom removes YELLOW_SYMPTOMS[0] to [3] from
		// symptomsValue and hides the checkmarks on rows 0 to 3 of the worse table;
		// YELLOW_SYMPTOMS needs at least four entries.
		if(symptom.equals(MDSymptoms.GREEN_SYMPTOMS[0]))//the first green symptom clears the first four yellow ones.
		{
			TableLayout tableLayout=(TableLayout) rootView.findViewById(R.id.yellow_symptoms_table_layout);
			for (int i = 0; i < 4; i++)
			{
				String yellowSymptom=MDSymptoms.YELLOW_SYMPTOMS[i];
				symptomsValue.remove(yellowSymptom);

				View rowView=tableLayout.getChildAt(i);
				rowView.findViewById(R.id.symptom_table_checkmark).setVisibility(View.INVISIBLE);
			}
		}
		else//one of the first four yellow symptoms clears the first green one.
		{
			TableLayout tableLayout=(TableLayout) rootView.findViewById(R.id.green_symptoms_table_layout);
			// Fetched before the check, but only changed when the added symptom is one of the
			// first four worse ones; any other symptom leaves both tables alone.
			View rowView=tableLayout.getChildAt(0);//Get the first green row.

			for (int i = 0; i < 4; i++)
			{
				String yellowSymptom=MDSymptoms.YELLOW_SYMPTOMS[i];
				if(symptom.equals(yellowSymptom))
				{
					symptomsValue.remove(MDSymptoms.GREEN_SYMPTOMS[0]);
					rowView.findViewById(R.id.symptom_table_checkmark).setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	public interface SymptomPickerDelegate
	{
		/**
		 * Receives the live working list on each row tap, and the original list on Cancel.
		 */
		public void symptomsSelected(List<String> symptoms);
	}
}
