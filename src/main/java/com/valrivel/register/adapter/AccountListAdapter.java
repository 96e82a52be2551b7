/*
 * Shows a JSON array of account objects as single-text rows from Rows, holding the array given to
 * setData and reading it on every getCount and getView.
 */
package com.valrivel.register.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 手机号已开通的账号列表（SSO queryLoginUser 的回答，每项一个账号对象）：每行显示登录名与姓名。
 */
public class AccountListAdapter extends BaseAdapter {
	private final Context context;
	private JSONArray accounts = new JSONArray();

	public AccountListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * 换成新的账号数组；null 视为空。调用方随后通知刷新。
	 */
	public void setData(JSONArray accounts) {
		this.accounts = accounts != null ? accounts : new JSONArray();
	}

	@Override
	public int getCount() {
		return accounts.length();
	}

	@Override
	public JSONObject getItem(int position) {
		return accounts.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** The first non-empty value among the given keys. */
	private static String first(JSONObject account, String... keys) {
		for (String key : keys) {
			String value = account.optString(key, "");
			// Skips the text "null", which optString yields for a JSON null value, so the next key
			// is tried.
			if (value.length() > 0 && !"null".equals(value)) {
				return value;
			}
		}
		return "";
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = Rows.text(context, convertView, false);
		JSONObject account = getItem(position);
		if (account == null) {
			// An entry that is not an object is shown as its raw value through Rows.notNull.
			row.setText(Rows.notNull(accounts.opt(position)));
		} else {
			String login = first(account, "username", "userName", "loginName");
			String name = first(account, "realname", "realName", "name");
			// E.g. {"userName":"u01","name":"Lee"} gives "u01  Lee"; with no name key set only the
			// login shows.
			row.setText(name.length() > 0 ? login + "  " + name : login);
		}
		return row;
	}
}
