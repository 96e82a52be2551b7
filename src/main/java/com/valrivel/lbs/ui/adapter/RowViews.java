/*
 * Builds list rows in code and converts dp to pixels for the adapters in this package. twoLine
 * returns a TwoLine whose root carries that holder as its tag, so adapters cast
 * convertView.getTag() back to TwoLine when a row is recycled.
 */
package com.valrivel.lbs.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Plain list rows built in code for the adapters of this package: a vertical block with a
 * title line and a grey detail line.
 */
final class RowViews {
    private RowViews() {
    }

    /**
     * Scales by the display density and truncates to int; e.g. 13 dp at density 1.5 gives 19.5,
     * returned as 19.
     */
    static int dp(Context context, float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /** Holder of a two-line row. */
    static final class TwoLine {
        final LinearLayout root;
        final TextView title;
        final TextView detail;

        TwoLine(LinearLayout root, TextView title, TextView detail) {
            this.root = root;
            this.title = title;
            this.detail = detail;
        }
    }

    static TwoLine twoLine(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(context, 12);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTextColor(Color.parseColor("#333333"));
        title.setGravity(Gravity.CENTER_VERTICAL);
        TextView detail = new TextView(context);
        detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        detail.setTextColor(Color.parseColor("#999999"));
        root.addView(title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(detail, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TwoLine holder = new TwoLine(root, title, detail);
        // Adapters depend on this tag: they return root from bindView and read the holder back
        // from it when the row is reused.
        root.setTag(holder);
        return holder;
    }
}
