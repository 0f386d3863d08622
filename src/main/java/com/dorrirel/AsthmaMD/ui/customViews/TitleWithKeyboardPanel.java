/*
 * Wires a value label, a units label, a description label, ten digit buttons and a back button
 * found under a given root view, and forwards each key press to an IKeyboardController. Digit
 * buttons report the digit read from their own label, and the back button reports a removal. The
 * panel keeps no number of its own: the controller decides what the keys mean, and a caller shows
 * the result through setValueText.
 */
package com.dorrirel.AsthmaMD.ui.customViews;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;

public class TitleWithKeyboardPanel implements View.OnClickListener {
    private TextView valueText;
    private final TextView descriptionText;
    /**
     * Receives every key press; onClick calls it without a check, so it must be non-null.
     */
    private IKeyboardController keyboardController;
    private ImageButton keyboardBack;

    /**
     * rootView must contain every id looked up below, or the setText and setOnClickListener calls
     * fail on a null view.
     */
    public TitleWithKeyboardPanel(View rootView, String unitsString, IKeyboardController keyboardController) {
        this.keyboardController = keyboardController;
        valueText = (TextView) rootView.findViewById(R.id.value_text);
        TextView unitsText = (TextView) rootView.findViewById(R.id.measurement_units_text);
        unitsText.setText(unitsString);

        descriptionText = (TextView) rootView.findViewById(R.id.description_text);
        // Each digit button shares this panel as its listener, so onClick tells them apart only by
        // label text.
        Button keyboard0 = (Button) rootView.findViewById(R.id.keyboard0);
        keyboard0.setOnClickListener(this);
        Button keyboard1 = (Button) rootView.findViewById(R.id.keyboard1);
        keyboard1.setOnClickListener(this);
        Button keyboard2 = (Button) rootView.findViewById(R.id.keyboard2);
        keyboard2.setOnClickListener(this);
        Button keyboard3 = (Button) rootView.findViewById(R.id.keyboard3);
        keyboard3.setOnClickListener(this);
        Button keyboard4 = (Button) rootView.findViewById(R.id.keyboard4);
        keyboard4.setOnClickListener(this);
        Button keyboard5 = (Button) rootView.findViewById(R.id.keyboard5);
        keyboard5.setOnClickListener(this);
        Button keyboard6 = (Button) rootView.findViewById(R.id.keyboard6);
        keyboard6.setOnClickListener(this);
        Button keyboard7 = (Button) rootView.findViewById(R.id.keyboard7);
        keyboard7.setOnClickListener(this);
        Button keyboard8 = (Button) rootView.findViewById(R.id.keyboard8);
        keyboard8.setOnClickListener(this);
        Button keyboard9 = (Button) rootView.findViewById(R.id.keyboard9);
        keyboard9.setOnClickListener(this);
        keyboardBack = (ImageButton) rootView.findViewById(R.id.keyboard_back);
        keyboardBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Any view other than the back button is taken to be a digit Button.
        if (view.getId() == keyboardBack.getId()) {
            keyboardController.onDigitRemoved();
        } else {
            // A button labelled "7" yields onDigitAdded(7); a label that is not an integer would
            // throw NumberFormatException.
            int val = Integer.parseInt(((Button) view).getText().toString());
            keyboardController.onDigitAdded(val);
        }
    }

    public void setValueText(String text) {
        valueText.setText(text);
    }


    /**
     * The panel never writes to this view; callers set its text through the returned reference.
     */
    public TextView getDescriptionText() {
        return descriptionText;
    }

    public interface IKeyboardController {
        public void onDigitAdded(int digit);
        public void onDigitRemoved();
    }
}
