/*
 * Lets the user write a topic with text and attachments and send it to one or more classes. The
 * class list arrives as JSON in the "classInfo" extra and is sorted, and the class matching the
 * "curClassItem" extra starts checked. Each SSOClassInfo's isChecked flag is the shared selection
 * state: the grid adapter draws it, and sendTopic reads it. AttachmentInputHelper holds the text,
 * voice and image input, receives activity results and is released in onStop. Tapping the send
 * button runs sendTopic, which checks the range and the text, calls TopicApi.sendTopic, and closes
 * with RESULT_OK on a successful response.
 */
package com.ralnodor.hdketang.activity.messages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.net.api.TopicApi;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.BJQCodeMsg;
import com.ralnodor.hdketang.entity.SSOClassInfo;
import com.ralnodor.hdketang.entity.TopicAttach;
import com.ralnodor.hdketang.util.AttachmentInputHelper;
import com.ralnodor.hdketang.util.ViewFinder;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.utils.GsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SendTopicActivity extends BaseActivity implements
        View.OnClickListener, AttachmentInputHelper.LoadingListener,
        BaseListAdapter.OnInternalClickListener {

    /**
     * The class that was open when this screen started; its classId picks the row that begins
     * checked.
     */
    private SSOClassInfo currentClass;
    private String classInfoJson;
    private List<SSOClassInfo> classList;

    private GridView rangeGrid;
    private TextView rangeText;
    private ClassRangeAdapter rangeAdapter;

    /**
     * Chooses only the arrow icon on the range text; whether the grid is shown or hidden is
     * decided by the grid's own visibility.
     */
    private boolean rangeExpanded;

    private AttachmentInputHelper attachmentPicker;

    /**
     * Matches by classId with equals, so a different object with the same id still counts; returns
     * false when no current class was passed.
     */
    private boolean isCurrentClass(SSOClassInfo classInfo) {
        return currentClass != null
                && currentClass.classId.equals(classInfo.classId);

    }

    private void initExtra() {
    }

    /**
     * Suppresses the unchecked warning around the generic list parsed through TypeToken.
     */
    @SuppressWarnings("unchecked")
    private void loadClassInfo() {

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // 班级信息
            classInfoJson = extras.getString("classInfo");
            TypeToken<List<SSOClassInfo>> classListType = new TypeToken<List<SSOClassInfo>>() {
            };
            // Collections.sort relies on SSOClassInfo's natural ordering. On a parse error the
            // list falls back to empty, so the loop below still has a list to walk.
            try {
                classList = GsonUtil
                        .fromJson(classInfoJson, classListType);
                // 对班级进行排序
                Collections.sort(classList);
            } catch (DataParseError e) {
                e.printStackTrace();
                classList = new ArrayList<SSOClassInfo>();
            }

            currentClass = (SSOClassInfo) extras.getSerializable("curClassItem");

            for (SSOClassInfo classInfo : classList) {
                // 默认选中此条目
                if (isCurrentClass(classInfo)) {
                    classInfo.isChecked = true;
                }
            }
        }

        rangeText = (TextView) findViewById(R.id.tv_send_range);
        rangeGrid = (GridView) findViewById(R.id.lv_range);
        // The range picker appears only for two or more classes; with one class the grid is never
        // shown, and the send range is whichever class came in already checked. It starts
        // collapsed (text visible, grid gone, flag false), so the first tap on the text opens it.
        if (classList != null && classList.size() > 1) {
            rangeText.setVisibility(View.VISIBLE);
            rangeGrid.setVisibility(View.GONE);
            rangeAdapter = new ClassRangeAdapter(getContext(), classList);
            rangeGrid.setAdapter(rangeAdapter);
            // Taps on a row's tv_class come back through OnInternalClick.
            rangeAdapter.setOnInViewClickListener(R.id.tv_class, this);
            // 默认收起
            rangeExpanded = false;
        }
    }

    private void initViews() {
        ImageButton backBtn = (ImageButton) findViewById(R.id.image_btn_left);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        Button btnSend = (Button) findViewById(R.id.btn_right);
        btnSend.setText(R.string.send_topic);
        btnSend.setVisibility(View.VISIBLE);
        btnSend.setOnClickListener(this);
        // 编辑框
        EditText editMessage = (EditText) findViewById(R.id.et_edit_message);
        editMessage.setHint(R.string.hint_send_topic);
        TextView inputHint = (TextView) findViewById(R.id.tv_input_hint);
        inputHint.setText("");

        // 语音、图片
        attachmentPicker = new AttachmentInputHelper(this,
                findViewById(R.id.rl_main), this);
        // The helper is built on the rl_main root with this activity as its listener; sendTopic,
        // onActivityResult and onStop all use it, so initViews must run before them, as onCreate
        // arranges.
        attachmentPicker.setAttachEnabled(true);
    }

    /**
     * Builds the send range from every checked class. It rejects an empty range before it checks
     * the text, so with no class checked the class toast is shown even when the text is also
     * blank.
     */
    private void sendTopic() {
        // 文本内容
        String message = attachmentPicker.getText();
        // 选择班级
        List<SSOClassInfo> sendRange = new ArrayList<SSOClassInfo>();
        for (SSOClassInfo classInfo : classList) {
            if (classInfo.isChecked) {
                sendRange.add(classInfo);
            }
        }
        if (sendRange.size() == 0) {
            showToast("请选择班级");
        }
        // 内容不能为空
        else if (TextUtils.isEmpty(message)) {
            showToast("请勿发送空白文本");
        } else {
            // 执行中
            showProgress(R.string.waiting);

            // For a response whose isSuccess() is false, the progress closes but the screen stays
            // open and no message is shown.
            Response.Listener<BJQCodeMsg> listener = new Response.Listener<BJQCodeMsg>() {
                @Override
                public void onResponse(BJQCodeMsg response) {
                    dismissProgress();
                    if (response.isSuccess()) {
                        showToast(response.message);
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            };

            // ErrorMessageHelper turns the Volley error into the text shown in the toast.
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgress();
                    String error_msg = new ErrorMessageHelper().getErrorMessage(getContext(), error);
                    showToast(error_msg);
                }
            };

            // Each attachment becomes a TopicAttach in the order of getAttachments(): entries
            // flagged isAdd carry only that flag, and the others carry their source image URL in
            // thumb.
            LinkedList<TopicAttach> images = new LinkedList<TopicAttach>();
            for (AttachDescription imgUrl : attachmentPicker.getAttachments()) {
                TopicAttach img = new TopicAttach();
                if (imgUrl.isAdd) {
                    img.isAdd = true;
                } else {
                    img.thumb = imgUrl.getSourseImgUrl();
                }

                images.add(img);
            }

            // The text is read again from the helper rather than reused from message.
            TopicApi
                    .sendTopic(getContext(), attachmentPicker.getText(), sendRange,
                            images, listener, errorListener);

        }
    }

    /**
     * values is the SSOClassInfo bound to the tapped row. Toggling its isChecked changes the same
     * object held in classList, so the choice survives adapter rebuilds and is seen by sendTopic.
     */
    @Override
    public void OnInternalClick(View parentV, View v, Integer position,
                                Object values) {
        switch (v.getId()) {
            case R.id.tv_class:
                SSOClassInfo classInfo = (SSOClassInfo) values;
                classInfo.isChecked = !classInfo.isChecked;
                rangeAdapter.notifyDataSetChanged();
                break;

            default:
                break;
        }
    }

    @Override
    public void showLoading() {
        showProgress("请稍候...");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        attachmentPicker.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_send_range:
                // Flips the flag and swaps the arrow: down when open, right when closed. setBounds
                // is needed because setCompoundDrawables draws each drawable at the bounds already
                // set on it.
                rangeExpanded = !rangeExpanded;
                if (rangeExpanded) {
                    Drawable drawable = getResources().getDrawable(
                            R.drawable.arrow_down);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                            drawable.getMinimumHeight());
                    rangeText.setCompoundDrawables(null, null, drawable, null);
                } else {
                    Drawable drawable = getResources().getDrawable(
                            R.drawable.arrow_right);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                            drawable.getMinimumHeight());
                    rangeText.setCompoundDrawables(null, null, drawable, null);
                }

                // Showing the grid builds a fresh adapter over the same classList and registers
                // the tv_class listener again; because the checked flags live on the list items,
                // the rebuilt grid shows the current selection.
                if (rangeGrid.getVisibility() == View.VISIBLE) {
                    rangeGrid.setVisibility(View.GONE);
                } else {
                    rangeGrid.setVisibility(View.VISIBLE);
                    ClassRangeAdapter newAdapter = new ClassRangeAdapter(getContext(), classList);
                    rangeGrid.setAdapter(newAdapter);
                    newAdapter.setOnInViewClickListener(R.id.tv_class, this);
                    rangeAdapter = newAdapter;
                }

                break;
            case R.id.btn_right:
                sendTopic();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any view lookup, and initViews creates attachmentPicker
        // before loadClassInfo or any click can reach it.
        this.setContentView(R.layout.act_send_topic);
        initViews();
        loadClassInfo();
        initExtra();
    }

    @Override
    protected void onStop() {
        super.onStop();
        attachmentPicker.releaseVoice();
    }

    @Override
    public void hideLoading() {
        dismissProgress();
    }

    /**
     * Grid adapter for the class range; each row's colours come only from its item's isChecked.
     */
    private class ClassRangeAdapter extends BaseListAdapter<SSOClassInfo> {

        public ClassRangeAdapter(Context context,
                                 List<SSOClassInfo> list) {
            super(context, list);

        }

        @Override
        protected View bindView(int position, View convertView, ViewGroup parent) {
            // A reused row still carries the previous row's colours, so both branches below set
            // both the text colour and the background.
            if (convertView == null)
                convertView = mInflater.inflate(R.layout.item_send_range, null);
            TextView tvClass = (TextView) ViewFinder.findCachedView(convertView,
                    R.id.tv_class);

            SSOClassInfo classInfo = getItem(position);
            // Checked rows get white text on the bg_title colour; unchecked rows get business_gray
            // text on white.
            if (classInfo.isChecked) {
                tvClass.setTextColor(Color.WHITE);
                convertView.setBackgroundColor(mContext.getResources().getColor(
                        R.color.bg_title));
            } else {
                tvClass.setTextColor(mContext.getResources()
                        .getColor(
                                R.color.business_gray));
                convertView.setBackgroundColor(Color.WHITE);
            }
            tvClass.setText(getItem(position).className);


            return convertView;
        }

    }
}
