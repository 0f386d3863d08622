/*
 * Lets the user type a highest peak flow reading in litres per minute on an on-screen digit pad
 * and passes it back through IReturnSetValue. The value is a whole number shown as three digits
 * with leading zeros, so digit entry stops at three digits and at most 999. The static oldValue
 * carries the last non-zero entry from one instance to the next. onCreateView and onResume seed
 * maxValue from it, and onPause stores a non-zero maxValue and reports oldValue to the listener.
 * onResume also restyles the activity's shared navigation bar buttons, so the left one, labelled
 * Back, reaches onClick.
 */
package com.dorrirel.AsthmaMD.ui.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.utils.Lang;

/**
 * Silences the lint check against a fragment constructor that takes arguments.
 */
@SuppressLint("ValidFragment")
public class PEFZoneSetMaximum extends Fragment  implements View.OnClickListener{

	View v;
	private ImageButton keyboardBack;
	private Button keyboard1;
	private Button keyboard2;
	private Button keyboard3;
	private Button keyboard4;
	private Button keyboard5;
	private Button keyboard6;
	private Button keyboard7;
	private Button keyboard8;
	private Button keyboard9;
	private Button keyboard0;
	private Button backButton;
    private Button cancelButton;
	private boolean fromModal;
	private String title;
	
	/**
	 * Working value in l/min, built one digit at a time.
	 */
	private int maxValue = 0;
	private TextView valueText;
	/**
	 * Static, so the last non-zero entry outlives this instance and seeds the next one in the same
	 * process.
	 */
	static int oldValue=0;

	private IReturnSetValue setValueListener;

	
	/**
	 * Used by the system when it re-creates the fragment. The tab fragment then clears the back
	 * stack before any view is built, so this instance is never shown.
	 */
	public PEFZoneSetMaximum() {
	}
	
	/**
	 * The only place a listener is set; onPause calls it.
	 */
	public PEFZoneSetMaximum(IReturnSetValue listener) {
		setValueListener = listener;
	}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {                            
        
        v = inflater.inflate(R.layout.pef_zone_set_maximum, null);
        
        keyboard0 = ((Button) v.findViewById(R.id.keyboard0));
        keyboard0.setOnClickListener(this);
        
        keyboard1 = ((Button) v.findViewById(R.id.keyboard1));
        keyboard1.setOnClickListener(this);
        
        keyboard2 = ((Button) v.findViewById(R.id.keyboard2));
        keyboard2.setOnClickListener(this);
        
        keyboard3 = ((Button) v.findViewById(R.id.keyboard3));
        keyboard3.setOnClickListener(this);
        
        keyboard4 = ((Button) v.findViewById(R.id.keyboard4));
        keyboard4.setOnClickListener(this);
        
        keyboard5 = ((Button) v.findViewById(R.id.keyboard5));
        keyboard5.setOnClickListener(this);
        
        keyboard6 = ((Button) v.findViewById(R.id.keyboard6));
        keyboard6.setOnClickListener(this);
        
        keyboard7 = ((Button) v.findViewById(R.id.keyboard7));
        keyboard7.setOnClickListener(this);
        
        keyboard8 = ((Button) v.findViewById(R.id.keyboard8));
        keyboard8.setOnClickListener(this);
        
        keyboard9 = ((Button) v.findViewById(R.id.keyboard9));
        keyboard9.setOnClickListener(this);
        
        keyboardBack = ((ImageButton) v.findViewById(R.id.keyboard_back));
        keyboardBack.setOnClickListener(this);
        
        valueText = (TextView)v.findViewById(R.id.value_text);
        TextView units = (TextView) v.findViewById(R.id.measurement_units_text);
        units.setText(Lang.localizedStringForKey("l/min"));
        TextView description = (TextView) v.findViewById(R.id.description_text);
        description.setText(Lang.localizedStringForKey("HIGHEST VALUE"));
        
        
        // Same split as getFormattedValueText: 45 gives hundreds 0, tens 4 and ones 5, shown as
        // 045.
        int hundreds = oldValue / 100;
		int tens = (oldValue - hundreds * 100) / 10;
		int ones = oldValue - hundreds * 100 - tens * 10;
		String text = String.valueOf(hundreds) + String.valueOf(tens) + String.valueOf(ones); 
		
		valueText.setText(text);
		maxValue = oldValue;
        return v;
    }
    
	@Override
	public void onResume() {
	    super.onResume();
		 setupNavigationButtons();
			maxValue = oldValue;
			// Besides restoring the value, every resume also redraws the text from it.
			valueText.setText(getFormattedValueText(maxValue));
	}

	@Override
	public void onPause() {
	    super.onPause();
	    // A cleared entry of 0 is not stored, so the previous value stays and is what gets
	    // reported.
	    if (maxValue != 0) {
	    	oldValue = maxValue;
	    }
	    // The int is widened to float and passed in l/min as entered, with no scaling.
	    setValueListener.returnSetValue(oldValue);
	}
	
  @SuppressLint("NewApi")
private void setupNavigationButtons() {
	  	// The navigation buttons belong to the activity and are shared by its screens, so each
	  	// resume restyles them and sends their clicks here.
	  	TabHostActivity activity=((TabHostActivity)getActivity());
		
		 backButton= activity.leftNavBarButton;	 
			backButton.setText(Lang.localizedStringForKey("Back"));
			backButton.setTextColor(getResources().getColor(R.color.white_button_color));
		  // setBackground exists only from API 16 (Jelly Bean), so older devices use the
		  // deprecated setBackgroundDrawable.
		  if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			  backButton.setBackground(getResources().getDrawable(R.drawable.cancel_button_selector));
			 }else{
			 backButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.cancel_button_selector));
			 }
			
			backButton.setOnClickListener(this);
			backButton.setVisibility(View.VISIBLE);
			 
		 
			    
			getActivity().findViewById(R.id.navigationUsernameText).setVisibility(View.GONE);
			((TextView) getActivity().findViewById(R.id.navigationUsernameText)).setText(title);
			((TextView) getActivity().findViewById(R.id.navigationUsernameText)).setTextSize(20);
			
			getActivity().findViewById(R.id.userIconId).setVisibility(View.GONE);
			
			cancelButton= activity.rightNavBarButton;
			
		      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				  cancelButton .setBackground(getResources().getDrawable(R.drawable.secondary_button));
				 }else{
					 cancelButton .setBackgroundDrawable(getResources().getDrawable(R.drawable.secondary_button));
				 }
			   cancelButton.setTextColor(getResources().getColor(R.color.blue_text_color));
			   cancelButton.setText(Lang.localizedStringForKey("Cancel"));
			   cancelButton.setOnClickListener(this);
			   // Cancel gets its styling but stays hidden, so only Back is offered.
			   cancelButton.setVisibility(View.GONE);
}
	/**
	 * Pads to three digits: 7 gives 007, 45 gives 045 and 450 gives 450.
	 */
	private String getFormattedValueText(int value) {
		int hundreds = value / 100;
		int tens = (value - hundreds * 100) / 10;
		int ones = value - hundreds * 100 - tens * 10;
		return String.valueOf(hundreds) + String.valueOf(tens) + String.valueOf(ones);
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == keyboardBack.getId()) {
			if (maxValue > 0) {
				// Backspace drops the last digit: 450 becomes (int) 45.0 = 45, shown as 045.
				maxValue = (int) (0.1 * maxValue);
				valueText.setText(getFormattedValueText(maxValue));
			}
		} else if (id == backButton.getId()) {
			// A value cleared to 0 is not copied, so leaving by Back keeps the earlier shared
			// value.
			if (maxValue != 0) {
				oldValue = maxValue;
			}
			getFragmentManager().popBackStack();
		} else {
			// Any other click counts as a digit key, read from the button's label. Digits go in
			// only while the value is below 100, so 4, 5, 0 gives 450 and a fourth press is
			// ignored.
			if (maxValue < 100) {
				int val = Integer.parseInt(((Button) view).getText().toString());
				maxValue = maxValue * 10 + val;
				valueText.setText(getFormattedValueText(maxValue));
			}
		}

  
	}	

	
	public interface IReturnSetValue {
		void returnSetValue(float value);
	}
}
