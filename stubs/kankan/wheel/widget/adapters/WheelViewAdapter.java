/*
 * Stand-in for kankan.wheel.widget.adapters.WheelViewAdapter (android-wheel library), which no
 * registry serves.
 */
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

/** Items shown by a wheel. */
public interface WheelViewAdapter {
	int getItemsCount();

	/** The view of the item; convertView is an earlier view of this adapter that may be reused. */
	View getItem(int index, View convertView, ViewGroup parent);
}
