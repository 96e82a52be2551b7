/*
 * Extends RadioGroup so that RadioButtons wrapped inside child layouts take part in the exclusive
 * choice. addView walks each added non-button ViewGroup and gives its buttons ids and a shared
 * listener. That listener calls check(), so the group's own id-based bookkeeping unchecks the
 * previous button and reports the change.
 */
package com.ralnodor.hdketang.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * 支持 RadioButton 嵌套在子布局中的 RadioGroup（如带角标的底部标签）。嵌套的按钮被选中时
 * 同样互斥，并通过 {@link RadioCheckListener} 报告。
 */
public class MyRadioGroup extends RadioGroup {

	private final CompoundButton.OnCheckedChangeListener nestedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Skips buttons without an id and the id the group already holds, so check() is called
			// only for a real change.
			if (isChecked && buttonView.getId() != View.NO_ID && buttonView.getId() != getCheckedRadioButtonId()) {
				check(buttonView.getId());
			}
		}
	};

	public MyRadioGroup(Context context) {
		super(context);
	}

	public MyRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		// Only buttons already inside the child when it is added are hooked; direct RadioButton
		// children are left to RadioGroup itself.
		if (!(child instanceof RadioButton) && child instanceof ViewGroup) {
			hookNestedButtons((ViewGroup) child);
		}
	}

	private void hookNestedButtons(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof RadioButton) {
				RadioButton button = (RadioButton) v;
				// RadioGroup tracks the checked button by id, so a nested button without one gets
				// a generated id.
				if (button.getId() == View.NO_ID) {
					button.setId(View.generateViewId());
				}
				button.setOnCheckedChangeListener(nestedListener);
				if (button.isChecked() && getCheckedRadioButtonId() != button.getId()) {
					check(button.getId());
				}
			} else if (v instanceof ViewGroup) {
				hookNestedButtons((ViewGroup) v);
			}
		}
	}

	/**
	 * 选中项变化的回调，参数为本控件。
	 */
	public abstract static class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {

		@Override
		public final void onCheckedChanged(RadioGroup group, int checkedId) {
			// Assumes the listener is registered on a MyRadioGroup; on any other RadioGroup this
			// cast would fail.
			onCheckedChanged((MyRadioGroup) group, checkedId);
		}

		public abstract void onCheckedChanged(MyRadioGroup group, int checkedId);
	}
}
