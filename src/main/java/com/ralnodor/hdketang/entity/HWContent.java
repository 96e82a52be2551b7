/*
 * Stores one homework message as a row in the hw_content table and builds richer views of it on
 * demand. Attachment and extension data live as JSON strings and are parsed again on every getter
 * call, while send info is parsed only when no in-memory SelectInfo is set. Receiver and submitter
 * ids are strings split with ListUtils. The no-submit, total and isNewData methods also query
 * FriendDao and the current user through UxinApplication's context, so they hit the database and
 * need the app context.
 */
package com.ralnodor.hdketang.entity;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.constant.Level;
import com.ralnodor.hdketang.sync.MessageTypeHelper;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.ListUtils;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.utils.GsonUtil;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@DatabaseTable(tableName = "hw_content")
public class HWContent extends BaseEntity implements ICircle,Serializable{

    /**
     * Column names for query builders. They match the field names because ORMLite falls back to
     * the field name when no columnName is given.
     */
    public static final String BATCH_ID = "batch_id";
    public static final String CREATE_AT = "create_at";
    public static final String IS_READ = "is_read";
    public static final String MESSAGE_ID = "message_id";
    public static final String MESSAGE_TYPE = "message_type";
    public static final String STATU = "statu";

    /**
     * Replaced on each successful getAttach_list parse. attach_json stays the stored form, and
     * setAttach_list does not update this field.
     */
    private List<AttachDescription> attachList;
    @DatabaseField
    public String attach_json;
    @DatabaseField
    public String batch_id;
    @DatabaseField
    public String class_info;
    public HWContentStatus.HwMsgsEntity contentStatus;
    @DatabaseField(id = true)
    public String message_id;
    @DatabaseField
    public String receivers; //接收人列表

    public MessageTheme messageTheme;

    @DatabaseField
    public int subject;
    @DatabaseField
    public String create_at; //创建时间
    @DatabaseField
    public String text;
    @DatabaseField
    public String receiver_id;
    @DatabaseField(defaultValue = "0")
    public int receiver_type=0;
    @DatabaseField(defaultValue = "0")
    public int is_read=0; //0未读 1已读
    @DatabaseField(defaultValue = "0")
    public int message_type=7;
    @DatabaseField(defaultValue = "2")
    public int statu = Level.LEVEL_1;
    @DatabaseField
    public String group_id;
    @DatabaseField
    public String sender_id;
    @DatabaseField(defaultValue = "1")
    public int is_come=1;
    @DatabaseField(defaultValue = "0")
    public int submit_num =0;
    @DatabaseField(defaultValue = "0")
    public int total_num = 0;
    @DatabaseField
    public String send_info_json;
    @DatabaseField(defaultValue = "0")
    public int is_all_correct = 0;
    /**
     * A boxed Integer, unlike the other flags. When it equals 1, getSubmitId returns an empty
     * string and isSubmit returns true whatever is_submit holds.
     */
    @DatabaseField(defaultValue = "0")
    public Integer is_all_post = 0;
    @DatabaseField
	public String extension_field;
    @DatabaseField(defaultValue = "0")
    public int is_correct = 0;
    @DatabaseField(defaultValue = "0")
    public int is_cuijiao = 0;
    @DatabaseField(defaultValue = "0")
    public int cost_time = 0;
    @DatabaseField(defaultValue = "0")
    public int is_submit = 0;
    private SelectInfo sendInfo;

	@Override
	public void updateStatus() {
		
	}

	/**
	 * Each attachment overwrites the hint, so only the last one decides. Audio followed by a
	 * picture gives the picture text, and an entry that is neither audio nor picture gives the
	 * mixed text. No attachments, or JSON that fails to parse, give an empty string.
	 */
	public String getAttachHint() {
		String hint="";
		List<AttachDescription> list = getAttach_list();
		if(list!=null&&list.size()>0)
		{
			for (AttachDescription attachDescription : list) {
				if(attachDescription.isAudio())
				{
					hint="语音作业";
				}else if(attachDescription.isPic())
				{
					hint="图片作业";
				}else{
					hint="语音或图片作业";
				}
			}
		}
		return   hint  ;

	}
	public String getAttach_json() {
		return attach_json;
	}

	/**
	 * Returns null when attach_json is empty or when parsing fails, since the catch swallows the
	 * error. Otherwise it returns a freshly parsed list, so edits to that list are kept only if
	 * passed back through setAttach_list.
	 */
	public List<AttachDescription> getAttach_list() {
		if(!TextUtils.isEmpty(attach_json))
		try {
			TypeToken<List<AttachDescription>> typeToken = new TypeToken<List<AttachDescription>>() {
			};
			attachList = new Gson().fromJson(attach_json, typeToken.getType());
			return attachList;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * sendInfo must be set first, because sendInfo.class_info is read without a null check. "url"
	 * is parsed from attach_json by getAttach_list on each call. Extension entries go
	 * in last, so a key such as "subject" from extension_field replaces the built value.
	 */
	public String getContent() {
		Map map=new ArrayMap();
		// The title is looked up from message_type through MessageTypeHelper, not taken from the
		// subject column.
		map.put("subject", MessageTypeHelper.getMessageTitle(message_type));
		map.put("content", text);
		map.put("url", getAttach_list());
		map.put("class_info", GsonUtil.toJson(sendInfo.class_info));

		if (extension_field!=null){
			Map<String,String> gsonMap=getExtensionList();
			if(gsonMap!=null&&gsonMap.size()>0){
				map.putAll(gsonMap);
			}
		}

		return GsonUtil.toJson(map);
	}

	public int getCost_time() {
		return cost_time;
	}

	public String getCreate_at() {
		return create_at;
	}
	/**
	 * Returns null when extension_field is null or when GsonUtil throws DataParseError, which is
	 * printed.
	 */
	public Map<String,String> getExtensionList() {
		try {
			if(extension_field!=null) {
				Type mapType = new TypeToken<Map<String, String>>(){}.getType();
				return (Map<String, String>) GsonUtil.fromJson(extension_field, mapType);
			}

		} catch (DataParseError e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getGroup_id() {
		return group_id;
	}

	public int getIs_all_correct() {
		return is_all_correct;
	}

	public int getIs_come() {
		return is_come;
	}

	public int getIs_correct() {
		return is_correct;
	}

	public int getIs_read() {
		return is_read;
	}

	public String getMessage_id() {
		return message_id;
	}

	public int getMessage_type() {
		return message_type;
	}
	/**
	 * Runs both receivers and contentStatus.parent_ids through getParentIdsOfChildren before
	 * splitting, so the difference is taken on the converted ids. For example, converted receivers
	 * p1,p2,p3 minus a converted p2 leaves {p1, p3}. Returns an empty set when either source is
	 * null.
	 */
	public HashSet<String>getNoSubmitList(){
		HashSet<String> list=new HashSet<>();
		if(receivers!=null&&contentStatus!=null)
		{
			List<String> receiversList= ListUtils.splitToList(new FriendDao().getParentIdsOfChildren(UxinApplication.getContext(),receivers));
			List<String> submitList= ListUtils.splitToList(new FriendDao().getParentIdsOfChildren(UxinApplication.getContext(),contentStatus.parent_ids));
			receiversList.removeAll(submitList);
			list.addAll(receiversList);
		}

		return list;
	}

	/**
	 * Unlike getNoSubmitList, this subtracts submitter_ids from the raw receivers. It then swaps
	 * each remaining id for the whole string that getChildIdsOfParents returns, added as one
	 * element, or keeps the id when that string is empty. For example, receivers a,b with
	 * submitter b, and "x" returned for a, yield {"x"}.
	 */
	public HashSet<String>getNoSubmitParentList(){
		HashSet<String> list=new HashSet<>();
		if(receivers!=null&&contentStatus!=null)
		{
			List<String> receiversList= ListUtils.splitToList(receivers);
			List<String> submitList= ListUtils.splitToList(contentStatus.submitter_ids);
			receiversList.removeAll(submitList);
			list.addAll(receiversList);
		}
		HashSet<String> subChildList=new HashSet<>();
		if(list!=null&&list.size()>0)
		{
			for (String id : list) {

				String	childIds=	new FriendDao().getChildIdsOfParents(UxinApplication.getContext(),id);
				if(!TextUtils.isEmpty(childIds))
				{
					id	=childIds;
				}
				subChildList.add(id);
			}

		}
		return subChildList;
	}
	public String getReceiver_id() {
		return receiver_id;
	}

	public int getReceiver_type() {
		return receiver_type;
	}

	/**
	 * Uses the in-memory sendInfo first. Otherwise it parses send_info_json anew on each call
	 * without storing the result, and returns null when the JSON is empty or fails to parse.
	 */
	public SelectInfo getSelect_info() {
		if(sendInfo!=null)
		{
			return sendInfo;
		}
		try {
			if(!TextUtils.isEmpty(send_info_json))
			return GsonUtil.fromJson(send_info_json, SelectInfo.class);
		} catch (DataParseError e) {
			e.printStackTrace();
		}
		return null;
	}

	public SelectInfo getSendInfo() {
		return sendInfo;
	}

	public String getSend_info_json() {
		return send_info_json;
	}

	public String getSender_id() {
		return sender_id;
	}

	public int getStatu() {
		return statu;
	}

	public int getSubject() {
		return subject;
	}

	@Override
	public String getSubmitId() {
		if(is_all_post==1)
		{
			return "";
		}
		return message_id ;
	}

	public int getSubmit_num() {
		return submit_num;
	}

	public String getText() {
		return text;
	}

	/**
	 * Recounts from receivers through getParentIdsOfChildren and overwrites total_num whenever
	 * receivers is non-empty. Otherwise it returns the stored value.
	 */
	public Integer getTotal_num() {
		if(!TextUtils.isEmpty(receivers))
		total_num= DateUtil2.toInt((Object) ListUtils.splitToList(new FriendDao().getParentIdsOfChildren(UxinApplication.getContext(), this.receivers)).size());
		return total_num;
	}

	/**
	 * Reads the field without recounting, so it reflects the last getTotal_num call or
	 * setTotal_num.
	 */
	public int getTotal_numInClass() {
		return total_num ;
	}

	public boolean isMarked() {
		return is_correct==1;
	}

	/**
	 * 判断是家长 看到的还是 学生看到的
	 * @return
	 */
	public boolean isNewData()
	{
		// For a teacher, returns true when the first receiver, looked up through FriendDao, is a
		// student. For a parent, returns true when the user id does not occur in receivers, and
		// for a student when it does; both checks are substring searches on the raw string. Empty
		// receivers or any other role give false.
		boolean isNew=false;
		if(!TextUtils.isEmpty(receivers))
		{
			User user=UserDbUtil.getCurrentUser(UxinApplication.getContext());
			if(user.isTeacher())
			{
				List<String> list=ListUtils.splitToList(receivers);
				if(!list.isEmpty())
				{
					Friend friend =new FriendDao().getFriendById(UxinApplication.getContext(), list.get(0));
					isNew=friend.isStudent();
				}

			}else if(user.isParent())
			{
			    isNew= !receivers.contains(user.getUserId());
			}else if(user.isStudent())
			{
				isNew= receivers.contains(user.getUserId());

			}
		}
		return isNew ;
	}

	public boolean isSubmit() {
		return is_submit==1||is_all_post==1 ;
	}

	public void setAttach_json(String attach_json) {
		this.attach_json = attach_json;
	}
	/**
	 * A null list leaves attach_json unchanged.
	 */
	public void setAttach_list(List<AttachDescription> list) {
		 if(list!=null){
			 attach_json=	GsonUtil.toJson(list);
		 }
	}
	public void setCost_time(int cost_time) {
		this.cost_time = cost_time;
	}

	public void setCreate_at(String create_at) {
		this.create_at = create_at;
	}

	public void setExtensionList(Map<String,String> stringStringMap) {
			extension_field=  GsonUtil.toJson(stringStringMap);
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}

	public void setIs_all_correct(int is_all_correct) {
		this.is_all_correct = is_all_correct;
	}

	public void setIs_come(int is_come) {
		this.is_come = is_come;
	}

	public void setIs_correct(int is_correct) {
		this.is_correct = is_correct;
	}



	public void setIs_read(int is_read) {
		this.is_read = is_read;
	}

	public void setMessage_id(String message_id) {
		this.message_id = message_id;
	}

	public void setMessage_type(int messageType) {
		this.message_type = messageType;
	}

	public void setReceiver_id(String receiver_id) {
		this.receiver_id = receiver_id;
	}

	public void setReceiver_type(int receiver_type) {
		this.receiver_type = receiver_type;
	}

	/**
	 * Sets the in-memory info and its JSON column together, so the value survives a save.
	 * setSendInfo changes only the in-memory copy, and setSend_info_json changes only the column.
	 */
	public void setSelectInfo(SelectInfo narrowUser) {
		sendInfo =narrowUser;
		send_info_json=GsonUtil.toJson(narrowUser);
	}

	public void setSendInfo(SelectInfo item) {
		this.sendInfo = item;
	}

	public void setSend_info_json(String send_info_json) {
		this.send_info_json = send_info_json;
	}

	public void setSender_id(String sender_id) {
		this.sender_id = sender_id;
	}

	public void setStatu(int statu) {
		this.statu = statu;
	}

	public void setSubject(int subject) {
		this.subject = subject;
	}

	public void setSubmit_num(int submit_num) {
		this.submit_num = submit_num;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTotal_num(int total_num) {
		this.total_num = total_num;
	}

}
