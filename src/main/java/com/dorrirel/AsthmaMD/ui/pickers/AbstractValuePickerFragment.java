/*
 * Base class for numeric picker screens that take a value through an on-screen digit keypad.
 * Subclasses supply the value text, its description and colour, and react to digits being added or
 * removed and to cancellation. This class sends each key press to those hooks and redraws the
 * value and its coloured description in updateCurrentLabel, which runs in onStart. Views are bound
 * in onCreateView, so onStart and onClick rely on it having run. Outside a modal, the picker hides
 * its own cancel button, separator and title, and uses the TabHostActivity's right nav bar button
 * as Cancel instead.
 */
package com.dorrirel.AsthmaMD.ui.pickers;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.formulas.PeakFlowColor;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.utils.Lang;

public abstract class AbstractValuePickerFragment extends Fragment implements View.OnClickListener {

	/**
	 * Chooses where Cancel lives: the in-layout button when true, the tab host's right nav bar
	 * button when false.
	 */
	private boolean fromModal;

	/**
	 * Built from the model's user at construction, so it reflects that user as of when the picker
	 * was created.
	 */
	protected PeakFlowColor pfColor;

	protected View v;
	private int layoutId;
	private String units;
	
	private Button keyboard0;
	private Button keyboard1;
	private Button keyboard2;
	private Button keyboard3;
	private Button keyboard4;
	private Button keyboard5;
	private Button keyboard6;
	private Button keyboard7;
	private Button keyboard8;
	private Button keyboard9;
	private ImageButton keyboardBack;
	
	private Button cancelBtn;
    private Button modalCancelBtn;
	protected TextView pickerTitle;
	private TextView descriptionText;
	private TextView valueText;
    /**
     * When true, the description shows a fixed grey "HIGHEST VALUE" label and the subclass's
     * description and colour are not asked for.
     */
    private boolean maxSelectionMode;

	public AbstractValuePickerFragment(int layoutId, String units, boolean fromModal, boolean maxSelectionMode) {
		super();
		this.layoutId = layoutId;
		this.fromModal = fromModal;
        this.maxSelectionMode = maxSelectionMode;
		// Reads the model singleton through the application context, because no activity is
		// attached yet when the constructor runs.
		MDModel model = MDModel.getInstance(AppClass.applicationContext);
		pfColor = new PeakFlowColor(model.user);
		this.units = units;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(layoutId, container, false);

		descriptionText = (TextView) v.findViewById(R.id.description_text);
		valueText = (TextView) v.findViewById(R.id.value_text);
		TextView unitsText = (TextView) v.findViewById(R.id.measurement_units_text);
		// The units label is set once here and never updated afterwards.
		unitsText.setText(units);
		pickerTitle = (TextView) v.findViewById(R.id.picker_pf_title);
		
		keyboard0 = (Button) v.findViewById(R.id.keyboard0);
		keyboard0.setOnClickListener(this);
		keyboard1 = (Button) v.findViewById(R.id.keyboard1);
		keyboard1.setOnClickListener(this);
		keyboard2 = (Button) v.findViewById(R.id.keyboard2);
		keyboard2.setOnClickListener(this);
		keyboard3 = (Button) v.findViewById(R.id.keyboard3);
		keyboard3.setOnClickListener(this);
		keyboard4 = (Button) v.findViewById(R.id.keyboard4);
		keyboard4.setOnClickListener(this);
		keyboard5 = (Button) v.findViewById(R.id.keyboard5);
		keyboard5.setOnClickListener(this);
		keyboard6 = (Button) v.findViewById(R.id.keyboard6);
		keyboard6.setOnClickListener(this);
		keyboard7 = (Button) v.findViewById(R.id.keyboard7);
		keyboard7.setOnClickListener(this);
		keyboard8 = (Button) v.findViewById(R.id.keyboard8);
		keyboard8.setOnClickListener(this);
		keyboard9 = (Button) v.findViewById(R.id.keyboard9);
		keyboard9.setOnClickListener(this);
		keyboardBack = (ImageButton) v.findViewById(R.id.keyboard_back);
		keyboardBack.setOnClickListener(this);
		modalCancelBtn = (Button) v.findViewById(R.id.picker_pf_cancel_button);
		modalCancelBtn.setOnClickListener(this);
		modalCancelBtn.setText(Lang.localizedStringForKey("Cancel"));
		
		// Outside a modal the in-layout cancel button, separator and title are hidden, and
		// updateTopButtons wires the nav bar button instead.
		if (!fromModal) {
			modalCancelBtn.setVisibility(View.GONE);
			
			View separator = v.findViewById(R.id.header_separator);
			// Null-checked because not every layout passed as layoutId has to contain a header
			// separator.
			if (separator != null) {
				separator.setVisibility(View.GONE);
			}

			pickerTitle.setVisibility(View.GONE);
		}

		return v;
	}
	
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		updateTopButtons();
		updateCurrentLabel();
	}

	
	private void updateTopButtons() {
		if (!fromModal) {
			// The cast requires the host to be a TabHostActivity whenever fromModal is false.
			TabHostActivity activity = (TabHostActivity)getActivity();
			
			// This reuses the host's shared nav bar button, and setting its listener replaces
			// whatever handler it had before.
			cancelBtn = activity.rightNavBarButton;
			cancelBtn.setText(Lang.localizedStringForKey("Cancel"));
			cancelBtn.setOnClickListener(this);
			cancelBtn.setVisibility(View.VISIBLE);
			
			activity.leftNavBarButton.setVisibility(View.INVISIBLE);
		}
	}

	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == keyboardBack.getId()) {
			onDigitRemoved();
		} else if((cancelBtn != null && id == cancelBtn.getId())
                || id == modalCancelBtn.getId()){
		    // onCancelled runs before the pop, so the subclass can react before the picker leaves
		    // the back stack.
		    onCancelled();

			getFragmentManager().popBackStack();
		} else { // other keys
			// Any other click is treated as a digit key, so each such view must be a Button whose
			// label parses as an integer; the parsed value, 0 to 9, is passed to onDigitAdded.
			int val = Integer.parseInt(((Button)view).getText().toString());
			onDigitAdded(val);
		}
	}
	
	
	protected void updateCurrentLabel() {

        valueText.setText(getValueText());


        if (maxSelectionMode) {

            // mutate() gives this view its own drawable state, so recolouring it does not change
            // other views that share the same background. The cast requires the background to be a
            // GradientDrawable.
            GradientDrawable sd = (GradientDrawable) descriptionText.getBackground().mutate();
            sd.setColor(Color.LTGRAY);
            sd.invalidateSelf();
            descriptionText.setText(Lang.localizedStringForKey("HIGHEST VALUE"));
        }
        else {
                String text = getValueDescriptionText();
                int color = getValueColor();

                GradientDrawable sd = (GradientDrawable) descriptionText.getBackground().mutate();
                sd.setColor(color);
                sd.invalidateSelf();
                descriptionText.setText(text);
        }
	}


    protected abstract String getValueText();
    protected abstract String getValueDescriptionText();
    protected abstract int getValueColor();
    protected abstract void onDigitRemoved();
    protected abstract void onDigitAdded(int val);
    protected abstract void onCancelled();
}
