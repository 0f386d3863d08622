/*
 * Stands in for antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter (android-spinnerwheel,
 * not served): gives a wheel its item count and, for each item, a view inflated from the item
 * layout (whose root is a TextView) showing the item's text.
 */
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {
    protected Context context;
    protected int itemResourceId;

    protected AbstractWheelTextAdapter(Context context, int itemResource) {
        this.context = context;
        this.itemResourceId = itemResource;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    public View getItem(int index) {
        TextView view = (TextView) LayoutInflater.from(context).inflate(itemResourceId, null);
        view.setText(getItemText(index));
        return view;
    }
}
