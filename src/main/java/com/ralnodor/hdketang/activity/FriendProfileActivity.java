/*
 * Shows one person's profile (avatar, real name, phone, signature) and lets the viewer dial them
 * or open a chat. onCreate uses a serialized Friend from the intent when one is present. Otherwise
 * it reads "person_id" and loadFriend resolves the profile from the current user, then the local
 * FriendDao, then an AccountApi request; each successful path ends in showFriendInfo.
 * showFriendInfo decides which phone views and buttons appear by comparing the profile with the
 * current user. Dialing always goes through a runtime permission request before callFriend starts
 * the dialer.
 */
package com.ralnodor.hdketang.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.api.account.AccountApi;
import com.ralnodor.hdketang.constant.Permissions;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.permission.RxPermissions;
import com.valrivel.common.utils.LogUtil;
import rx.functions.Action1;

public class FriendProfileActivity extends BaseActivity {
    /**
     * Set only when no Friend extra was passed; loadFriend calls equals on it, so a missing
     * "person_id" raises a NullPointerException that loadFriend's catch turns into the error
     * toast.
     */
    private String personId;
    private String personName;

    /**
     * Created only on the lookup-by-id path in onCreate, just before loadFriend, which needs it.
     */
    private FriendDao friendDao;
    /**
     * Holds the intent's Friend or the one loadFriend found; it stays null after a network fetch
     * because the assignment in loadFriend runs before the response arrives.
     */
    private Friend friend;

    /**
     * Fills every profile view from the given Friend and wires the back, dial and message buttons;
     * it is called from onCreate, loadFriend or the network response.
     */
    private void showFriendInfo(final Friend friend) {
        ImageButton back = findViewById(R.id.image_btn_left);
        if (back != null) {
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        // On the viewer's own profile the message and dial buttons are hidden, but the phone
        // number stays visible.
        if (UserDbUtil.getCurrentUser(FriendProfileActivity.this).getUserId().equals(friend.getUserId())) {
            findViewById(R.id.operate_btn).setVisibility(View.GONE);
            findViewById(R.id.phone_button).setVisibility(View.GONE);
            findViewById(R.id.phone_textview_rl).setVisibility(View.VISIBLE);
            findViewById(R.id.phone).setVisibility(View.VISIBLE);
        } else {
            // For someone else, the phone row and dial button appear only when the viewer's type
            // equals the configured default role; otherwise all three phone views are hidden.
            if (UserDbUtil.getCurrentUser(getActivityContext()).getType().equals(AppConfig.getInstance().getDefaultRole())) {
                findViewById(R.id.phone_button).setVisibility(View.VISIBLE);
                findViewById(R.id.phone_textview_rl).setVisibility(View.VISIBLE);
                findViewById(R.id.phone).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.phone_button).setVisibility(View.GONE);
                findViewById(R.id.phone_textview_rl).setVisibility(View.GONE);
                findViewById(R.id.phone).setVisibility(View.GONE);
            }
        }
        ((TextView) findViewById(R.id.title)).setText((getResources().getString(R.string.detail_info)));
        // The stored header path is relative, so it is prefixed with the configured backup
        // address; R.drawable.lxr_head is the placeholder image.
        String backupAddress = AppConfig.getInstance().getBackupAddress();
        String url = backupAddress + friend.getHeader_image_url();
        ImageLoader.getInstance().displayImage(url, (ImageView) findViewById(R.id.header), DisplayOptions.sampledOptionsForPlaceholder(R.drawable.lxr_head));
        if (friend.getType().equals(AppConfig.getInstance().getDefaultRole())) {
            ((TextView) findViewById(R.id.register_name)).setText(friend.getRealName());
        } else {
            ((TextView) findViewById(R.id.register_name)).setText(friend.getRealName());
        }
        String mobile = friend.getMobile();
        ((TextView) findViewById(R.id.phone)).setText(mobile);
        // A null or empty signature is replaced by a fixed placeholder text rather than showing a
        // blank field.
        String sign = TextUtils.isEmpty(friend.getSign()) ? "未填写" : friend.getSign();
        ((TextView) findViewById(R.id.sign)).setText(sign);

        findViewById(R.id.image_btn_right).setVisibility(View.GONE);
        //拨打电话
        findViewById(R.id.phone_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialing never starts here directly; the permission result decides whether
                // callFriend runs.
                requestDialPermission(friend);
            }
        });

        ((Button) findViewById(R.id.operate_btn)).setText("发消息");
        // Opens ChatDetailActivity with the friend's id as "receiver_id" and finishes this screen,
        // so going back from the chat skips the profile; an empty id only shows a toast.
        findViewById(R.id.operate_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String receiver_id = friend.getUserId();
                if (TextUtils.isEmpty(receiver_id)) {
                    showToast("接受者信息不存在");
                } else {
                    Intent intent = new Intent(FriendProfileActivity.this, ChatDetailActivity.class);
                    intent.putExtra("receiver_id", receiver_id);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    /**
     * Exceptions from any lookup step are caught: the loading indicator is hidden and a toast
     * reports the failure.
     */
    private void loadFriend() {
        try {
            Friend friend = null;
            User self = UserDbUtil.getCurrentUser(this);
            // When the id is the viewer's own, a Friend is copied field by field from the current
            // user, and no database or network lookup is made.
            if (self != null && personId.equals(self.getUserId())) {
                // person is self
                friend = new Friend();
                friend.setRegisterName(self.getRegisterName());
                friend.setRealName(self.getRealName());
                friend.setGender(self.getGender());
                friend.setHeader_image_url(self.getHeader_image_url());
                friend.setMobile(self.getMobile());
                friend.setUserId(self.getUserId());
                friend.setType(self.getType());
                friend.setSign(self.getSign());
                showFriendInfo(friend);
            } else {
                // The local database is tried first; the network request is made only when it has
                // no row for this id.
                friend = friendDao.getFriendById(this, personId);
                if (friend == null) {
                    // 查询好友详细信息
                    showLoading(R.string.waiting);
                    // Raw Listener, so onResponse casts the Object to Friend; handleFriend hides
                    // the loading indicator shown just above before filling the views.
                    Response.Listener listener = new Response.Listener() {
                        public void handleFriend(Friend friend) {
                            hideLoading();
                            showFriendInfo(friend);
                        }

                        @Override
                        public void onResponse(Object o) {
                            handleFriend((Friend) o);
                        }
                    };
                    // Request failures go to getErrorListener() instead of this listener.
                    AccountApi.requestUserInfo(getActivityContext(), personId, listener, getErrorListener(), null);
                } else {
                    showFriendInfo(friend);
                }
            }
            this.friend = friend;
        } catch (Exception e) {
            e.printStackTrace();
            hideLoading();
            showToast(R.string.errinfo_user);
        }
    }

    /**
     * 请求电话权限
     *
     * @param friend 朋友的信息
     */
    private void requestDialPermission(final Friend friend) {
        RxPermissions.getInstance(getActivityContext())
                .request(Permissions.CALL_PERMISSIONS)
                .subscribe(new Action1() {
                    // A true result leads to callFriend; a false one logs the refusal and shows
                    // the permission-refused toast.
                    public void onPermissionResult(Boolean isGranted) {
                        if (isGranted) {
                            // 所有权限申请成功
                            LogUtil.d("所有权限允许");
                            callFriend(friend);
                        } else {
                            LogUtil.e("部分权限拒绝");
                            Toast.makeText(getActivityContext(), R.string.permission_dail_refuse, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void call(Object o) {
                        // Action1 is used raw, so the emitted value arrives as Object and is cast
                        // to Boolean.
                        onPermissionResult((Boolean) o);
                    }
                });
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in; it does not place the call itself.
     */
    private void callFriend(Friend friend) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            if (friend.getType().equals(AppConfig.getInstance().getDefaultRole())) {
                intent.setData(Uri.parse("tel:" + friend.getMobile()));
            } else {
                intent.setData(Uri.parse("tel:" + friend.getMobile()));
            }
            startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(this, "此机器不支持电话", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_friend_profile);
        // Without extras nothing is loaded and the views keep their layout defaults.
        if (getIntent().getExtras() != null) {
            friend = (Friend) getIntent().getSerializableExtra("friend");
            if (friend != null) {
                showFriendInfo(friend);
            } else {
                personId = getIntent().getExtras().getString("person_id");
                friendDao = new FriendDao();
                loadFriend();
            }
        }
    }
}
