/*
 * Represents one comment on a theme as an ORMLite row in theme_comment, keeps its attachments as
 * JSON in attach_json, and renders itself into a TextView with the commenter and reply names
 * colored. setAttach_list and getAttach_list fill the in-memory attachment list that
 * getRequestCotent sends with the text.
 */
package com.ralnodor.hdketang.entity;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralnodor.hdketang.R;
import com.valrivel.common.utils.GsonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@DatabaseTable(tableName = "theme_comment")
public class ThemeComment extends BaseEntity implements Serializable {
	
	/**
	 * These hold the comment_id and relation_id column names, which ORMLite takes from the field
	 * names.
	 */
	public static final String COMMENT_ID="comment_id";
	public static final String RELATION_ID="relation_id";
	
	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public String comment_id;
	@DatabaseField
	public String theme_id;
	@DatabaseField
	public String content;
	@DatabaseField
	public String create_at;
	@DatabaseField
	public String attach_json;
	@DatabaseField
	public String true_name;
	@DatabaseField
	public String relation_id;
	
	@DatabaseField
	public String reply_true_name;
	@DatabaseField
	public String relation_user_id;
	@DatabaseField
	public String user_id;
	@DatabaseField
	public int is_read;
	
	/**附件列表*/
	private List<AttachDescription> attachList = new ArrayList<AttachDescription>();  
	
	//构建评论显示文本:评论人[回复被回复人]:内容
	public void buildComment(Context ctx,TextView txt){
		SpannableString span = new SpannableString("");
		SpannableStringBuilder builder = new SpannableStringBuilder(span);
		int start = builder.length();
		
		// Holds the resolved color value used by both name spans.
		int colorResId = ctx.getResources().getColor(R.color.bjq_comment_user);
		if(!TextUtils.isEmpty(this.true_name)){
			//显示评论人名称
			builder.append(true_name);
			builder.setSpan(new ForegroundColorSpan(colorResId), start, start+this.true_name.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// The reply part appears only when relation_id and reply_true_name are both non-empty; A
		// replying to B with hi yields A回复B:hi, colored at offsets 0–1 and 3–4.
		if(!(TextUtils.isEmpty(this.relation_id)||(TextUtils.isEmpty(this.reply_true_name)))){
			builder.append("回复");
			
			//获得回复对象的人名
			start = builder.length();
			builder.append(this.reply_true_name);
			builder.setSpan(new ForegroundColorSpan(colorResId), start, start+this.reply_true_name.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		builder.append(":"+this.content);
		txt.setText(builder);
	}
 
	@Override
	public boolean equals(Object o) {
		boolean result=false;
		try {
			if(o instanceof ThemeComment){
				ThemeComment tlike=(ThemeComment)o;
				// Equality rests on comment_id alone; a null comment_id on this side throws inside
				// the try and yields false.
				result=this.comment_id.equals(tlike.comment_id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Parses attach_json into a new list on every call and caches it in attachList; empty JSON or
	 * a parse failure returns null and leaves the cache as it was.
	 */
	public List<AttachDescription> getAttach_list() {
		if(!TextUtils.isEmpty(attach_json)){
			try {
				TypeToken<List<AttachDescription>> typeToken = new TypeToken<List<AttachDescription>>() {};
				attachList = new Gson().fromJson(attach_json, typeToken.getType());
				return attachList;
			} catch (Exception e) {
				 
			}
		}
		return null;
	}
	

	/**
	 * attachList holds attachments only after setAttach_list or getAttach_list has run; otherwise
	 * an empty list is sent under url.
	 */
	public String getRequestCotent(){
		Map<String,Object> tmap = new ArrayMap<String, Object>();
		tmap.put("content", content);
		tmap.put("url", attachList);
		return GsonUtil.toJson(tmap);
	}
	
	public void setAttach_list(List<AttachDescription> attach_list) {
		// A null or empty list is ignored, keeping any earlier attach_json and cache.
		if(attach_list != null&&attach_list.size() > 0){
			attach_json = GsonUtil.toJson(attach_list);
			this.attachList = attach_list;
		}
	}
}
