/*
 * Stands in for antistatic.spinnerwheel.OnWheelChangedListener (android-spinnerwheel, not served):
 * told each time a wheel's current item changes.
 */
package antistatic.spinnerwheel;

public interface OnWheelChangedListener {
    void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
