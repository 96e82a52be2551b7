/*
 * Lets the user edit one of two mute time slots for a card user: a begin and end time in HH:mm
 * plus a weekday rule kept as a string of '0'/'1' characters. onCreate picks the layout by card
 * type (0, 1 or 2), shows the stored slot and fills ruleBytes from the stored rule or a default
 * from CardCodes. Day clicks flip single characters in ruleBytes; card type 1 maps weekdays to
 * indices in the opposite order from the other types. Save validates the times, then posts a JSON
 * array holding both slots, with the other slot taken from the local database. On success the
 * edited slot is written back to the database and the activity finishes.
 */
package com.valrivel.lbs.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.util.DateUtil2;
import com.valrivel.common.utils.DialogUtil;
import com.valrivel.lbs.core.db.LbsDataManager;
import com.valrivel.lbs.http.ErrorHelper;
import com.valrivel.lbs.http.LbsHttpClient;
import com.valrivel.lbs.datafactory.bean.ResultBean;
import com.valrivel.lbs.datafactory.table.MianDaRao;
import com.valrivel.lbs.datafactory.table.MuteModeTable;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.ui.cardcode.CardCodes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class MuteModeSetActivity extends BaseActivity
{
	/**
	 * Card owner from the "student" intent extra; its card type chooses the layout, the bit order
	 * of the rule, the default rule and the request that is sent.
	 */
	private PingAnTongUserTable cardUser;
	MuteModeTable muteModeTable;
	/**
	 * Static, so its 0/1 flag is shared by every instance of this activity and outlives any single
	 * screen.
	 */
	private static MianDaRao checkState = new MianDaRao();
	TextView beginTimeView;
	TextView endTimeView;
	/**
	 * Rule being edited, one ASCII '0' or '1' per position. It stays empty until the end of
	 * onCreate, and the day toggles index it directly, so for types 1 and 2 it must be long enough
	 * for index 7.
	 */
	private byte[] ruleBytes = new byte[0];
	/**
	 * Slot being edited, read from the "timer" extra; buildRuleJson only handles TIMER_FIRST and
	 * TIMER_SECOND.
	 */
	private int timerIndex;

	final int TIMER_FIRST = 0;
	final int TIMER_SECOND = 1;

	/**
	 * Tells whether a type 0 weekend rule is on. With two or more characters it reads index 1,
	 * otherwise index 0: "11" gives true, "10" gives false, "1" gives true. The string must not be
	 * empty.
	 */
	private boolean isRuleOn(String dayBit)
	{
		char dayBits = 0;
		if(dayBit.length()>1){
			dayBits = dayBit.charAt(1);
		}else{
			dayBits = dayBit.charAt(0);
		}
		if (dayBits == '1')
			return true;
		else
			return false;
	}

	private void initSaveButton()
	{
		Button saveBtn = (Button) super.findViewById(R.id.btn_right);
		saveBtn.setText("保存");
		saveBtn.setVisibility(View.VISIBLE);
		saveBtn.setOnClickListener(saveClickListener);
	}

	/**
	 * beginTimeView and endTimeView must be assigned before this runs; both share one listener
	 * that tells them apart by view id.
	 */
	private void bindTimeClicks()
	{
		beginTimeView.setOnClickListener(timeClickListener);
		endTimeView.setOnClickListener(timeClickListener);
	}

	/**
	 * Shows the stored time range and check marks for the current slot. It looks views up by id,
	 * so it works even though onCreate calls it before the time view fields are set.
	 */
	private void loadExistingRule()
	{
		MuteModeTable muteTable = LbsDataManager.getInstance(this).getMuteMode(cardUser, timerIndex);
		showTimeRange(muteTable);
		// Type 0 has a single weekend check, shown on or off from the stored rule.
		if (cardUser.getCardtype() == 0)
		{
			if (muteTable != null)
			{
				if (isRuleOn(muteTable.getRule()))
					((ImageView) super.findViewById(R.id.check_weekend)).setImageResource(R.drawable.ucheck);
				else
					((ImageView) super.findViewById(R.id.check_weekend)).setImageResource(R.drawable.uncheck);
			}
			else
				muteTable = new MuteModeTable();
		}
		else if (cardUser.getCardtype() == 2)
		{
			// A type 2 rule shorter than 8 characters is not drawn, because showRuleChecks reads
			// indices 1 to 7.
			if (muteTable != null && muteTable.getRule().length() >= 8)
			{
				showRuleChecks(muteTable);
			}
			else
			{
				muteTable = new MuteModeTable();
				// Default rule for this card; onCreate replaces ruleBytes again after this method
				// returns.
				ruleBytes = new CardCodes().getCardCode(cardUser).getBytes();
			}
		}
		else if (cardUser.getCardtype() == 1)
		{
			// Type 1 rules are drawn with the reversed index-to-day mapping.
			if (muteTable != null)
				showRuleChecksReversed(muteTable);
		}
	}

	/**
	 * Weekday rows and the weekend row share one listener, which toggles by view id and card type.
	 */
	private void bindDayClicks()
	{
		super.findViewById(R.id.monday).setOnClickListener(dayClickListener);
		super.findViewById(R.id.tuesday).setOnClickListener(dayClickListener);
		super.findViewById(R.id.wensday).setOnClickListener(dayClickListener);
		super.findViewById(R.id.thursday).setOnClickListener(dayClickListener);
		super.findViewById(R.id.friday).setOnClickListener(dayClickListener);
		super.findViewById(R.id.saturday).setOnClickListener(dayClickListener);
		super.findViewById(R.id.sunday).setOnClickListener(dayClickListener);
		super.findViewById(R.id.weekend).setOnClickListener(dayClickListener);
	}

	/**
	 * Builds the request body as a JSON array of [slot 0, slot 1]. The slot being edited takes its
	 * times from the text views and its rule from ruleBytes; the other slot comes from the
	 * database. If it is not stored, it gets "00:00" to "00:00" and the card's default rule.
	 */
	private String buildRuleJson()
	{
		JsonArray ruleJson = new JsonArray();
		JsonObject rules = null;
		JsonObject rules2 = null;
		// Both stored slots are read so the request always carries the full pair and the slot not
		// being edited is sent unchanged.
		MuteModeTable timeMuteModeTable1 = LbsDataManager.getInstance(this).getMuteMode(cardUser, 0);
		MuteModeTable timeMuteModeTable2 = LbsDataManager.getInstance(this).getMuteMode(cardUser, 1);

		if (timerIndex == TIMER_FIRST)
		{
			rules = new JsonObject();
			rules.addProperty("startTime", beginTimeView.getText().toString());
			rules.addProperty("endTime", endTimeView.getText().toString());
			rules.addProperty("rule", new String(ruleBytes));

			if (timeMuteModeTable2 != null)
			{
				rules2 = new JsonObject();
				rules2.addProperty("startTime", timeMuteModeTable2.getBegintime());
				rules2.addProperty("endTime", timeMuteModeTable2.getEndtime());
				rules2.addProperty("rule", timeMuteModeTable2.getRule());
			}
			else
			{
				// Example: editing slot 0 with no stored slot 1 sends slot 1 as
				// {"startTime":"00:00","endTime":"00:00","rule":<default card code>}.
				rules2 = new JsonObject();
				rules2.addProperty("startTime", "00:00");
				rules2.addProperty("endTime", "00:00");
				rules2.addProperty("rule", new CardCodes().getCardCode(cardUser));
			}
		}
		else if (timerIndex == TIMER_SECOND)
		{
			rules2 = new JsonObject();
			rules2.addProperty("startTime", beginTimeView.getText().toString());
			rules2.addProperty("endTime", endTimeView.getText().toString());
			rules2.addProperty("rule", new String(ruleBytes));

			if (timeMuteModeTable1 != null)
			{
				rules = new JsonObject();
				rules.addProperty("startTime", timeMuteModeTable1.getBegintime());
				rules.addProperty("endTime", timeMuteModeTable1.getEndtime());
				rules.addProperty("rule", timeMuteModeTable1.getRule());
			}
			else
			{
				rules = new JsonObject();
				rules.addProperty("startTime", "00:00");
				rules.addProperty("endTime", "00:00");
				rules.addProperty("rule", new CardCodes().getCardCode(cardUser));
			}
		}
		// With a timerIndex other than 0 or 1 both objects stay null and the method returns "[]".
		if (rules != null)
			ruleJson.add(rules);
		if (rules2 != null)
			ruleJson.add(rules2);

		return ruleJson.toString();
	}

	/**
	 * Shows a progress dialog, posts the rule JSON under the form key "data", and closes the
	 * dialog in both the response and the error callback.
	 */
	private void submitRule()
	{
		DialogUtil.getInstance().showProgressDialog(MuteModeSetActivity.this, getString(R.string.set_loading_tip),
				false);
		Response.Listener<ResultBean> listener = new Response.Listener<ResultBean>()
		{
			public void onResponse(ResultBean arg0)
			{
				DialogUtil.getInstance().dismissProgressDialog();
				// The local record is written only after the server reports success, so a failed
				// save leaves the stored slot as it was.
				if (arg0.isSucceed())
				{
					MuteModeTable muteTable = LbsDataManager.getInstance(MuteModeSetActivity.this).getMuteMode(cardUser, timerIndex);
					// First save for this slot: a new record gets the card id, user id and slot
					// index so it can be found again by getMuteMode.
					if (muteTable == null)
					{
						muteTable = new MuteModeTable();
						muteTable.setCardid(cardUser.getCardid());
						muteTable.setUserid(cardUser.getUserId());
						muteTable.setTimerId(timerIndex);
					}
					muteTable.setBegintime(beginTimeView.getText().toString());
					muteTable.setEndtime(endTimeView.getText().toString());
					// Stores the same ruleBytes string that buildRuleJson sent for this slot.
					muteTable.setRule(new String(ruleBytes));
					muteTable.setEnabled(true);
					LbsDataManager.getInstance(MuteModeSetActivity.this).insertOrUpdate(MuteModeTable.class, muteTable);
					// Closes the screen only on success; after a failure the user stays here with
					// the edits intact.
					MuteModeSetActivity.this.finish();
				}
				else
				{
					Toast.makeText(MuteModeSetActivity.this, getString(R.string.set_failure_tip), Toast.LENGTH_SHORT)
							.show();
				}
			}
		};
		Response.ErrorListener errListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError arg0)
			{
				DialogUtil.getInstance().dismissProgressDialog();
				// Network or HTTP errors are turned into a readable message by ErrorHelper and
				// shown for longer than the failure toast.
				Toast.makeText(MuteModeSetActivity.this, ErrorHelper.getErrorMessage(MuteModeSetActivity.this, arg0), Toast.LENGTH_LONG).show();
			}
		};
		String baseRequest = buildRuleJson();
		Map<String, String> map = new ArrayMap<String, String>();
		map.put("data", baseRequest);
		Log.d("debug", baseRequest);
		// The card id is set on the shared client before the request that uses it is made.
		LbsHttpClient.getInstance().setCardId(cardUser.getCardid());
		// Type 1 uses setMuteRules; types 0 and 2 send the same map through deleteFamilyNum; any
		// other type sends nothing.
		if (cardUser.getCardtype() == 1)
			LbsHttpClient.getInstance().setMuteRules(MuteModeSetActivity.this, map, listener, errListener);
		else if (cardUser.getCardtype() == 0
				|| cardUser.getCardtype() == 2)
			LbsHttpClient.getInstance().deleteFamilyNum(MuteModeSetActivity.this, map, listener, errListener);
	}

	/**
	 * Type 1 uses the descending day layout and all other types the ascending one; the two put the
	 * same weekday at different indices of ruleBytes.
	 */
	private View.OnClickListener dayClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (cardUser.getCardtype() == 1)
				toggleDayBitsDesc(v);
			else
				toggleDayBitsAsc(v);
		}
	};

	/**
	 * Validates before anything is sent: both times must be present and parse as HH:mm, and the
	 * begin time must be strictly earlier than the end time.
	 */
	private View.OnClickListener saveClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			String beginTime = beginTimeView.getText().toString();
			String endTime = endTimeView.getText().toString();
			try
			{
				if (!DateUtil2.isEmpty(beginTime) && !DateUtil2.isEmpty(endTime))
				{
					SimpleDateFormat df = new SimpleDateFormat("HH:mm");
					Date sd = df.parse(beginTime);
					Date ed = df.parse(endTime);
					// Equal times or a range past midnight, such as 22:00 to 06:00, fail this
					// check and get the check_error toast.
					if (sd.getTime() < ed.getTime())
					{
						if (cardUser.getCardtype() == 1)
						{
							// For type 1, "10000000" and "00000000" are the rules with every index
							// from 1 to 7 at '0', which means no day is selected, so no request is
							// made.
							if (new String(ruleBytes).equals("10000000") || new String(ruleBytes).equals("00000000"))
								Toast.makeText(MuteModeSetActivity.this, R.string.miandaraodianjishezhi_repeat_error,
										Toast.LENGTH_LONG).show();
							else
								submitRule();
						}
						else if (cardUser.getCardtype() == 0
								|| cardUser.getCardtype() == 2)
							submitRule();
					}
					else
					{
						Toast.makeText(MuteModeSetActivity.this, R.string.miandaraodianjishezhi_check_error,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(MuteModeSetActivity.this, R.string.miandaraodianjishezhi_check_empty,
							Toast.LENGTH_LONG).show();
				}
			}
			catch (ParseException e)
			{
				// A time that does not parse as HH:mm gets the same message as an empty time.
				Toast.makeText(MuteModeSetActivity.this, R.string.miandaraodianjishezhi_check_empty, Toast.LENGTH_LONG)
						.show();
			}
		}
	};

	/**
	 * Opens a 24-hour time picker dialog for whichever time view was tapped. It starts from that
	 * view's current text and writes the picked time back to the same view.
	 */
	private View.OnClickListener timeClickListener = new View.OnClickListener()
	{
		public void onClick(final View v)
		{
			DialogUtil instance = DialogUtil.getInstance();
			final Dialog builder = instance.showNoTitleCustoDialog(MuteModeSetActivity.this,
					R.layout.act_chose_time, Gravity.CENTER, 1.0f, false);

			final TimePicker timePicker = (TimePicker) builder.findViewById(R.id.time);
			timePicker.setIs24HourView(true);
			String defaultTime = "";
			if (v.getId() == R.id.begintime)
				defaultTime = beginTimeView.getText().toString();
			if (v.getId() == R.id.endtime)
				defaultTime = endTimeView.getText().toString();
			// Only text containing ':' is used to preset the picker; otherwise the picker keeps
			// its own initial time.
			if (defaultTime.indexOf(":") != -1)
			{
				String[] dts = defaultTime.split(":");
				timePicker.setCurrentHour(DateUtil2.parseInt(dts[0]));
				timePicker.setCurrentMinute(DateUtil2.parseInt(dts[1]));
			}

			builder.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					try
					{
						timePicker.clearFocus();
						int hour = timePicker.getCurrentHour();
						// Pads with a zero so the text matches HH:mm for the save parser: hour 7
						// and minute 5 become "07:05".
						String hourVal = hour < 10 ? ("0" + hour) : String.valueOf(hour);
						int minute = timePicker.getCurrentMinute();
						String minVal = minute < 10 ? ("0" + minute) : String.valueOf(minute);
						String timeVal = hourVal + ":" + minVal;
						// v is the tapped time view from the outer listener, so a single dialog
						// handler serves both begin and end.
						if (v.getId() == R.id.begintime)
							beginTimeView.setText(timeVal);
						if (v.getId() == R.id.endtime)
							endTimeView.setText(timeVal);
						builder.dismiss();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			builder.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					try
					{
						builder.dismiss();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	};

	/**
	 * Day toggle for type 1: Monday to Saturday map to indices 6 down to 1 and Sunday to index 7.
	 * Each click flips the character between '0' and '1' and swaps the check image to match.
	 */
	protected void toggleDayBitsDesc(View v)
	{
		switch (v.getId())
		{
		// 设置打勾框的值为1或0
			case R.id.monday:
				if (ruleBytes[6] == '0')
				{
					((ImageView) super.findViewById(R.id.check1)).setImageResource(R.drawable.ucheck);
					ruleBytes[6] = '1';
				}
				else
				{
					((ImageView) super.findViewById(R.id.check1)).setImageResource(R.drawable.uncheck);
					ruleBytes[6] = '0';
				}
				break;
			case R.id.tuesday:
				if (ruleBytes[5] == '0')
				{
					((ImageView) super.findViewById(R.id.check2)).setImageResource(R.drawable.ucheck);
					ruleBytes[5] = '1';
				}
				else
				{
					((ImageView) super.findViewById(R.id.check2)).setImageResource(R.drawable.uncheck);
					ruleBytes[5] = '0';
				}
				break;
			case R.id.wensday:
				if (ruleBytes[4] == '0')
				{
					((ImageView) super.findViewById(R.id.check3)).setImageResource(R.drawable.ucheck);
					ruleBytes[4] = '1';
				}
				else
				{
					((ImageView) super.findViewById(R.id.check3)).setImageResource(R.drawable.uncheck);
					ruleBytes[4] = '0';
				}
				break;
			case R.id.thursday:
				if (ruleBytes[3] == '0')
				{
					((ImageView) super.findViewById(R.id.check4)).setImageResource(R.drawable.ucheck);
					ruleBytes[3] = '1';
				}
				else
				{
					((ImageView) super.findViewById(R.id.check4)).setImageResource(R.drawable.uncheck);
					ruleBytes[3] = '0';
				}
				break;
			case R.id.friday:
				if (ruleBytes[2] == '0')
				{
					((ImageView) super.findViewById(R.id.check5)).setImageResource(R.drawable.ucheck);
					ruleBytes[2] = '1';
				}
				else
				{
					((ImageView) super.findViewById(R.id.check5)).setImageResource(R.drawable.uncheck);
					ruleBytes[2] = '0';
				}
				break;
			case R.id.saturday:
				if (ruleBytes[1] == '0')
				{
					((ImageView) super.findViewById(R.id.check6)).setImageResource(R.drawable.ucheck);
					ruleBytes[1] = '1';
				}
				else
				{
					((ImageView) super.findViewById(R.id.check6)).setImageResource(R.drawable.uncheck);
					ruleBytes[1] = '0';
				}
				break;
			case R.id.sunday:
				if (ruleBytes[7] == '0')
				{
					((ImageView) super.findViewById(R.id.check7)).setImageResource(R.drawable.ucheck);
					ruleBytes[7] = '1';
				}
				else
				{
					((ImageView) super.findViewById(R.id.check7)).setImageResource(R.drawable.uncheck);
					ruleBytes[7] = '0';
				}
				break;
			// The weekend row flips index 1, the same index as Saturday in this layout.
			case R.id.weekend:
				if (ruleBytes[1] == '0')
				{
					((ImageView) super.findViewById(R.id.check_weekend)).setImageResource(R.drawable.ucheck);
					ruleBytes[1] = '1';
				}
				else
				{
					((ImageView) super.findViewById(R.id.check_weekend)).setImageResource(R.drawable.uncheck);
					ruleBytes[1] = '0';
				}
				break;
		}
	}

	/**
	 * Flips the shared static flag between 0 and 1 and shows the matching image on the given view.
	 */
	protected void toggleCheckState(ImageView check)
	{
		if (checkState.getIscheck() == 0)
		{
			check.setImageResource(R.drawable.ucheck);
			checkState.setIscheck(1);
		}
		else
		{
			check.setImageResource(R.drawable.uncheck);
			checkState.setIscheck(0);
		}
	}

	/**
	 * Draws the ascending layout: index j from 1 to 7 marks check j. It only sets checked images
	 * and never clears one, and index 0 is not drawn.
	 */
	protected void showRuleChecks(MuteModeTable muteTable)
	{
		if (muteTable != null)
		{
			String rules = muteTable.getRule();
			for (int j = 0; j < rules.length(); j++)
			{
				char code = rules.charAt(j);
				if (code == '1' && j == 1)
					((ImageView) super.findViewById(R.id.check1)).setImageResource(R.drawable.ucheck);
				if (code == '1' && j == 2)
					((ImageView) super.findViewById(R.id.check2)).setImageResource(R.drawable.ucheck);
				if (code == '1' && j == 3)
					((ImageView) super.findViewById(R.id.check3)).setImageResource(R.drawable.ucheck);
				if (code == '1' && j == 4)
					((ImageView) super.findViewById(R.id.check4)).setImageResource(R.drawable.ucheck);
				if (code == '1' && j == 5)
					((ImageView) super.findViewById(R.id.check5)).setImageResource(R.drawable.ucheck);
				if (code == '1' && j == 6)
					((ImageView) super.findViewById(R.id.check6)).setImageResource(R.drawable.ucheck);
				if (code == '1' && j == 7)
					((ImageView) super.findViewById(R.id.check7)).setImageResource(R.drawable.ucheck);
			}
		}
	}

	/**
	 * Day toggle for types 0 and 2: Monday to Sunday map to indices 1 to 7, the same mapping
	 * showRuleChecks uses to draw them.
	 */
	protected void toggleDayBitsAsc(View v)
	{
		switch (v.getId())
		{
		// 设置打勾框的值为1或0
			case R.id.monday:
				if (ruleBytes[1] == '0')
				{
					((ImageView) super.findViewById(R.id.check1)).setImageResource(R.drawable.ucheck);
					ruleBytes[1] = '1';
				}
				else
				{
					((ImageView) super.findViewById(R.id.check1)).setImageResource(R.drawable.uncheck);
					ruleBytes[1] = '0';
				}
				break;
			case R.id.tuesday:
				if (ruleBytes[2] == '0')
				{
					((ImageView) super.findViewById(R.id.check2)).setImageResource(R.drawable.ucheck);
					ruleBytes[2] = '1';
				}
				else
				{
					((ImageView) super.findViewById(R.id.check2)).setImageResource(R.drawable.uncheck);
					ruleBytes[2] = '0';
				}
				break;
			case R.id.wensday:
				if (ruleBytes[3] == '0')
				{
					((ImageView) super.findViewById(R.id.check3)).setImageResource(R.drawable.ucheck);
					ruleBytes[3] = '1';
				}
				else
				{
					((ImageView) super.findViewById(R.id.check3)).setImageResource(R.drawable.uncheck);
					ruleBytes[3] = '0';
				}
				break;
			case R.id.thursday:
				if (ruleBytes[4] == '0')
				{
					((ImageView) super.findViewById(R.id.check4)).setImageResource(R.drawable.ucheck);
					ruleBytes[4] = '1';
				}
				else
				{
					((ImageView) super.findViewById(R.id.check4)).setImageResource(R.drawable.uncheck);
					ruleBytes[4] = '0';
				}
				break;
			case R.id.friday:
				if (ruleBytes[5] == '0')
				{
					((ImageView) super.findViewById(R.id.check5)).setImageResource(R.drawable.ucheck);
					ruleBytes[5] = '1';
				}
				else
				{
					((ImageView) super.findViewById(R.id.check5)).setImageResource(R.drawable.uncheck);
					ruleBytes[5] = '0';
				}
				break;
			case R.id.saturday:
				if (ruleBytes[6] == '0')
				{
					((ImageView) super.findViewById(R.id.check6)).setImageResource(R.drawable.ucheck);
					ruleBytes[6] = '1';
				}
				else
				{
					((ImageView) super.findViewById(R.id.check6)).setImageResource(R.drawable.uncheck);
					ruleBytes[6] = '0';
				}
				break;
			case R.id.sunday:
				if (ruleBytes[7] == '0')
				{
					((ImageView) super.findViewById(R.id.check7)).setImageResource(R.drawable.ucheck);
					ruleBytes[7] = '1';
				}
				else
				{
					((ImageView) super.findViewById(R.id.check7)).setImageResource(R.drawable.uncheck);
					ruleBytes[7] = '0';
				}
				break;
			case R.id.weekend:
				// Type 0 rules can be a single character, so the weekend flag is index 1 when
				// there are two or more characters and index 0 otherwise, matching isRuleOn.
				if (ruleBytes.length > 1)
				{
					if (ruleBytes[1] == '0')
					{
						((ImageView) super.findViewById(R.id.check_weekend)).setImageResource(R.drawable.ucheck);
						ruleBytes[1] = '1';
					}
					else
					{
						((ImageView) super.findViewById(R.id.check_weekend)).setImageResource(R.drawable.uncheck);
						ruleBytes[1] = '0';
					}
				}else{
					
					if (ruleBytes[0] == '0')
					{
						((ImageView) super.findViewById(R.id.check_weekend)).setImageResource(R.drawable.ucheck);
						ruleBytes[0] = '1';
					}
					else
					{
						((ImageView) super.findViewById(R.id.check_weekend)).setImageResource(R.drawable.uncheck);
						ruleBytes[0] = '0';
					}
				
				}
				break;
		}
	}

	/**
	 * Draws the type 1 layout: indices 1 to 6 mark check6 down to check1 and index 7 marks check7,
	 * the inverse of toggleDayBitsDesc. Like showRuleChecks, it only sets checked images.
	 */
	protected void showRuleChecksReversed(MuteModeTable muteTable)
	{
		if (muteTable != null)
		{
			String rules = muteTable.getRule();
			for (int j = 0; j < rules.length(); j++)
			{
				char code = rules.charAt(j);
				if (code == '1' && j == 1)
					((ImageView) super.findViewById(R.id.check6)).setImageResource(R.drawable.ucheck);
				if (code == '1' && j == 2)
					((ImageView) super.findViewById(R.id.check5)).setImageResource(R.drawable.ucheck);
				if (code == '1' && j == 3)
					((ImageView) super.findViewById(R.id.check4)).setImageResource(R.drawable.ucheck);
				if (code == '1' && j == 4)
					((ImageView) super.findViewById(R.id.check3)).setImageResource(R.drawable.ucheck);
				if (code == '1' && j == 5)
					((ImageView) super.findViewById(R.id.check2)).setImageResource(R.drawable.ucheck);
				if (code == '1' && j == 6)
					((ImageView) super.findViewById(R.id.check1)).setImageResource(R.drawable.ucheck);
				if (code == '1' && j == 7)
					((ImageView) super.findViewById(R.id.check7)).setImageResource(R.drawable.ucheck);
			}
		}
	}

	/**
	 * Copies the stored begin and end times into the views when present; with a null table or null
	 * times the layout's own text stays.
	 */
	protected void showTimeRange(MuteModeTable muteTable)
	{
		try
		{
			if (muteTable != null && muteTable.getBegintime() != null)
				((TextView) super.findViewById(R.id.begintime)).setText(muteTable.getBegintime());
			if (muteTable != null && muteTable.getEndtime() != null)
				((TextView) super.findViewById(R.id.endtime)).setText(muteTable.getEndtime());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Setup order matters: the layout first, then the card user, the type-specific views, the
	 * stored slot display and the listeners. ruleBytes is filled last, and that value is the one
	 * the toggles and the save path use.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.act_miandarao_set);
		super.initBaseViews();
		// A missing "timer" value leaves timerIndex at 0, the first slot.
		if (getIntent().getExtras() != null)
			timerIndex = getIntent().getExtras().getInt("timer");

		// The "student" extra is read without a check and must hold a PingAnTongUserTable.
		cardUser = (PingAnTongUserTable) getIntent().getExtras().getSerializable("student");
		// Type 0 shows only the weekend row; types 1 and 2 show the weekday rows. Types 0 and 2
		// share the school-mode title.
		if (cardUser.getCardtype() == 0)
		{
			((TextView) super.findViewById(R.id.title)).setText(getString(R.string.school_mode_set_title) + "("
					+ cardUser.getCardname() + ")");
			((LinearLayout) super.findViewById(R.id.dulian_rule)).setVisibility(View.GONE);
			((LinearLayout) super.findViewById(R.id.weekend_ly)).setVisibility(View.VISIBLE);
		}
		else if (cardUser.getCardtype() == 2)
		{
			((TextView) super.findViewById(R.id.title)).setText(getString(R.string.school_mode_set_title) + "("
					+ cardUser.getCardname() + ")");
			((LinearLayout) super.findViewById(R.id.dulian_rule)).setVisibility(View.VISIBLE);
			((LinearLayout) super.findViewById(R.id.weekend_ly)).setVisibility(View.GONE);
		}
		else if (cardUser.getCardtype() == 1)
		{
			((TextView) super.findViewById(R.id.title)).setText(getString(R.string.miandarao_set) + "("
					+ cardUser.getCardname() + ")");
			((LinearLayout) super.findViewById(R.id.dulian_rule)).setVisibility(View.VISIBLE);
			((LinearLayout) super.findViewById(R.id.weekend_ly)).setVisibility(View.GONE);
		}
		loadExistingRule();
		initSaveButton();
		// Assigned after loadExistingRule, which uses findViewById directly, and before
		// bindTimeClicks, which needs these fields.
		beginTimeView = (TextView) super.findViewById(R.id.begintime);
		endTimeView = (TextView) super.findViewById(R.id.endtime);
		bindTimeClicks();
		bindDayClicks();
		muteModeTable = LbsDataManager.getInstance(this).getMuteMode(cardUser, timerIndex);
		
		// The stored rule is used when present; if no slot is stored, the card's default code is
		// used.
		if (muteModeTable != null)
		{
			String ruleCodes = muteModeTable.getRule();
			if (cardUser.getCardtype() == 0)
			{
				// A type 0 rule that DateUtil2.normalize turns into "1" or "0" is widened to two
				// characters ("11" or "10"), so the weekend flag sits at index 1; any other stored
				// string is kept as is.
				if (DateUtil2.normalize(ruleCodes).equals("1"))
				{
					ruleBytes = "11".getBytes();
				}
				else if (DateUtil2.normalize(ruleCodes).equals("0"))
				{
					ruleBytes = "10".getBytes();
				}
				else
				{
					ruleBytes = ruleCodes.getBytes();
				}
			}
			else if (cardUser.getCardtype() == 2)
			{
				// Rules shorter than 8 characters are replaced by the card's default so the
				// toggles can index up to 7.
				if (ruleCodes.length() >= 8)
					ruleBytes = ruleCodes.getBytes();
				else
					ruleBytes = new CardCodes().getCardCode(cardUser).getBytes();
			}
			else
			{
				if (ruleCodes.length() >= 8)
					ruleBytes = ruleCodes.getBytes();
				else
					ruleBytes = new CardCodes().getCardCode(cardUser).getBytes();
			}
		}
		else
			ruleBytes = new CardCodes().getCardCode(cardUser).getBytes();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
}
