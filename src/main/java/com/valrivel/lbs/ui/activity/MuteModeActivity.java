/*
 * Shows a student card's two do-not-disturb time slots, each with an on/off switch, and keeps them
 * in step with the server and a local store. Each resume fetches the rules from the server. The
 * response may change the card type on `student`, then is saved as one `MuteModeTable` per slot
 * through `LbsDataManager`, and `refreshViews` redraws from those tables. When the user flips a
 * switch, `buildParas` rebuilds both slots as a JSON array and `saveToServer` posts it; a
 * successful save triggers a fresh fetch. The card type chosen by that fetch picks the endpoints,
 * the repeat-day text and how stored rules are marked enabled. The `listenerEnabled` flag sets
 * which switch callbacks take effect.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.util.AppConfig;
import com.valrivel.common.utils.DialogUtil;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.lbs.core.db.LbsDataManager;
import com.valrivel.lbs.http.ErrorHelper;
import com.valrivel.lbs.http.LbsHttpClient;
import com.valrivel.lbs.datafactory.bean.MuteRulesBean;
import com.valrivel.lbs.datafactory.bean.MuteRulesListBean;
import com.valrivel.lbs.datafactory.bean.ResultBean;
import com.valrivel.lbs.datafactory.table.MuteModeTable;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.ui.cardcode.CardCodes;

import java.util.List;
import java.util.Map;

/**
 * 勿扰模式
 */
public class MuteModeActivity extends BaseActivity {
	/**
	 * Log tag used by the debug lines in `saveToServer` and `buildParas`.
	 */
	private static final String TAG = MuteModeActivity.class.getSimpleName();
	/**
	 * Slot indexes 0 and 1. They look up stored tables and go to `MuteModeSetActivity` as the
	 * "timer" extra.
	 */
	private static int TIMER_FIRST = 0;
	private static int TIMER_SECOND = 1;
	/**
	 * Comes from the "student" intent extra, or from "stusave" after a restore. `detectCardType`
	 * rewrites its card type, and that type selects the endpoints and the display used everywhere
	 * below.
	 */
	private PingAnTongUserTable student;
	TextView timeLabel1, timeLabel2;
	/**
	 * While true, switch callbacks are ignored. It starts true so that the `setChecked` calls in
	 * the first refresh do not post anything.
	 */
	private boolean listenerEnabled = true;

	/**
	 * 保存到服务端
	 */
	private void saveToServer(CompoundButton buttonView, boolean isChecked) {
		// 如果学生证未连接
		if (student.getCardtype() == -1) {
			// A card type of -1 stops the save before any dialog or request; `timerClickListener`
			// uses the same check.
			Toast.makeText(this,
					R.string.miandarao_xueshengzhengweilianjie_tip,
					Toast.LENGTH_LONG).show();
			return;
		}
		DialogUtil.getInstance().showProgressDialog(this,
				getString(R.string.set_loading_tip), false);

		// 错误
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			// After a failure `refreshViews` redraws from the stored tables, so the switch goes
			// back to its last saved state.
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				DialogUtil.getInstance().dismissProgressDialog();
				Toast.makeText(MuteModeActivity.this,
						ErrorHelper.getErrorMessage(MuteModeActivity.this, volleyError), Toast.LENGTH_LONG)
						.show();
				refreshViews();
			}
		};

		// 结果
		Response.Listener<ResultBean> listener = new Response.Listener<ResultBean>() {
			@Override
			public void onResponse(ResultBean resultBean) {
				DialogUtil.getInstance().dismissProgressDialog();
				// On success the stored tables are not edited here. The fresh fetch rewrites them
				// and redraws, so the screen shows what the server now holds.
				if (resultBean.isSucceed()) {
					// 重新从服务器拉取
					loadRulesFromServer();
				} else {
					Toast.makeText(MuteModeActivity.this,
							getString(R.string.set_failure_tip),
							Toast.LENGTH_SHORT).show();
					refreshViews();
				}
			}
		};

		// The payload always carries both slots, not only the toggled one, as one JSON string
		// under the single "data" key.
		String values = buildParas(buttonView.getId(), isChecked);
		Map<String, String> paraMap = new ArrayMap<String, String>();
		paraMap.put("data", values);
		Log.d(TAG, "saveToServer: " + values);
		// The card id must be set on the shared client before either request below is sent.
		LbsHttpClient.getInstance().setCardId(student.getCardid());

		// Type 1 posts through `setMuteRules`, while types 0 and 2 send the same map through
		// `deleteFamilyNum`. No other type sends a request.
		if (student.getCardtype() == 1) {
			LbsHttpClient.getInstance().setMuteRules(this, paraMap, listener,
					errorListener);
			if (AppConfig.debugMode)
				System.out.println("============dulian");
		} else if (student.getCardtype() == 0
				|| student.getCardtype() == 2) {
			LbsHttpClient.getInstance().deleteFamilyNum(this, paraMap, listener,
					errorListener);
			if (AppConfig.debugMode)
				System.out.println("===========beidou");
		}
	}

	/**
	 * Returns a JSON array of two objects, each holding startTime, endTime and rule, one per slot.
	 * The slot named by `viewId` reflects the new switch state and the other is copied unchanged;
	 * an unknown id gives "[]".
	 */
	private String buildParas(int viewId, boolean isChecked) {
		String data = "";

		JsonArray array = new JsonArray();

		JsonObject obj1 = null;

		JsonObject obj2 = null;

		MuteModeTable muteModeTable = LbsDataManager.getInstance(this).getMuteTable(
				student, TIMER_FIRST);
		MuteModeTable muteModeTable2 = LbsDataManager.getInstance(this).getMuteTable(
				student, TIMER_SECOND);

		Log.d(TAG, "buildParas: " + isChecked);
		switch (viewId) {
		case R.id.btn_switch1:
			// Turning a stored slot on keeps its stored times and sets the first rule character to
			// '1'; e.g. "0111110" becomes "1111110" before `CardCodes` normalizes it. This depends
			// on the stored rule having at least one character.
			if (muteModeTable != null && isChecked) {
				obj1 = new JsonObject();
				obj1.addProperty("startTime", muteModeTable.getBegintime());
				obj1.addProperty("endTime", muteModeTable.getEndtime());
				String rule1 = muteModeTable.getRule();
				rule1 = "1" + rule1.substring(1);
				obj1.addProperty("rule", new CardCodes().normalizeCardCode(
						student, rule1));
			} else {
				// Turning a slot off, or a slot with no stored table, takes its times from the
				// on-screen label instead of the table.
				obj1 = new JsonObject();
				String tt = ((TextView) findViewById(R.id.shijianduaninfo))
						.getText().toString();
				// A label with no '-' is treated as "00:00-00:00".
				if (tt.indexOf("-") == -1) {
					tt = "00:00-00:00";
				}
				String[] ts = tt.split("-");
				// The length checks cover labels like "-", where `split` drops the trailing empty
				// strings and returns no parts, or "12:00-", which yields one part. Any missing
				// time falls back to "00:00".
				if (ts.length > 0) {
					obj1.addProperty("startTime", ts[0].trim());
				} else {
					obj1.addProperty("startTime", "00:00");
				}
				if (ts.length > 1) {
					obj1.addProperty("endTime", ts[1].trim());
				} else {
					obj1.addProperty("endTime", "00:00");
				}
				if (muteModeTable != null) {
					String rule1 = muteModeTable.getRule();
					// Turning a stored slot off writes '0' as the first rule character and keeps
					// the rest of its rule.
					rule1 = "0" + rule1.substring(1);
					obj1.addProperty("rule", new CardCodes().normalizeCardCode(
							student, rule1));
				} else {
					// With no stored rule, the code falls back to the card's default code from
					// `CardCodes`.
					obj1.addProperty("rule",
							new CardCodes().getCardCode(student));
				}
			}

			// The untouched second slot is sent as stored, or with 00:00 times and the default
			// code if none is stored.
			if (muteModeTable2 != null) {
				obj2 = new JsonObject();
				obj2.addProperty("startTime", muteModeTable2.getBegintime());
				obj2.addProperty("endTime", muteModeTable2.getEndtime());
				obj2.addProperty("rule", new CardCodes().normalizeCardCode(
						student, muteModeTable2.getRule()));
			} else {
				obj2 = new JsonObject();
				obj2.addProperty("startTime", "00:00");
				obj2.addProperty("endTime", "00:00");
				obj2.addProperty("rule", new CardCodes().getCardCode(student));
			}
			break;
		case R.id.btn_switch2:
			// Mirrors the first case, with the roles of the two slots swapped.
			if (muteModeTable2 != null && isChecked) {
				obj2 = new JsonObject();
				obj2.addProperty("startTime", muteModeTable2.getBegintime());
				obj2.addProperty("endTime", muteModeTable2.getEndtime());
				String rule2 = muteModeTable2.getRule();
				rule2 = "1" + rule2.substring(1);
				obj2.addProperty("rule", new CardCodes().normalizeCardCode(
						student, rule2));
			} else {
				obj2 = new JsonObject();
				String tt = ((TextView) findViewById(R.id.shijianduaninfo2))
						.getText().toString();
				if (tt.indexOf("-") == -1) {
					tt = "00:00-00:00";
				}
				String[] ts = tt.split("-");
				if (ts.length > 0) {
					obj2.addProperty("startTime", ts[0].trim());
				} else {
					obj2.addProperty("startTime", "00:00");
				}
				if (ts.length > 1) {
					obj2.addProperty("endTime", ts[1].trim());
				} else {
					obj2.addProperty("endTime", "00:00");
				}
				if (muteModeTable2 != null) {
					String rule2 = muteModeTable2.getRule();
					rule2 = "0" + rule2.substring(1);
					obj2.addProperty("rule", new CardCodes().normalizeCardCode(
							student, rule2));
				} else {
					obj2.addProperty("rule",
							new CardCodes().getCardCode(student));
				}
			}

			// The untouched first slot is sent as stored, or with defaults.
			if (muteModeTable != null) {
				obj1 = new JsonObject();
				obj1.addProperty("startTime", muteModeTable.getBegintime());
				obj1.addProperty("endTime", muteModeTable.getEndtime());
				obj1.addProperty("rule", new CardCodes().normalizeCardCode(
						student, muteModeTable.getRule()));
			} else {
				obj1 = new JsonObject();
				obj1.addProperty("startTime", "00:00");
				obj1.addProperty("endTime", "00:00");
				obj1.addProperty("rule", new CardCodes().getCardCode(student));
			}
			break;
		default:
			break;
		}
		if (obj1 != null) {
			array.add(obj1);
		}
		if (obj2 != null) {
			array.add(obj2);
		}

		data = array.toString();
		return data;
	}

	/**
	 * 保存到本地
	 */
	private void saveRules(List<MuteRulesBean> rules) {
		// With exactly two rules, rule i overwrites slot i or creates it. Any other count except
		// one leaves the local store untouched.
		if (rules.size() == 2) {
			for (int i = 0; i < rules.size(); i++) {
				MuteModeTable muteModeTable = LbsDataManager.getInstance(this)
						.getMuteTable(student, i);
				MuteRulesBean rulesBean = rules.get(i);
				if (muteModeTable == null) {
					muteModeTable = new MuteModeTable();
				}
				muteModeTable.setBegintime(rulesBean.getStartTime());
				muteModeTable.setEndtime(rulesBean.getEndTime());
				muteModeTable.setRule(rulesBean.getRule());
				muteModeTable.setCardid(student.getCardid());
				muteModeTable.setUserid(student.getUserId());
				muteModeTable.setTimerId(i);

				// Type 1 derives the enabled flag from the rule's second character through
				// `isSchoolModeOn`, and type 0 is always marked enabled. Type 2 keeps whatever
				// flag the table already had.
				if (student.getCardtype() == 1) {
					muteModeTable.setEnabled(isSchoolModeOn(muteModeTable
							.getRule()));
				} else if (student.getCardtype() == 0) {
					muteModeTable.setEnabled(true);
				}

				LbsDataManager.getInstance(this).insertOrUpdate(
						MuteModeTable.class, muteModeTable);
			}
		} else if (rules.size() == 1) {
			// 此处针对由于只有一个勿扰时间段数据的情况
			MuteRulesBean rulesBean = rules.get(0);
			// The loop runs once, so only slot 0 is considered.
			for (int i = 0; i < rules.size(); i++) {
				MuteModeTable muteModeTable = LbsDataManager.getInstance(this)
						.getMuteTable(student, i);
				if (muteModeTable == null) {
					muteModeTable = new MuteModeTable();
					muteModeTable.setBegintime(rulesBean.getStartTime());
					muteModeTable.setEndtime(rulesBean.getEndTime());
					muteModeTable.setRule(rulesBean.getRule());
					muteModeTable.setCardid(student.getCardid());
					muteModeTable.setUserid(student.getUserId());
					muteModeTable.setTimerId(i);

					if (student.getCardtype() == 1) {
						muteModeTable.setEnabled(isSchoolModeOn(muteModeTable
								.getRule()));
					} else if (student.getCardtype() == 0) {
						muteModeTable.setEnabled(true);
					}

					// 插入或更新
					LbsDataManager.getInstance(this).insertOrUpdate(
							MuteModeTable.class, muteModeTable);
				} else {
					// An existing slot is overwritten only while it is marked enabled; a disabled
					// slot keeps its local values.
					if (muteModeTable.isEnabled()) {
						// 勿扰启用状态才修改
						muteModeTable.setBegintime(rulesBean.getStartTime());
						muteModeTable.setEndtime(rulesBean.getEndTime());
						muteModeTable.setRule(rulesBean.getRule());
						muteModeTable.setCardid(student.getCardid());
						muteModeTable.setUserid(student.getUserId());
						muteModeTable.setTimerId(i);

						LbsDataManager.getInstance(this).insertOrUpdate(
								MuteModeTable.class, muteModeTable);
					}
				}
			}
		}
	}

	/**
	 * Handles user flips of either switch once `refreshViews` has armed it.
	 */
	private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Guard against programmatic toggles. refreshViews sets this flag to false only after
			// all setChecked calls, and onResume sets it to true before reloading, so switch
			// states restored from stored rules never trigger a save. The flag is set back to true
			// before acting, so only one toggle is handled per refresh; later toggles are ignored
			// until the views are next refreshed.
			if (!listenerEnabled) {
				switch (buttonView.getId()) {
				case R.id.btn_switch1:
					listenerEnabled = true;
					MuteModeTable muteModeTable = LbsDataManager.getInstance(
							MuteModeActivity.this).getMuteTable(student,
							TIMER_FIRST);
					// A slot that has never been set has nothing to send, so the flip opens the
					// editor for that slot. The screen reloads on return through `onResume`.
					if (muteModeTable == null) {
						Intent intent = new Intent();
						intent.putExtra("student", student);
						intent.putExtra("timer", 0);
						intent.setClass(MuteModeActivity.this,
								MuteModeSetActivity.class);
						startActivity(intent);
					} else {
						// 说明该时间段已经设置，直接保存到服务端即可
						saveToServer(buttonView, isChecked);
					}
					break;

				case R.id.btn_switch2:
					listenerEnabled = true;
					MuteModeTable muteModeTable2 = LbsDataManager
							.getInstance(MuteModeActivity.this).getMuteTable(
									student, TIMER_SECOND);
					if (muteModeTable2 == null) {
						Intent intent = new Intent();
						intent.putExtra("student", student);
						intent.putExtra("timer", 1);
						intent.setClass(MuteModeActivity.this,
								MuteModeSetActivity.class);
						startActivity(intent);
					} else {
						// 说明该时间段已经设置，直接保存到服务端即可
						saveToServer(buttonView, isChecked);
					}
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Clicking either time row opens the editor for that row's slot. The editor gets the same
	 * student and the slot index.
	 */
	private View.OnClickListener timerClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if (student.getCardtype() == -1) {
					// 如果学生证未连接
					Toast.makeText(
							MuteModeActivity.this,
							R.string.miandarao_xueshengzhengweilianjie_tip,
							Toast.LENGTH_LONG).show();
					return;
				}
				int id = v.getId();
				if (id == R.id.m_timer1 || id == R.id.m_timer2) {
					try {
						Intent intent = new Intent();
						intent.putExtra("student", student);
						intent.putExtra("timer",
								id == R.id.m_timer1 ? TIMER_FIRST : TIMER_SECOND);
						intent.setClass(MuteModeActivity.this,
								MuteModeSetActivity.class);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Both branches leave the switch enabled and clickable and differ only in the checked value.
	 * `setChecked` fires `switchListener` when one is attached, which `listenerEnabled` then
	 * filters.
	 */
	private void setSwitch1State(boolean enable) {
		if (enable) {
			((Switch) findViewById(R.id.btn_switch1)).setEnabled(true);
			((Switch) findViewById(R.id.btn_switch1)).setChecked(enable);
			((Switch) findViewById(R.id.btn_switch1)).setClickable(true);
		} else {
			((Switch) findViewById(R.id.btn_switch1)).setEnabled(true);
			((Switch) findViewById(R.id.btn_switch1)).setChecked(enable);
			((Switch) findViewById(R.id.btn_switch1)).setClickable(true);
		}
	}

	/**
	 * Returns true only when the rule's first character is '1'. For example "1011111" is on, while
	 * "0011111" or an empty string is off. Any exception inside is caught and treated as off.
	 */
	private boolean isSwitchOn(String rulesStr) {
		try {
			if (StringUtil.getNotNullStr(rulesStr).length() > 0) {
				// 如果rules规则第一位是1则是勿扰模式开启状态，否则为关闭状态
				String firstCharString = rulesStr.substring(0, 1);
				if (firstCharString.equals("1")) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void setSwitch2State(boolean enable) {
		if (enable) {
			((Switch) findViewById(R.id.btn_switch2)).setEnabled(true);
			((Switch) findViewById(R.id.btn_switch2)).setChecked(enable);
			((Switch) findViewById(R.id.btn_switch2)).setClickable(true);
		} else {
			((Switch) findViewById(R.id.btn_switch2)).setEnabled(true);
			((Switch) findViewById(R.id.btn_switch2)).setChecked(enable);
			((Switch) findViewById(R.id.btn_switch2)).setClickable(true);
		}
	}

	/**
	 * 从服务器拉取数据
	 */
	private void loadRulesFromServer() {
		// A failed fetch only shows a message. The views keep their last content and the listener
		// is not re-armed.
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Toast.makeText(MuteModeActivity.this,
						ErrorHelper.getErrorMessage(MuteModeActivity.this, volleyError),Toast.LENGTH_LONG)
						.show();
			}
		};

		Response.Listener<MuteRulesListBean> listener = new Response.Listener<MuteRulesListBean>() {
			@Override
			public void onResponse(MuteRulesListBean muteRulesList) {
				// The card type must be settled before `saveRules` and `refreshViews` run, because
				// both branch on it.
				String cardVersion = muteRulesList.getCard_version();
				detectCardType(cardVersion);
				// An empty result leaves the stored tables alone, but the screen is still redrawn.
				if (muteRulesList.getCount() > 0) {
					// 保存到数据库
					saveRules(muteRulesList.getData());
				}
				refreshViews();
			}
		};
		LbsHttpClient.getInstance().setCardId(student.getCardid());

		// No request is sent for type -1, so the screen is not refreshed in that case.
		if (student.getCardtype() == 0
				|| student.getCardtype() == 2) {
			LbsHttpClient.getInstance().getMuteRulesByPeriod(this, null,
					listener, errorListener);
		} else if (student.getCardtype() == 1) {
			LbsHttpClient.getInstance().getMuteRules(this, null, listener,
					errorListener);
		}
	}

	/**
	 * 页面刷新
	 */
	protected void refreshViews() {

		// 勿扰模式时间段一相关信息
		MuteModeTable muteModeTable = LbsDataManager.getInstance(this)
				.getMuteTable(student, TIMER_FIRST);
		// The duration label shows the stored times, and `buildParas` later reads it back by
		// splitting on '-'.
		if (muteModeTable != null) {
			TextView shijianduaninfo = (TextView) findViewById(R.id.shijianduaninfo);
			String startTime1 = muteModeTable.getBegintime();
			String endTime1 = muteModeTable.getEndtime();
			shijianduaninfo.setText(String.format(getResources().getString(
					R.string.miandarao_duration), startTime1, endTime1));

			TextView chongfuinfo = (TextView) findViewById(R.id.chongfuinfo);
			// The repeat line depends on the card type. Type 1 lists weekdays, type 0 shows only
			// the school-mode on/off text, and type 2 lists repeat days.
			if (student.getCardtype() == 1) {
				// 重复星期
				chongfuinfo.setText(weekdaysText(muteModeTable.getRule()));
			} else if (student.getCardtype() == 0) {
				// 校园模式卡固定显示
				chongfuinfo
						.setText(isSchoolModeOn(muteModeTable.getRule()) ? R.string.school_mode_on
								: R.string.school_mode_off);
			} else if (student.getCardtype() == 2) {
				// 北斗卡根据rules设置来显示
				// 重复星期
				chongfuinfo.setText(repeatDaysText(muteModeTable.getRule()));
			}
			// All three card-type branches attach the same listener and set the switch from the
			// rule's first character.
			if (student.getCardtype() == 0) {
				((Switch) findViewById(R.id.btn_switch1))
						.setOnCheckedChangeListener(switchListener);
				if (isSwitchOn(muteModeTable.getRule())) {
					setSwitch1State(true);
				} else {
					setSwitch1State(false);
				}
			} else if (student.getCardtype() == 2) {
				// 北斗卡根据规则设置打开
				((Switch) findViewById(R.id.btn_switch1))
						.setOnCheckedChangeListener(switchListener);
				if (isSwitchOn(muteModeTable.getRule())) {
					setSwitch1State(true);
				} else {
					setSwitch1State(false);
				}
			} else {
				((Switch) findViewById(R.id.btn_switch1))
						.setOnCheckedChangeListener(switchListener);
				if (isSwitchOn(muteModeTable.getRule())) {
					setSwitch1State(true);
				} else {
					setSwitch1State(false);
				}
			}
			findViewById(R.id.m_timer1).setOnClickListener(
					timerClickListener);
		} else {

			// With no stored slot the switch is shown off but still gets the listener, so flipping
			// it opens the editor.
			setSwitch1State(false);
			((Switch) findViewById(R.id.btn_switch1))
					.setOnCheckedChangeListener(switchListener);
			findViewById(R.id.m_timer1).setOnClickListener(
					timerClickListener);
		}

		// 勿扰模式时间段二相关信息
		MuteModeTable muteModeTable2 = LbsDataManager.getInstance(this)
				.getMuteTable(student, TIMER_SECOND);
		if (muteModeTable2 != null) {
			TextView shijianduaninfo2 = (TextView) findViewById(R.id.shijianduaninfo2);
			String startTime2 = muteModeTable2.getBegintime();
			String endTime2 = muteModeTable2.getEndtime();
			shijianduaninfo2.setText(String.format(getResources().getString(
					R.string.miandarao_duration), startTime2, endTime2));

			TextView chongfuinfo2 = (TextView) findViewById(R.id.chongfuinfo2);

			if (student.getCardtype() == 1) {
				// 重复星期
				chongfuinfo2.setText(weekdaysText(muteModeTable2.getRule()));
			} else if (student.getCardtype() == 0) {
				// 校园模式卡固定显示
				chongfuinfo2
						.setText(isSchoolModeOn(muteModeTable2.getRule()) ? R.string.school_mode_on
								: R.string.school_mode_off);
			} else if (student.getCardtype() == 2) {
				// 北斗卡根据rules设置来显示
				// 重复星期
				chongfuinfo2.setText(repeatDaysText(muteModeTable2.getRule()));
			}

			if (student.getCardtype() == 0) {
				((Switch) findViewById(R.id.btn_switch2))
						.setOnCheckedChangeListener(switchListener);
				if (isSwitchOn(muteModeTable2.getRule())) {
					setSwitch2State(true);
				} else {
					setSwitch2State(false);
				}
			} else if (student.getCardtype() == 2) {
				// 北斗卡根据规则设置打开
				((Switch) findViewById(R.id.btn_switch2))
						.setOnCheckedChangeListener(switchListener);
				if (isSwitchOn(muteModeTable2.getRule())) {
					setSwitch2State(true);
				} else {
					setSwitch2State(false);
				}
			} else {
				((Switch) findViewById(R.id.btn_switch2))
						.setOnCheckedChangeListener(switchListener);
				if (isSwitchOn(muteModeTable2.getRule())) {
					setSwitch2State(true);
				} else {
					setSwitch2State(false);
				}
			}
			findViewById(R.id.m_timer2).setOnClickListener(
					timerClickListener);
		} else {
			setSwitch2State(false);
			((Switch) findViewById(R.id.btn_switch2))
					.setOnCheckedChangeListener(switchListener);
			findViewById(R.id.m_timer2).setOnClickListener(
					timerClickListener);
		}

		// Arming happens last, after every `setChecked` above, so the redraw itself never triggers
		// a save.
		listenerEnabled = false;
	}

	/**
	 * 判断校园模式
	 */
	private boolean isSchoolModeOn(String rules) {

		// Reads the second character when the rule has more than one, otherwise the first; '1'
		// means on. For example "01" is on and "0" is off. An empty rule makes `charAt(0)` throw.
		boolean isOn = true;

		if (rules.length() > 1) {
			char ruleChar = rules.charAt(1);
			isOn = (ruleChar == '1');
		} else {
			char ruleChar = rules.charAt(0);
			isOn = (ruleChar == '1');
		}

		return isOn;
	}

	/**
	 * Needs at least eight characters: index 1 is Saturday, indexes 2 to 6 run Friday back to
	 * Monday, and 7 is Sunday. For example "10000011" gives Monday,Sunday. A shorter rule throws
	 * partway; the exception is caught and the partial text is returned with its trailing comma.
	 */
	private String weekdaysText(String rules) {
		String text = "";
		try {
			if (rules.charAt(6) == '1') {
				text += getString(R.string.monday) + ",";
			}
			if (rules.charAt(5) == '1') {
				text += getString(R.string.tuesday) + ",";
			}
			if (rules.charAt(4) == '1') {
				text += getString(R.string.wensday) + ",";
			}
			if (rules.charAt(3) == '1') {
				text += getString(R.string.thursday) + ",";
			}
			if (rules.charAt(2) == '1') {
				text += getString(R.string.friday) + ",";
			}
			if (rules.charAt(1) == '1') {
				text += getString(R.string.saturday) + ",";
			}
			if (rules.charAt(7) == '1') {
				text += getString(R.string.sunday) + ",";
			}
			if (text.endsWith(",")) {
				text = text.substring(0, text.lastIndexOf(","));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}

	/**
	 * 重复日期
	 */
	private String repeatDaysText(String rules) {
		// Index 0 is skipped, indexes 1 to 7 map Monday to Sunday, and later indexes are ignored.
		// For example "10100001" gives Tuesday,Sunday.
		String text = "";
		for (int i = 0; i < rules.length(); i++) {
			char c = rules.charAt(i);
			if (c == '1' && i == 1) {
				text += getString(R.string.monday) + ",";
			}
			if (c == '1' && i == 2) {
				text += getString(R.string.tuesday) + ",";
			}
			if (c == '1' && i == 3) {
				text += getString(R.string.wensday) + ",";
			}
			if (c == '1' && i == 4) {
				text += getString(R.string.thursday) + ",";
			}
			if (c == '1' && i == 5) {
				text += getString(R.string.friday) + ",";
			}
			if (c == '1' && i == 6) {
				text += getString(R.string.saturday) + ",";
			}
			if (c == '1' && i == 7) {
				text += getString(R.string.sunday) + ",";
			}
		}
		if (text.endsWith(",")) {
			text = text.substring(0, text.lastIndexOf(","));
		}
		return text;
	}

	// 检测卡类型
	public void detectCardType(String cardVersion) {

		try {

			// Only types 0 and 2 are re-checked from the version string. Any other type, including
			// -1, becomes 1.
			if (student.getCardtype() == 2
					|| student.getCardtype() == 0) {

				// 先判断连接状态
				if (StringUtil.getNotNullStr(cardVersion).equals("")) {
					// An empty version sets the type to -1, which then blocks saving, editing and
					// further fetches.
					student.setCardtype(-1);
					return;
				}

				// The last two characters decide the type. For example a version ending "23" gives
				// 23 ≥ 22, so type 2 with the repeat hint; one ending "21" gives type 0 with the
				// school-mode hint.
				if (cardVersion != null && cardVersion.length() > 2) {
					String cardVersion_temp = cardVersion.substring(
							cardVersion.length() - 2, cardVersion.length());
					int cv = StringUtil.parseInt(cardVersion_temp);
					if (cv >= 22) {
						// 北斗卡重复勿扰模式
						student.setCardtype(2);
						// 提示语

						((TextView) findViewById(R.id.hinttext1))
								.setText(getString(R.string.miandaraochongfu_tip));
						((TextView) findViewById(R.id.hinttext2))
								.setText(getString(R.string.miandaraochongfu_tip));

					} else {
						// 校园模式卡
						student.setCardtype(0);
						// 提示语

						((TextView) findViewById(R.id.hinttext1))
								.setText(getString(R.string.school_mode_tip));
						((TextView) findViewById(R.id.hinttext2))
								.setText(getString(R.string.school_mode_tip));
					}
				} else {
					// 校园模式卡
					student.setCardtype(0);
				}

			} else {
				student.setCardtype(1);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_miandarao);
		// 学生信息
		Intent intent = getIntent();
		// Without the extra, `student` stays null until a restore fills it.
		if (intent.hasExtra("student")) {
			student = (PingAnTongUserTable) intent.getSerializableExtra("student");
			String username = student.getCardname();
			// Only type 0 gets the school-mode title and hints; every other type uses the
			// mute-mode texts.
			if (student.getCardtype() == 0) {
				((TextView) findViewById(R.id.title)).setText(getString(R.string.school_mode_set_title)
						+ "(" + username + ")");

				((TextView) findViewById(R.id.hinttext1))
						.setText(getString(R.string.school_mode_tip));
				((TextView) findViewById(R.id.hinttext2))
						.setText(getString(R.string.school_mode_tip));
			} else {
				((TextView) findViewById(R.id.title)).setText(getString(R.string.miandarao_set)
						+ "(" + username + ")");

				((TextView) findViewById(R.id.hinttext1))
						.setText(getString(R.string.miandaraochongfu_tip));
				((TextView) findViewById(R.id.hinttext2))
						.setText(getString(R.string.miandaraochongfu_tip));
			}
		}
		super.l();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This runs before `onResume`, so the fetch uses the saved student, including any card
		// type `detectCardType` changed.
		student = (PingAnTongUserTable) savedInstanceState.getSerializable("stusave");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is disarmed before reloading so the coming redraw cannot post. The reload on
		// every resume also picks up edits made in `MuteModeSetActivity`.
		listenerEnabled = true;
		loadRulesFromServer();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves `student` with its current card type under the key that `onRestoreInstanceState`
		// reads.
		outState.putSerializable("stusave", student);
	}
}
