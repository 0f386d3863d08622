/*
 * Stands in for antistatic.spinnerwheel.WheelVerticalView (android-spinnerwheel, not served): the
 * vertical wheel the app's layouts place; all its work is in AbstractWheel.
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;

public class WheelVerticalView extends AbstractWheel {
    public WheelVerticalView(Context context) {
        super(context, null);
    }

    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
