/*
 * Builds a bottom-anchored dialog in code with five NumberPicker wheels under a cancel/confirm
 * bar, and turns the wheel values into a Date when confirmed. The year and month wheels share one
 * change listener that calls updateDayRange, so the day wheel's maximum follows the shown month;
 * setTime and setRange call it as well. The constructor ends with setTime(new Date()), so the
 * wheels open on the current moment with its year clamped into the year range. confirm reads all
 * five wheels, closes the dialog, then notifies the listener.
 */
package com.valrivel.common.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

/**
 * 时间选择器: a panel at the bottom of the screen with year, month, day, hour and minute wheels,
 * a cancel and a confirm button. Confirming hands the chosen moment (seconds 0) to the
 * OnTimeSelectListener and closes the panel.
 */
public class TimePickerView {

	/** Which wheels are shown. */
	public enum Type {
		/** year, month, day, hour, minute */
		ALL
	}

	/** Told the chosen moment when the user confirms. */
	public interface OnTimeSelectListener {
		void onTimeSelect(Date date);
	}

	/**
	 * Default year range, used until setRange changes it.
	 */
	private static final int DEFAULT_START_YEAR = 1990;
	private static final int DEFAULT_END_YEAR = 2100;

	private final Dialog dialog;
	private final NumberPicker yearPicker;
	private final NumberPicker monthPicker;
	private final NumberPicker dayPicker;
	private final NumberPicker hourPicker;
	private final NumberPicker minutePicker;
	/**
	 * Stays null until set; confirming then only closes the panel.
	 */
	private OnTimeSelectListener onTimeSelectListener;

	public TimePickerView(Context context, Type type) {
		yearPicker = picker(context, DEFAULT_START_YEAR, DEFAULT_END_YEAR, "年");
		monthPicker = picker(context, 1, 12, "月");
		dayPicker = picker(context, 1, 31, "日");
		hourPicker = picker(context, 0, 23, "时");
		minutePicker = picker(context, 0, 59, "分");
		// Year and month both change the number of days, e.g. moving from March 31 to February of
		// 2023 lowers the day wheel to 28.
		NumberPicker.OnValueChangeListener dayRange = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateDayRange();
			}
		};
		yearPicker.setOnValueChangedListener(dayRange);
		monthPicker.setOnValueChangedListener(dayRange);

		LinearLayout wheels = new LinearLayout(context);
		wheels.setOrientation(LinearLayout.HORIZONTAL);
		wheels.setGravity(Gravity.CENTER);
		for (NumberPicker picker : new NumberPicker[] { yearPicker, monthPicker, dayPicker, hourPicker, minutePicker }) {
			// Width 0 lets the weights split the row: the year wheel gets 1.4 of 5.4 parts, about
			// 26%, since its values have four digits.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,
					picker == yearPicker ? 1.4f : 1f);
			wheels.addView(picker, params);
		}

		LinearLayout bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		Button cancel = new Button(context);
		cancel.setText("取消");
		Button submit = new Button(context);
		submit.setText("确定");
		View space = new View(context);
		bar.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// This zero-width spacer with weight 1 takes the leftover width, pushing cancel to the
		// left edge and confirm to the right.
		bar.addView(space, new LinearLayout.LayoutParams(0, 1, 1f));
		bar.addView(submit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xFFFFFFFF);
		// The bar is added first, so the buttons sit above the wheels.
		root.addView(bar);
		root.addView(wheels);

		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(root);
		Window window = dialog.getWindow();
		if (window != null) {
			// A transparent window background leaves only the white root visible; bottom gravity
			// and full width make it a panel along the screen's lower edge.
			window.setBackgroundDrawable(new ColorDrawable(0));
			window.setGravity(Gravity.BOTTOM);
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		}

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
		// Runs last, after the wheels and their listeners exist, so the day range is computed for
		// the current month.
		setTime(new Date());
	}

	private static NumberPicker picker(Context context, int min, int max, final String unit) {
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(min);
		picker.setMaxValue(max);
		// Keeps the picker's text field from taking focus, so no soft keyboard opens and values
		// change only by scrolling.
		picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		picker.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				// Single digits get a leading zero and the unit is appended: 5 on the month wheel
				// shows "05月", 2024 on the year wheel "2024年".
				return (value < 10 ? "0" + value : String.valueOf(value)) + unit;
			}
		});
		return picker;
	}

	/** Years offered: startYear to endYear, both included. */
	public void setRange(int startYear, int endYear) {
		int value = yearPicker.getValue();
		// min/max accept the years in either order: setRange(2030, 2000) offers 2000 to 2030, and
		// a shown 2035 becomes 2030.
		yearPicker.setMinValue(Math.min(startYear, endYear));
		yearPicker.setMaxValue(Math.max(startYear, endYear));
		yearPicker.setValue(Math.max(yearPicker.getMinValue(), Math.min(yearPicker.getMaxValue(), value)));
		// A new year can change February's length between 28 and 29, so the day range is
		// recomputed.
		updateDayRange();
	}

	/** The moment shown when the panel opens; a year outside the range shows the nearest year in it. */
	public void setTime(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date == null ? new Date() : date);
		yearPicker.setValue(Math.max(yearPicker.getMinValue(),
				Math.min(yearPicker.getMaxValue(), calendar.get(Calendar.YEAR))));
		// Month is set before updateDayRange so the day maximum is that of the target month.
		monthPicker.setValue(calendar.get(Calendar.MONTH) + 1);
		updateDayRange();
		// Day is clamped to the month's length: 29 February 2024 with a range ending in 2023 shows
		// 2023, day 28.
		dayPicker.setValue(Math.min(dayPicker.getMaxValue(), calendar.get(Calendar.DAY_OF_MONTH)));
		hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
		minutePicker.setValue(calendar.get(Calendar.MINUTE));
	}

	/** Whether the wheels wrap around from their last value to the first. */
	public void setCyclic(boolean cyclic) {
		for (NumberPicker picker : new NumberPicker[] { yearPicker, monthPicker, dayPicker, hourPicker, minutePicker }) {
			picker.setWrapSelectorWheel(cyclic);
		}
	}

	/** Whether back and a touch outside close the panel without a choice. */
	public void setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelable);
	}

	public void setOnTimeSelectListener(OnTimeSelectListener listener) {
		this.onTimeSelectListener = listener;
	}

	public void show() {
		dialog.show();
	}

	/** Days of the shown month (28 to 31); the chosen day is kept inside. */
	private void updateDayRange() {
		Calendar calendar = Calendar.getInstance();
		// clear() resets the day of month; without it, on the 31st, February would roll over into
		// March and report 31 days.
		calendar.clear();
		calendar.set(Calendar.YEAR, yearPicker.getValue());
		calendar.set(Calendar.MONTH, monthPicker.getValue() - 1);
		// E.g. February 2024 gives 29, February 2023 gives 28, April gives 30.
		int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		int day = dayPicker.getValue();
		// The maximum is lowered first, then the kept day is clamped: day 31 moving to April
		// becomes 30.
		dayPicker.setMaxValue(days);
		dayPicker.setValue(Math.min(day, days));
	}

	private void confirm() {
		Calendar calendar = Calendar.getInstance();
		// clear() also zeroes the milliseconds, which the six-field set does not touch; the month
		// wheel's 1 to 12 becomes Calendar's 0 to 11.
		calendar.clear();
		calendar.set(yearPicker.getValue(), monthPicker.getValue() - 1, dayPicker.getValue(),
				hourPicker.getValue(), minutePicker.getValue(), 0);
		// The panel is closed before the listener runs.
		dialog.dismiss();
		if (onTimeSelectListener != null) {
			onTimeSelectListener.onTimeSelect(calendar.getTime());
		}
	}
}
