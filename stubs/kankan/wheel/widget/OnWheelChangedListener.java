/*
 * Stand-in for kankan.wheel.widget.OnWheelChangedListener (android-wheel library), which no
 * registry serves.
 */
package kankan.wheel.widget;

/** Told when the current item of a wheel changes. */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
