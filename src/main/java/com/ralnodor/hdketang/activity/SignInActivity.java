/*
 * Runs sign-in on one Android screen. The user types an account and password, the app loads a
 * domain list to pick server hosts, and it fetches the relation accounts linked to that account.
 * Login then follows directly, or after the user picks one of several accounts. The domain list is
 * a static field shared by all instances, and the chosen Domain is written into AppConfig,
 * DomainCache and preferences. A successful login stores the user and relation data locally and
 * refreshes SSO and student status. It then opens the main screen if group friends already exist;
 * otherwise it first syncs groups and opens either a first-use navigation screen or the main
 * screen.
 */
package com.ralnodor.hdketang.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.contact.FriendConverter;
import com.ralnodor.hdketang.account.AccountManager;
import com.ralnodor.hdketang.database.AppDatabase;
import com.ralnodor.hdketang.entity.Domain;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.api.account.AccountApi;
import com.ralnodor.hdketang.b.user.UserApi;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.AreaPickerPopup3;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.SelectAreaPopupUtil;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.common.utils.GsonUtil;
import com.valrivel.register.activity.ChoseBusinessActivity;
import com.valrivel.register.cache.DomainCache;

import java.util.List;

public class SignInActivity extends BaseActivity {
	private AreaPickerPopup3 popup;
	private Domain domain;
	/**
	 * Shared by every instance for the life of the process and replaced wholesale by each
	 * loadDomains response; once it is non-empty, sign-in skips fetching and goes straight to the
	 * account lookup.
	 */
	public static List<Domain> domains;
	protected User user;
	/**
	 * Local processor for the relation-account request. It stores the raw, unconverted list as
	 * JSON under "relation_account_info" plus the account text at that moment. One or zero entries
	 * clear the key to an empty string, and a null list leaves the key as it was.
	 */
	private LocalProcessor<List<Friend>> friendCacheProcessor = new LocalProcessor<List<Friend>>() {
		public void cacheFriends(Context context, List<Friend> friends) {
			if (friends != null && friends.size() > 1) {
				PrefUtil.putString(getContext(), "relation_account_info" + accountInput.getText().toString(),
						GsonUtil.toJson(friends));
			} else if (friends != null && friends.size() <= 1) {
				PrefUtil.putString(getContext(), "relation_account_info" + accountInput.getText().toString(), "");
			}
		}

		@Override
		public void save2Local(Context context, List<Friend> data) {
			cacheFriends(context, data);
		}
	};
	private Response.Listener<List<Friend>> friendListListener = new Response.Listener<List<Friend>>() {
		// 处理好友列表
		private void handleFriends(List<Friend> friends) {
			// The converted list chooses the path: 3 entries show a chooser, 1 entry logs straight
			// in with its register name, and a null or empty list shows a user-not-found toast.
			// The single-entry case keeps the progress dialog open through the login request.
			List<Friend> newFriends = new FriendConverter().convert(friends);
			if (newFriends != null && newFriends.size() > 1) {
				dismissProgressDialog();
				showFriendChooser(newFriends);
			} else if (newFriends != null && newFriends.size() == 1) {
				saveFriendAccount(newFriends.get(0));
				loginWithAccount(newFriends.get(0).getRegisterName(), passwordInput.getText().toString().trim()); // 进行登录验证操作
			} else {
				dismissProgressDialog();
				showToast("当前用户不存在!");
			}
		}

		@Override
		public void onResponse(List<Friend> response) {
			handleFriends(response);
		}

	};

	/**
	 * Stores the student number under the userId followed by "student_account". A null or empty
	 * number writes nothing, so an older value stays.
	 */
	private void saveFriendAccount(Friend friend) {
		if (!TextUtils.isEmpty(friend.getStudent_number())) {
			PrefUtil.putString(this, friend.getUserId() + "student_account", friend.getStudent_number());
		}
	}

	private void loadFriendsByAccount(String account) {
		showProgressDialog(R.string.waiting);
		// friendCacheProcessor receives the list before conversion, while friendListListener
		// converts it before deciding.
		AccountApi.loadRelationAccounts(getContext(), account, friendListListener, defaultErrorListener(), friendCacheProcessor);
	}

	private void showFriendChooser(final List<Friend> friends) {
		// Hides the keyboard so the popup is not covered. The confirm view's tag carries the index
		// of the chosen entry, and that entry is logged in with the typed password.
		ActivityHelper.hideSoftInput(getContext(), accountInput);
		final SelectAreaPopupUtil popupUtil = new SelectAreaPopupUtil();
		popupUtil.setConfirmListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showProgressDialog(R.string.logining_tip);
				popupUtil.dismiss();

				int pos = (Integer) v.getTag();
				Friend friend = friends.get(pos);

				saveFriendAccount(friend);
				loginWithAccount(friend.getRegisterName(), passwordInput.getText().toString().trim());
			}
		});
		popupUtil.show(findViewById(R.id.layout_sign_in), getContext(), friends);
	}

	private boolean isSameUser(User user, Friend friend) {
		// Matches on userId; a null user gives false.
		return user != null && friend.getUserId().equals(user.getUserId());// 账号，在切换同一用户家人的时候使用
	}

	/**
	 * Local processor for the login response. The password is copied onto the user before the
	 * relation cache is updated, because that update copies the same password into the matching
	 * cached entry.
	 */
	protected LocalProcessor<User> userCacheProcessor = new LocalProcessor<User>() {
		// 保存家人账号
		private void cacheFriendAccounts(User user) {
			// Reads the cached relation JSON by mobile and register name, and a parse error leaves
			// friends null so nothing changes. With more than one entry, the entry matching the
			// logged-in userId gets the new password and moves to the end; logging in as A turns
			// [A, B, C] into [B, C, A]. The list is then saved under "relation_account_info" plus
			// the mobile number. The break matters because the list was changed inside the index
			// loop.
			String jsonFriendList = ActivityHelper.getRelationAccountJson(getContext(), user.getMobile(), user.getRegisterName());
			if (!TextUtils.isEmpty(jsonFriendList)) {
				List<Friend> friends = null;
				try {
					friends = GsonUtil.fromJson(jsonFriendList, new TypeToken<List<Friend>>() {
					});
				} catch (DataParseError e) {
					e.printStackTrace();
				}

				if (friends != null && friends.size() > 1) { // 多账号
					for (int i = 0; i < friends.size(); i++) {
						Friend one = friends.get(i);
						if (isSameUser(user, one)) { // 找到对应的用户
							one.setPwd(user.getPassword()); // 设置新的密码
							friends.remove(one);
							friends.add(one);// 放到尾部
							PrefUtil.putString(getContext(), "relation_account_info" + user.getMobile(),
									GsonUtil.toJson(friends));
							break;
						}
					}
				}
			}
		}

		public void saveLocal(Context context, User data) {
			data.setPassword(passwordInput.getText().toString().trim());
			cacheFriendAccounts(data);

			String currentProcessInfor = "登录用户名:" + data.getRegisterName() + "当前进程:" + android.os.Process.myPid();
			Logger.logInfo((Object) currentProcessInfor);

			// Attaches whichever domain was last applied, so the saved user record carries it.
			data.setDomain(domain);
			UserDbUtil.saveUser(getContext(), data);
			// Saving the trimmed login name lets the next onCreate prefill the account field.
			saveLoginName(accountInput.getText().toString().trim());
		}

		@Override
		public void save2Local(Context context, User data) {
			saveLocal(context, data);
		}

	};

	protected EditText accountInput;
	protected EditText passwordInput;

	protected Response.Listener<User> loginListener = new Response.Listener<User>() {
		@Override
		public void onResponse(User user) {
			// Kept in a field because updateListener and the error listener in syncUserAndLogin
			// read it later.
			SignInActivity.this.user = user;

			UserDbUtil.updateUser(getContext(), SignInActivity.this.user);

			syncFriendGroup();
			resetFriendGroup();
			dismissProgressDialog();

			// A row in t_groupFriend means contacts are already stored, so the group sync step is
			// skipped.
			if (hasGroupFriends()) {
				openActivity(MainActivity.class);
				SignInActivity.this.finish();
			} else {
				syncUserAndLogin();
			}
		}

		
	};

	/**
	 * Sets AppConfig backupHost from api_url and primaryHost from lp_url, and writes all URLs back
	 * into the Domain. It then persists the Domain in DomainCache and stores its area name and the
	 * api host in preferences. fetchDomains, the domain chooser and autoLogin each call it before
	 * starting the account lookup.
	 */
	private void applyDomain(Domain domain) {

		AppConfig.backupHost = domain.getApi_url();
		AppConfig.primaryHost = domain.getLp_url();
		String pls_url = domain.getPls_url();
		String sso_url = domain.getSso_url();
		String tms_url = domain.getTms_url();
		String gl_url = domain.getGl_url();
		String pat_url = domain.getPat_url();
		String cms_url = domain.getCms_url();
		String hdxx_url = domain.getHdxx_url();
		String lcs_url = domain.getLcs_url();
		String tqms_url = domain.getTqms_url();
		String eng_url = domain.getEng_url();
		String wk_url = domain.getWk_url();

		domain.setApi_url(AppConfig.backupHost);
		domain.setLp_url(AppConfig.primaryHost);
		domain.setPls_url(pls_url);
		domain.setSso_url(sso_url);
		domain.setTms_url(tms_url);
		domain.setGl_url(gl_url);
		domain.setPat_url(pat_url);
		domain.setCms_url(cms_url);
		domain.setHdxx_url(hdxx_url);
		domain.setLcs_url(lcs_url);
		domain.setTqms_url(tqms_url);
		domain.setEng_url(eng_url);
		domain.setWk_url(wk_url);

		DomainCache.getInstance().saveDomain(getContext(), domain);
		PrefUtil.putString(getContext(), "area_name", domain.getAreaName());
		PrefUtil.putString(getContext(), "host_api", AppConfig.backupHost);

	}

	protected void syncUserAndLogin() {
		showProgressDialog("正在更新通讯录,请稍后...");
		UserApi.fetchGroupsByUserType(getContext(), updateListener, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dismissProgressDialog();
				// Default text for errors other than network or no-connection errors, such as a
				// failed parse; only those two error types get a message from ErrorMessageHelper.
				String msg = "无数据或服务不可达";// 其他错误，可能是解析错误的异常等~~
				if (error instanceof NetworkError || error instanceof NoConnectionError) {
					ErrorMessageHelper helper = new ErrorMessageHelper();
					msg = helper.getErrorMessage(getContext(), error);
				}
				showToast(msg);

				// 这里更新失败.
				SignInActivity.this.user.setFlag_of_updating("true");
				UserDbUtil.updateUser(getContext(), SignInActivity.this.user);

				// 直接调用登录
				if (SignInActivity.this.user != null && isFirstUse(SignInActivity.this.user.getType())) {
					Bundle bundle = new Bundle();
					bundle.putString("type", SignInActivity.this.user.getType());
					openActivity(NavigateActivity.class, bundle);
				} else {
					openActivity(MainActivity.class);
				}
				SignInActivity.this.finish();

			}
		});
	}

	protected Response.Listener<Void> updateListener = new Response.Listener<Void>() {
		private LocalProcessor<User> userProcessor = new LocalProcessor<User>() {
			public void cacheUser(Context context, User usr) {
				UserDbUtil.updateUser(context, usr);
			}

			@Override
			public void save2Local(Context context, User data) {
				cacheUser(context, data);
			}
		};

		@Override
		public void onResponse(Void response) {
			dismissProgressDialog();
			// Clears the update flag that the failure path sets to "true".
			user.setFlag_of_updating("false");
			UserDbUtil.updateUser(getContext(), user);

			// Passes no listeners, so the fetched user only reaches the database through
			// userProcessor, and navigation below does not wait for it.
			UserApi.fetchUserInfo(getContext(), null, null, userProcessor);
			if (SignInActivity.this.user != null && isFirstUse(SignInActivity.this.user.getType())) {
				Bundle bundle = new Bundle();
				bundle.putString("type", SignInActivity.this.user.getType());
				openActivity(NavigateActivity.class, bundle);
			} else {
				openActivity(MainActivity.class);
			}
			SignInActivity.this.finish();
		}

	};

	private boolean isFirstUse(String type) {
		// A type equal to the default role reads the teacher flag and any other type reads the
		// parent flag. Both default to true when the key is unset.
		if (AppConfig.getInstance().getDefaultRole().equals(type)) {
			return PrefUtil.getBoolean(getContext(), "is_frist_teacher_use", true);
		}
		return PrefUtil.getBoolean(getContext(), "is_frist_parent_use", true);

	}

	protected void loginWithAccount(String regName, String password) {
		// loginListener handles success, errorListener handles failure, and userCacheProcessor
		// stores the returned user locally.
		AccountApi.login(getContext(), regName, password, loginListener, errorListener, userCacheProcessor);

	}

	// 处理错误信息
	protected Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Closes the progress dialog before showing the helper's message for any login error.
			dismissProgressDialog();
			ErrorMessageHelper helper = new ErrorMessageHelper();
			String message = helper.getErrorMessage(getContext(), error);
			showToast(message);
		}
	};

	protected boolean hasGroupFriends() {
		boolean hasRows = false;
		try {
			// Any exception, such as a missing table, counts as no rows and leads to the group
			// sync path.
			hasRows = AppDatabase.getInstance(this).hasRows("select * from t_groupFriend limit 1");
		} catch (Exception ignore) {
		}
		return hasRows;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_signin);
		accountInput = (EditText) findViewById(R.id.uname);
		passwordInput = (EditText) findViewById(R.id.pword);

		// An intent extra "user_name" overrides the saved login name, and a blank or null result
		// leaves the field empty.
		String name = PrefUtil.getString(this, "login_name");
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			name = extras.getString("user_name", name);
			String errorMsg = extras.getString("error_msg");
			if (DateUtil2.nullToEmpty(errorMsg).length() > 0) {
				showToast(errorMsg);
			}
		}

		if (name != null && name.trim().length() > 0) {
			accountInput.setText(name);
		} else {
			accountInput.setText("");
		}
		((TextView) findViewById(R.id.title)).setText(R.string.app_name);

		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields must be non-empty before any network call starts.
				if (DateUtil2.nullToEmpty(accountInput.getText().toString()).equals("")
						|| DateUtil2.nullToEmpty(passwordInput.getText().toString()).equals("")) {
					showToast(R.string.empty_account);
					return;
				}
				loadDomainsAndLogin(true);

			}
		});
		findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openActivity(ChoseBusinessActivity.class);

			}
		});

		// These run back to back. autoLogin applies the cached domain at once, while the silent
		// load may apply an area "58." domain later when its response arrives.
		loadDomainsSilently();
		autoLogin();
	}

	/**
	 * Fetches domains first when none are loaded. Otherwise it goes straight to sign-in, or to the
	 * forgotten-password page when isSignIn is false.
	 */
	private void loadDomainsAndLogin(boolean isSignIn) {
		if (hasNoDomains())
			fetchDomains(isSignIn);
		else if (!isSignIn)
			openForgetPassword();
		else
			loginWithCurrentAccount();
	}

	private void showDomainChooser(final boolean isSignIn) {
		ActivityHelper.hideSoftInput(getContext(), accountInput);
		// Dismisses an earlier popup so only one stays on screen.
		if (popup != null)
			popup.dismiss();

		popup = new AreaPickerPopup3();
		popup.setConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the index into the static domains list shown by this popup.
				int pos = (Integer) v.getTag();
				domains.get(pos);
				popup.dismiss();
				SignInActivity.this.domain = domains.get(pos);
				applyDomain(SignInActivity.this.domain);
				if (isSignIn)
					loginWithCurrentAccount();
				else
					openForgetPassword();
			}
		});
		popup.show(findViewById(R.id.layout_sign_in), getContext(), domains);
	}

	/**
	 * With domains already loaded, it opens the page at once using the current domain. Otherwise,
	 * after loading, it opens the page once for each entry whose area code is "58." and leaves the
	 * domain field unchanged.
	 */
	private void ensureDomains() {
		if (domains != null)
			openForgetPassword();
		else {
			showProgressDialog("提示", "正在获取域名列表...");
			AccountApi.loadDomains(getContext(), new Response.Listener<List<Domain>>() {
				@Override
				public void onResponse(List<Domain> response) {
					dismissProgressDialog();
					SignInActivity.domains = response;
					for (Domain d : SignInActivity.domains) {
						if (DateUtil2.nullToEmpty(d.getAreaCode()).equals("58.")) {
							openForgetPassword();
						}
					}
				}
			}, defaultErrorListener());
		}
	}

	private void fetchDomains(final boolean isSignIn) {
		showProgressDialog("提示", "正在获取域名列表...");
		AccountApi.loadDomains(getContext(), new Response.Listener<List<Domain>>() {
			@Override
			public void onResponse(List<Domain> response) {
				dismissProgressDialog();
				SignInActivity.domains = response;
				// Without a break, the last entry with area code "58." wins. With no match, the
				// earlier domain stays and the flow continues anyway.
				for (Domain d : SignInActivity.domains) {
					if (DateUtil2.nullToEmpty(d.getAreaCode()).equals("58.")) {
						SignInActivity.this.domain = d;
						applyDomain(SignInActivity.this.domain);
					}
				}
				if (isSignIn)
					loginWithCurrentAccount();
				else
					openForgetPassword();
			}
		}, defaultErrorListener());
	}

	private void autoLogin() {
		try {
			Bundle bundle = getIntent().getExtras();
			// Auto sign-in only runs for the extra "autologin" equal to "1". Missing extras make
			// bundle null, and the resulting exception is swallowed, so the screen just waits for
			// input.
			if (DateUtil2.nullToEmpty(bundle.getString("autologin")).equals("1")) {
				accountInput.setText(bundle.getString("user_name"));
				passwordInput.setText(bundle.getString("user_password"));

				// Uses the domain last saved by applyDomain, not the freshly loaded list.
				domain = DomainCache.getInstance().getDomain(SignInActivity.this);
				applyDomain(domain);

				loginWithCurrentAccount();
			}
		} catch (Exception ignore) {

		}
	}

	private void openForgetPassword() {
		// Builds the page URL from the current domain's tms_url plus a fixed path.
		String url = domain.getTms_url() + "/tms/ucUser/forgetPwdUxin.do";
		Intent intent = new Intent(this, UXinPublicWebActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("isOtherApp", true);
		startActivity(intent);
	}

	private void saveLoginName(String text) {
		PrefUtil.putString(this, "login_name", text);
	}

	private void ignore() {
	}

	private void loginWithCurrentAccount() {
		// Sends the raw account text, not trimmed, unlike the password.
		loadFriendsByAccount(accountInput.getText().toString());
	}

	private boolean hasNoDomains() {
		// Null and empty both count as no domains, so an empty response triggers another fetch on
		// the next sign-in.
		return domains == null || domains.size() == 0;
	}

	private void loadDomainsSilently() {
		// The null error listener means a failed load shows nothing and leaves domains as they
		// were.
		AccountApi.loadDomains(getContext(), new Response.Listener<List<Domain>>() {
			@Override
			public void onResponse(List<Domain> ps) {
				domains = ps;
				// 选用区域编码为 58. 的域名
				for (Domain domain : domains) {
					if (DateUtil2.nullToEmpty(domain.getAreaCode()).equals("58.")) {
						SignInActivity.this.domain = domain;
						applyDomain(SignInActivity.this.domain);
					}
				}

			}
		}, null);
	}

	private void syncFriendGroup() {
		// Each of these two steps builds its own AccountManager on the application context, so the
		// login listener shares no instance between them.
		new AccountManager(getApplicationContext()).resetSsoAuth();
	}

	private void resetFriendGroup() {
		new AccountManager(getApplicationContext()).refreshStudentStatus();
	}
}
