/*
 * Forwards a MessageTheme to the class circle with a comment. The intent supplies the theme
 * ("share_message"), a JSON list of classes ("classInfo") and an optional preselected class
 * ("curClassItem"). Selection is kept in each SSOClassInfo's isChecked flag, which grid taps
 * toggle. sendMessage copies the checked class ids into the theme's class_set and calls
 * ThemePresenter.shareTheme, and sendCallback finishes the screen on success. onCreate must run
 * initViews before readExtras, because readExtras writes into the views it finds.
 */
package com.ralnodor.hdketang.activity.homework;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.SSOClassInfo;
import com.ralnodor.hdketang.entity.SelectInfo;
import com.ralnodor.hdketang.entity.TemplateContent;
import com.ralnodor.hdketang.homework.theme.ThemePresenter;
import com.ralnodor.hdketang.homework.theme.ThemeServiceImpl;
import com.ralnodor.hdketang.homework.theme.ThemeView;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.ralnodor.hdketang.util.ListUtils;
import com.ralnodor.hdketang.util.ViewFinder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.utils.GsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * 转发到班级圈的界面
 */
public class Share2BjqActivity extends BaseActivity implements View.OnClickListener, BaseListAdapter.OnInternalClickListener {

    private EditText contentInput;
    private ImageView attachImage;
    private TextView senderView;
    private TextView contentView;
    private TextView rangeLabel;

    private MessageTheme messageTheme;

    private String classInfoJson;// json格式外部传递的班级信息

    /**
     * Sorted by SSOClassInfo's natural order after parsing. It stays null if parsing fails, and
     * then no class can be selected.
     */
    private List<SSOClassInfo> classList;
    private GridView rangeGrid;
    /**
     * Flipped on each tv_send_range click to switch the label arrow between down and right.
     */
    private boolean rangeExpanded;
    private ClassSelectAdapter classAdapter;

    private ThemePresenter sendPresenter;
    /**
     * Matched against list entries by classId only, so it may be a different object from the list
     * item.
     */
    private SSOClassInfo currentClass;
    
    /**
     * The displayed text is the theme's cost-time description followed directly by its text, with
     * no separator.
     */
    private void bindTheme(MessageTheme message) {
        loadAttachImage(message);
        String senderName = new FriendDao().getRealNameById(getActivityContext(), message.sender_id);
        senderView.setText(senderName);
        String content = message.getCostTimeDes() + message.text;
        contentView.setText(content);
    }
    
    private boolean isCurrentClass(SSOClassInfo classInfo) {
        return currentClass != null && currentClass.classId.equals(classInfo.classId);
    }
    
    private void initPresenter() {
        sendPresenter = new ThemePresenter(new ThemeServiceImpl(), sendCallback);
    }

    /**
     * Of these callbacks only loading, share success and request error act. onRequestError hides
     * the loading dialog itself before showing the message.
     */
    private ThemeView sendCallback = new ThemeView() {

        @Override
        public void hideLoading() {
            dismissProgressDialog();
            
        }

        @Override
        public void showLoading() {
            showProgressDialog(R.string.waiting);
        }

        @Override
        public void onShareSuccess() {
            // The screen closes only after a successful share; on error it stays open so the user
            // can retry.
            showToast(R.string.toast_share_success);
            finish();
        }

        @Override
        public void onRequestError(VolleyError error) {
            hideLoading();
            ErrorMessageHelper builder = new ErrorMessageHelper();
            String errorMessage = builder.getErrorMessage(getActivityContext(), error);
            showMessage(errorMessage);
        }

        @Override
        public void onCheckResult(Boolean succeeded) {}

        @Override
        public void onTemplatesLoaded(List<TemplateContent> result) {}

        @Override
        public void onCollectStateChanged(boolean succeeded) {}

        @Override
        public void onPraiseStateChanged(boolean succeeded) {}

        @Override
        public void onRevokeFailed() {}

        @Override
        public void onRevokeSuccess() {}

        @Override
        public void onSendSuccess() {}

        @Override
        public void onSendFailed() {}

        @Override
        public void onDeleteSuccess() {}

        @Override
        public void onDeleteFailed() {}

        @Override
        public void onReplySuccess() {}

        @Override
        public void onReplyFailed() {}

        @Override
        public void onReadMarked() {}
        
    };

    private void prepareData() {}

    /**
     * If parsing throws DataParseError, the stack trace is printed and classList keeps its
     * previous value, null on first entry. Every later step checks for null.
     */
    private void readExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            classInfoJson = extras.getString("classInfo");
            TypeToken<List<SSOClassInfo>> type = new TypeToken<List<SSOClassInfo>>() {};
            try {
                classList = GsonUtil.fromJson(classInfoJson, type);
                Collections.sort(classList);
            } catch (DataParseError e) {
                e.printStackTrace();
            }
            
            // 当前班级
            currentClass = (SSOClassInfo) extras.getSerializable("curClassItem");
            // Preselects the class the user came from, so it starts checked in the grid and is
            // included when sending.
            if (classList != null) {
                for(SSOClassInfo classInfo : classList) {
                    if(isCurrentClass(classInfo)) {
                        classInfo.isChecked = true;
                    }
                }
            }

            // Without a theme nothing is bound, and sendMessage returns without doing anything.
            messageTheme = (MessageTheme) extras.getSerializable("share_message");

            if(messageTheme != null) {
                bindTheme(messageTheme);
                initShareTheme();
            }

            rangeLabel = (TextView) findViewById(R.id.tv_send_range);
            rangeGrid = (GridView) findViewById(R.id.lv_range);
            // More than one class shows the grid, already expanded, for manual choice. Exactly one
            // class hides the selector and is checked automatically. An empty list leaves the
            // views as the layout defines them, with nothing selectable.
            if (classList != null) {
                if (classList.size() > 1) {
                    rangeLabel.setVisibility(View.VISIBLE);
                    rangeGrid.setVisibility(View.VISIBLE);
                    classAdapter = new ClassSelectAdapter(getActivityContext(), classList);
                    rangeGrid.setAdapter(classAdapter);
                    classAdapter.setOnInViewClickListener(R.id.tv_class, Share2BjqActivity.this);
                    rangeExpanded = true;
                } else if (classList.size() == 1) {
                    rangeLabel.setVisibility(View.GONE);
                    rangeGrid.setVisibility(View.GONE);
                    classList.get(0).isChecked = true;
                }
            }
            
            // This sets real text rather than a hint, so the default comment already passes the
            // empty-text check in sendMessage.
            contentInput.setText(R.string.hint_share_comment);
        }
    }

    /**
     * Gives the theme an empty class_set, which sendMessage clears and refills with the chosen
     * class ids before sharing.
     */
    private void initShareTheme() {
        SelectInfo selectInfo = new SelectInfo();
        selectInfo.class_set = new HashSet<String>();
        messageTheme.setSelectInfo(selectInfo);
    }

    private void initViews() {
        ImageButton btn_back = (ImageButton) findViewById(R.id.image_btn_left);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button btn_send = (Button) findViewById(R.id.btn_right);
        btn_send.setText(R.string.send);
        btn_send.setVisibility(View.VISIBLE);
        btn_send.setOnClickListener(this);

        TextView tv_title = (TextView) findViewById(R.id.title);
        tv_title.setText(R.string.share2_bjq);
        contentInput = (EditText) findViewById(R.id.et_content);
        contentInput.addTextChangedListener(contentWatcher);
        attachImage = (ImageView) findViewById(R.id.iv_hw_attach);
        senderView = (TextView) findViewById(R.id.tv_hw_sender);
        contentView = (TextView) findViewById(R.id.tv_hw_content);
    }

    /**
     * Shows only the first picture attachment, loaded from BaseApi's resource base plus its
     * source_url. With no picture, the image view's visibility is left unchanged.
     */
    private void loadAttachImage(MessageTheme message) {
        List<AttachDescription> attachList = message.getAttach_list();
        if (ListUtils.isNotEmpty(attachList)) {
            for (AttachDescription attach : attachList) {
                if (attach.isPic()) {
                    attachImage.setVisibility(View.VISIBLE);
                    String imgUrl = BaseApi.getResourceUrl() + attach.source_url;
                    ImageLoader.getInstance().displayImage(imgUrl, attachImage, DisplayOptions.defaultOptions());
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_right:
                sendMessage();
                break;
            case R.id.tv_send_range:
                rangeExpanded = !rangeExpanded;
                if (rangeExpanded) {
                    Drawable drawable = getResources().getDrawable(R.drawable.arrow_down);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    rangeLabel.setCompoundDrawables(null, null, drawable, null);
                } else {
                    Drawable drawable = getResources().getDrawable(R.drawable.arrow_right);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    rangeLabel.setCompoundDrawables(null, null, drawable, null);
                }
                
                // Reopening the grid builds a new adapter over the same classList, so checked
                // flags survive collapsing and expanding it.
                if (rangeGrid.getVisibility() == View.VISIBLE) {
                    rangeGrid.setVisibility(View.GONE);
                } else {
                    rangeGrid.setVisibility(View.VISIBLE);
                    classAdapter = new ClassSelectAdapter(getActivityContext(), classList);
                    rangeGrid.setAdapter(classAdapter);
                    classAdapter.setOnInViewClickListener(R.id.tv_class, this);
                }
                break;
        }
    }

    /**
     * The class_set is cleared before refilling so repeated send attempts do not pile up ids.
     * Classes are checked before text: with two classes and none checked the user sees "请选择班级".
     * With one checked and only spaces typed, the trimmed content is empty and "请勿发送空白文本" is
     * shown.
     */
    private void sendMessage() {
        if (messageTheme != null) {
            String content = contentInput.getText().toString().trim();
            List<SSOClassInfo> selectedClasses = new ArrayList<SSOClassInfo>();
            SelectInfo selectInfo = messageTheme.getSelect_info();
            if (selectInfo != null) {
                selectInfo.class_set.clear();
            }
            if (classList != null) {
                for (SSOClassInfo ci : classList) {
                    if (ci.isChecked) {
                        if (selectInfo != null) {
                            selectInfo.class_set.add(ci.classId);
                        }
                        selectedClasses.add(ci);
                    }
                }
            }
            if (selectedClasses.size() == 0) {
                showMessage("请选择班级");
                return;
            }
            if (TextUtils.isEmpty(content)) {
                showMessage("请勿发送空白文本");
                return;
            }
            
            sendPresenter.shareTheme(messageTheme, content);
        }
    }

    /**
     * Draws each class cell: a checked class shows white text on the title colour, and an
     * unchecked one shows gray text on white.
     */
    private class ClassSelectAdapter extends BaseListAdapter<SSOClassInfo> {

        public ClassSelectAdapter(Context context, List<SSOClassInfo> list) {
            super(context, list);
        }

        @Override
        protected View bindView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflates only when no recycled view is passed in. The colours are reset on every
                // bind, so a reused cell never keeps its old selection look.
                convertView = mInflater.inflate(R.layout.item_send_range, null);
            }

            TextView classLabel = (TextView) ViewFinder.findCachedView(convertView, R.id.tv_class);
            if (getItem(position).isChecked) {
                classLabel.setTextColor(Color.WHITE);
                convertView.setBackgroundColor(mContext.getResources().getColor(R.color.bg_title));
            } else {
                classLabel.setTextColor(mContext.getResources().getColor(R.color.business_gray));
                convertView.setBackgroundColor(Color.WHITE);
            }
            classLabel.setText(getItem(position).className);

            return convertView;
        }
    }

    @Override
    public void OnInternalClick(View view, View clickView, Integer position, Object obj) {
        switch (clickView.getId()) {
            case R.id.tv_class:
                SSOClassInfo classInfo = (SSOClassInfo) obj;
                classInfo.isChecked = !classInfo.isChecked;
                classAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_share_2bjq);
        initViews();
        initPresenter();
        readExtras();
        prepareData();
    }
    
    /**
     * Caps the comment at 500 characters. For example, a paste that produces 520 characters shows
     * a warning and deletes everything from index 500 to the end. The length check uses the
     * sequence saved in beforeTextChanged.
     */
    private TextWatcher contentWatcher = new TextWatcher() {
        private CharSequence temp;
        private static final int MAX_TEXT_LENGTH = 500;
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            temp = s;
        }
            
        @Override
        public void afterTextChanged(Editable editable) {
            if (temp.length() > MAX_TEXT_LENGTH) {
                showMessage("文本内容请勿超过500个文字");
                editable.delete(MAX_TEXT_LENGTH, temp.length());
            }
        }
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };
}
