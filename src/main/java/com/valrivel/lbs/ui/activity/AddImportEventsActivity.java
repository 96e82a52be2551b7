/*
 * A screen for adding one reminder event. The user picks a future date and time on a date picker
 * and a 24-hour time picker, types a title and content, and taps save; the event is then sent to
 * the server. The fields year, month, day, hour and minute are shared state: initViews seeds them
 * from the current clock, the two picker listeners overwrite them, and the save handler turns them
 * into zero-padded strings that submitEvents puts into the request. The request goes through
 * LbsHttpClient.lockDevice with Volley listeners, and the activity finishes right after the
 * request is queued.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.http.ErrorHelper;
import com.valrivel.lbs.http.LbsHttpClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

public class AddImportEventsActivity extends BaseActivity {
    private static final String TAG = AddImportEventsActivity.class.getName();
    private EditText contentEdit;
    private EditText titleEdit;
    private Button saveButton;
    private TextView dateText;
    private TimePicker timePicker;
    /**
     * month is 0-based (0-11), as Calendar and DatePicker give it, so one is added wherever it is
     * shown or sent.
     */
    private int year, month, day, hour, minute;
    /**
     * Number of events the caller already holds, read from the "count" extra (default 0); used as
     * the new event's index and to refuse a new event once it exceeds 9.
     */
    private int count;
    private PingAnTongUserTable user;
    private String timeString;
    private String title;
    private String content;
    private Context context;
    /**
     * Epoch milliseconds of the chosen moment, recomputed on each save; if parsing fails it keeps
     * its previous value, which is 0 before the first success.
     */
    private long timeInMillis;

    /**
     * Hides a field's hint while it has focus and puts it back afterwards, through toggleHint.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            switch (v.getId()) {
                case R.id.et_event_title:
                    toggleHint(titleEdit, hasFocus);
                    break;
                case R.id.et_add_eventcontent:
                    toggleHint(contentEdit, hasFocus);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Zero-padded two-digit parts built by the save handler and read again by submitEvents, so
     * submitEvents is only valid after a save click has filled them.
     */
    private String dayString;
    private String monthString;
    private String hourString;
    private String minuteString;

    /**
     * On focus gain the hint is stored in the view's tag and cleared; on focus loss it is read
     * back from that tag, so a loss must follow a gain on the same field.
     */
    protected void toggleHint(EditText editText, boolean hasFocus) {
        if (hasFocus) {
            editText.setTag(editText.getHint().toString());
            editText.setHint("");
        } else {
            editText.setHint(editText.getTag().toString());
        }
    }

    /**
     * Expects a 1-based month and pads every part below 10, so hour 9 and minute 7 show as
     * "09:07". Black marks the initial clock value, red marks a value the user changed.
     */
    private void showDateTime(int year, int month, int day, int hour, int minute, int color) {
        dateText.setTextColor(color);
        dateText.setText(new StringBuilder().append(year).append("-")
                .append((month < 10) ? "0" + month : month).append("-")
                .append((day < 10) ? "0" + day : day).append(" ")
                .append((hour < 10) ? "0" + hour : hour).append(":")
                .append((minute < 10) ? "0" + minute : minute).toString());
    }

    private void onPostInit() {
    }

    private void initViews() {
        TextView t = (TextView) findViewById(R.id.title);
        t.setText(getResources().getString(R.string.params_importsetting));
        initTitleBar();
        dateText = (TextView) findViewById(R.id.tv_showdate);
        timePicker = (TimePicker) findViewById(R.id.event_timePicker);
        DatePicker datePicker = (DatePicker) findViewById(R.id.event_datePicker);

        // Screen width sizes every spinner to one sixth of it, so each part of both pickers gets
        // the same width.
        WindowManager windowMgr = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = windowMgr.getDefaultDisplay().getWidth(); // 屏幕宽（像素，如：480px）

        // Reaches into the picker's own view tree (the first child of the first child) and casts
        // the children to LinearLayout and NumberPicker; a different platform layout makes these
        // casts fail.
        LinearLayout datePickerAllChild = ((LinearLayout) datePicker.getChildAt(0));
        LinearLayout datePickerChild = ((LinearLayout) datePickerAllChild.getChildAt(0));
        for (int i = 0; i < datePickerChild.getChildCount(); i++) {
            NumberPicker spinView = (NumberPicker) datePickerChild.getChildAt(i);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(screenWidth / 6, LinearLayout.LayoutParams.WRAP_CONTENT);
            param.leftMargin = 0;
            param.rightMargin = 15;
            spinView.setLayoutParams(param);
        }

        LinearLayout timePickerAllChild = ((LinearLayout) timePicker.getChildAt(0));
        LinearLayout timePickerChild = ((LinearLayout) timePickerAllChild.getChildAt(0));
        for (int i = 0; i < timePickerChild.getChildCount(); i++) {
            // The child at index 1 keeps its own size; only the other children are resized.
            if (i != 1) {
                View spinView = timePickerChild.getChildAt(i);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(screenWidth / 6, LinearLayout.LayoutParams.WRAP_CONTENT);
                param.leftMargin = 0;
                param.rightMargin = 15;
                spinView.setLayoutParams(param);
            }
        }

        timePicker.setIs24HourView(true);
        TimeChangedListener timeChangedListener = new TimeChangedListener();
        timePicker.setOnTimeChangedListener(timeChangedListener);
        // Seeds all five fields with the current time. If the pickers are left untouched, saving
        // uses roughly "now" and fails the future-time check.
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        showDateTime(year, month + 1, day, hour, minute, Color.BLACK);
        DateChangedListener dateListener = new DateChangedListener();
        // Passes the 0-based month directly, because DatePicker uses the same convention as
        // Calendar.
        datePicker.init(year, month, day, dateListener);

        saveButton = (Button) findViewById(R.id.btn_setting_right2);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText("保存");
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                content = contentEdit.getText().toString().trim();
                title = titleEdit.getText().toString().trim();
                // Pads to two digits; month field 2 becomes "03" and hour 9 becomes "09".
                monthString = (month + 1) < 10 ? "0" + (month + 1) + "" : (month + 1) + "";
                dayString = day < 10 ? "0" + day + "" : day + "";
                hourString = hour < 10 ? "0" + hour + "" : hour + "";
                minuteString = minute < 10 ? "0" + minute + "" : minute + "";

                // A single "0" fills the seconds slot of the pattern, so the parsed moment has
                // zero seconds.
                timeString = year + monthString + dayString + hourString + minuteString + "0";
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                    Calendar c = Calendar.getInstance();
                    c.setTime(format.parse(timeString));
                    timeInMillis = c.getTimeInMillis();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "ddd=" + year + "," + monthString + "," + dayString + "," + hourString + "," + minuteString);
                Log.e(TAG, "timeInMillis=" + timeInMillis + ",System.currentTimeMillis()=" + System.currentTimeMillis());
                // Checks run in this order: the time must be in the future, both texts must be
                // non-empty, count must be at most 9, the title must be at most 14 characters and
                // the content at most 100. The first failing check shows a message and stops the
                // save.
                if (timeInMillis <= System.currentTimeMillis()) {
                    showMessage("设置时间不能小于当前时间");
                } else if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(title)) {
                    if (count > 9) {
                        Toast.makeText(context, "事件数量已超过10条", Toast.LENGTH_LONG).show();
                    } else {
                        if (title.length() > 14) {
                            Toast.makeText(context, "标题字数不能超过10个字符", Toast.LENGTH_LONG).show();
                        } else if (content.length() > 100) {
                            Toast.makeText(context, "内容字数不能超过100个字符", Toast.LENGTH_LONG).show();
                        } else {
                            // The activity closes right after queueing the request; the response
                            // listeners then show their toasts through the stored context.
                            submitEvents();
                            finish();
                        }
                    }
                } else {
                    Toast.makeText(context, "提醒标题或内容不能为空", Toast.LENGTH_LONG).show();
                }
            }
        });
        contentEdit = (EditText) findViewById(R.id.et_add_eventcontent);
        contentEdit.setOnFocusChangeListener(focusListener);
        titleEdit = (EditText) findViewById(R.id.et_event_title);
        titleEdit.setOnFocusChangeListener(focusListener);
    }

    /**
     * Builds the form for one event from the user's card id and user id, with index set to count,
     * the date parts as padded strings and second fixed at "0". It needs user from the intent and
     * the strings set by the save handler.
     */
    protected void submitEvents() {
        Map<String, String> requestParam = new ArrayMap<>();
        requestParam.put("cardId", user.getCardid());
        requestParam.put("userId", user.getUserId());
        requestParam.put("index", count + "");
        requestParam.put("year", year + "");
        requestParam.put("month", monthString);
        requestParam.put("day", dayString);
        requestParam.put("hour", hourString);
        requestParam.put("minute", minuteString);
        requestParam.put("second", "0");
        requestParam.put("title", title);
        requestParam.put("content", content);
        Log.e(TAG, "addEvents == requestparam:" + requestParam.get("cardId") + "," + requestParam.get("userId") + "," + requestParam.get("index") + "," + requestParam.get("year") + "," + requestParam.get("month") + requestParam.get("day") + "," + requestParam.get("hour") + "," + requestParam.get("minute") + requestParam.get("title") + "," + requestParam.get("content"));
        Response.Listener<CodeMessage> responseListener = new Response.Listener<CodeMessage>() {
            @Override
            public void onResponse(CodeMessage response) {
                // A null response is ignored without a message.
                if (null != response) {
                    Log.e(TAG, "addEvents==onResponse>>>" + response.toString());

                    Toast.makeText(context, "添加成功", Toast.LENGTH_LONG).show();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // ErrorHelper turns the Volley error into the text that is shown.
                Toast.makeText(context, ErrorHelper.getErrorMessage(context, error), Toast.LENGTH_LONG).show();
            }
        };
        LbsHttpClient.getInstance().lockDevice(context, requestParam, responseListener, errorListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_add_importevents);
        // The extras are read before initViews, because the save handler and submitEvents use
        // count and user.
        count = getIntent().getIntExtra("count", 0);
        user = (PingAnTongUserTable) getIntent().getSerializableExtra("student");
        // Kept for the toasts raised from anonymous listeners, including those that run after
        // finish.
        context = this;
        initViews();
        onPostInit();
    }

    /**
     * Stores the picked 24-hour hour and minute and redraws the label in red, adding one to the
     * stored 0-based month.
     */
    class TimeChangedListener implements TimePicker.OnTimeChangedListener {
        @Override
        public void onTimeChanged(TimePicker timePicker, int h, int m) {
            hour = h;
            minute = m;
            showDateTime(year, month + 1, day, h, m, Color.RED);
        }
    }

    /**
     * Stores the picked year, 0-based month and day, then redraws the label in red with month + 1
     * and the current hour and minute.
     */
    class DateChangedListener implements DatePicker.OnDateChangedListener {
        @Override
        public void onDateChanged(DatePicker view, int y, int m, int d) {
            year = y;// 年
            month = m;// 月（0-11）
            day = d;// 日
            Log.e(TAG, "DateListener:" + y + "-" + month + "-" + d);
            showDateTime(y, m + 1, d, hour, minute, Color.RED);
        }
    }

}
