/*
 * Fills a message card's icon, title and action button from a Message, choosing by message type
 * and, for JSON content, by a nested sub_type. The three-view overload acts only on types 12, 6,
 * 13 and 7 and leaves the views untouched for any other type. The five-view overload also fills a
 * body text view and parses every type except 12 as JSON. Both swallow any exception, so views set
 * before a parse failure keep their new values while later ones keep their old ones. Both return
 * the same fixed label whichever branch runs.
 */
package com.ralnodor.hdketang.notice;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.Message;

import org.json.JSONObject;

public class MessageCardHelper {

	public String bindCard(Message msg, ImageView ivIcon,
			TextView tvName, TextView tvBtn) {
		try {

			// Type 12 needs no parsing: it gets a fixed icon and title, and the button is hidden.
			if (msg.getMessage_type() == 12) {
				ivIcon.setBackgroundResource(R.drawable.msg_kqtz);
				tvName.setText("考勤通知");
				tvBtn.setVisibility(View.GONE);

			} else if (msg.getMessage_type() == 6
					|| msg.getMessage_type() == 13
					|| msg.getMessage_type() == 7) {
				JSONObject object = new JSONObject(msg.getContent());

				if (object.has("json_text")) {

					// The content is double-encoded: json_text holds a JSON string, which is
					// parsed again and replaces the outer object.
					object = new JSONObject(object.getString("json_text"));

					if (object.has("sub_type")) {
						int subType = object.getInt("sub_type");

						// The 209 test reads the Message's own subType rather than the parsed
						// sub_type, so it can pick this branch whatever sub_type holds.
						if (subType == 9
								|| msg.getSubType() == 209) {
							ivIcon.setBackgroundResource(R.drawable.msg_zycj);
							tvBtn.setVisibility(View.VISIBLE);
							tvName.setText("作业催交");
							tvBtn.setText("进入作业");
						} else if (subType == 10) {
							ivIcon.setBackgroundResource(R.drawable.msg_tztx);
							tvName.setText("通知提醒");
							tvBtn.setVisibility(View.VISIBLE);
							tvBtn.setText("进入通知");
						}
					}

				} else {
					// Without json_text the title is the top-level subject; if subject is missing,
					// the icon is already set, and the title and button stay unchanged.
					ivIcon.setBackgroundResource(R.drawable.msg_jzxx);
					tvName.setText(object.getString("subject"));
					tvBtn.setVisibility(View.GONE);
				}
			}

		} catch (Exception e) {
		}

		return "进入";
	}

	public String bindCard(Message msg, ImageView ivIcon,
			TextView tvText, TextView tvName, TextView tvBtn) {

		try {

			if (msg.getMessage_type() == 12) {
				ivIcon.setBackgroundResource(R.drawable.msg_kqtz);
				tvName.setText("考勤通知");
				tvBtn.setVisibility(View.GONE);
				tvText.setText(msg.getContent());

			} else {

				// Every type except 12 is parsed here, so content that is not JSON throws and
				// leaves every view unchanged.
				JSONObject object = new JSONObject(msg.getContent());


				if (object.has("json_text")) {

					object = new JSONObject(object.getString("json_text"));

					if (object.has("sub_type")) {
						int subType = object.getInt("sub_type");

						if (subType == 9
								|| subType == 209) {
							ivIcon.setBackgroundResource(R.drawable.msg_zycj);
							tvBtn.setVisibility(View.VISIBLE);
							tvName.setText("作业催交");
							tvBtn.setText("进入作业");

						} else if (subType == 10) {
							ivIcon.setBackgroundResource(R.drawable.msg_tztx);
							tvName.setText("通知提醒");
							tvBtn.setVisibility(View.VISIBLE);
							tvBtn.setText("进入通知");

						} else {
							// Unlike the three-view overload, an unmatched sub_type falls back to
							// the inner title field.
							ivIcon.setBackgroundResource(R.drawable.msg_jzxx);
							tvName.setText(object.getString("title"));
							tvBtn.setVisibility(View.GONE);
						}
					}

					// Body text comes from the inner object, because object was reassigned; a
					// missing content key hides the text view.
					if (object.has("content")) {
						tvText.setText(object.getString("content"));
					} else {
						tvText.setVisibility(View.GONE);
					}

				} else {

					ivIcon.setBackgroundResource(R.drawable.msg_jzxx);
					tvName.setText(object.getString("subject"));
					tvBtn.setVisibility(View.GONE);

					if (object.has("content")) {
						tvText.setText(object.getString("content"));
					} else {
						tvText.setVisibility(View.GONE);
					}
				}
			}

		} catch (Exception e) {
		}

		return "进入";
	}
}
