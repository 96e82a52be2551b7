/*
 * Stores a chat or notice message as an ORMLite row in the "message" table and decodes its JSON
 * content string on demand. The content payload depends on the type. parseDetailList turns it into
 * Detail records, getAttach_list and setAttach_list read and rewrite its "url" attachment array,
 * and getContentDetail parses it into a cached ContentDetail. parseNotifyContent and parseContent
 * choose a display string by message_type. The parse helpers catch their own failures and fall
 * back to null, "" or the raw content instead of throwing. Instances clone shallowly and sort in
 * descending created_at order.
 */
package com.ralnodor.hdketang.entity;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralnodor.hdketang.util.ListUtils;
import com.ralnodor.hdketang.util.Logger;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.utils.GsonUtil;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@DatabaseTable(tableName = "message")
public class Message implements ApplicationEntity, Serializable, Cloneable,Comparable {

    /**
     * Column-name constants; ORMLite names each column after its field unless told otherwise, and
     * each of these strings except TABLE_NAME equals the name of an annotated field below.
     */
    public static final String GROUP_ID = "group_id";
    public static final String IS_ALL_READ = "is_all_read";
    public static final String IS_SIGN = "is_sign";
    public static final String RECEIVER_TYPE = "receiver_type";
    public static final String IS_COME = "is_come";
    public static final String CREATED_AT = "created_at";
    public static final String SEND_STATE = "send_state";
    public static final String RECEIVER_ID = "receiver_id";
    public static final String IS_READ = "is_read";
    public static final String IS_READ_STATIC = "is_read_static";
    public static final String ID = "id";
    public static final String TABLE_NAME = "MESSAGE";
    public static final String MESSAGE_TYPE = "message_type";
    public static final String SENDER_ID = "sender_id";
    public static final String MESSAGE_ID = "message_id";
    public String fix_type;
    public boolean isFixed;

    /**
     * Required column; parseNotifyContent and parseContent unbox this Integer, so both need it
     * set.
     */
    @DatabaseField(canBeNull = false)
    public Integer message_type;

    @DatabaseField
    public String message_source;

    @DatabaseField
    public String content;

    @DatabaseField
    public String audio_path;

    @DatabaseField
    public String audio_length;

    /**
     * defaultValue becomes the column's schema default; the Java field itself still starts as null
     * in a new instance.
     */
    @DatabaseField(defaultValue = "0")
    public Integer sender_type;

    @DatabaseField(defaultValue = "0")
    public Integer receiver_type;

    @DatabaseField
    public String receiver_id;

    @DatabaseField
    public String sender_id;

    @DatabaseField
    public String source_image_url;

    @DatabaseField
    public String thumb_image_url;

    public String receivers;

    @DatabaseField(defaultValue = "0")
    public Integer is_read;

    @DatabaseField(defaultValue = "0")
    public Integer is_read_static;

    @DatabaseField(defaultValue = "0")
    public Integer is_all_read;

    @DatabaseField
    public String group_id;

    @DatabaseField
    public String created_at;

    /**
     * Not-null column; unlike id, this identifier comes from the caller, not from the database.
     */
    @DatabaseField(canBeNull = false)
    public String message_id;
    /**
     * Local primary key assigned by the database on insert; it is null on a fresh object, and
     * getId unboxes it.
     */
    @DatabaseField(generatedId = true)
    public Integer id;

    @DatabaseField(defaultValue = "0")
    public Integer send_state;

    @DatabaseField(defaultValue = "0")
    public Integer is_come;

    @DatabaseField(defaultValue = "0")
    public Integer is_sign;

    /**
     * Raw JSON text; getSelect_info parses it anew on every call, and setSelect_info stores the
     * string unchanged.
     */
    @DatabaseField
    public String select_info;


    /**
     * Not annotated, so not persisted.
     */
    public int subject;



    /**
     * Picks a display string from the first Detail: its title if non-empty, else its content. When
     * content yields no details, the raw content is returned. So preContent survives only if the
     * first detail has neither title nor content, or if reading it throws. Example: content
     * {"title":"A","content":"B"} gives "A".
     */
    private String processCommonTypeContent(String preContent){
        String showContent = preContent;
        try {
            List<Message.Detail> details = parseDetailList();

            if (details!=null&&details.size()>0){
                Message.Detail detail = details.get(0);
                if(!TextUtils.isEmpty(detail.getTitle())){
                    showContent = detail.getTitle();
                }else if(!TextUtils.isEmpty(detail.getContent())){
                    showContent =detail.getContent();
                }
            }else{
                showContent = content;
            }
        }catch (Exception e){

        }
        return showContent;
    }

    /**
     * Reads content as a JSON object and shows its "content" value. If the text so far is empty
     * and a "url" array exists, the type code of its first element picks a fixed label, and an
     * unknown code leaves the text empty. A content array, or any parse error, returns preContent
     * unchanged.
     */
    private String processNewTypeContent(String preContent){
        String showContent = preContent;
        try{
            if(!TextUtils.isEmpty(content) ) {
                JsonParser parser = new JsonParser();
                // The cast throws for a JSON array or primitive; the catch turns that into a
                // return of preContent.
                JsonObject obj = (JsonObject) (parser.parse(content));
                if(obj.has("content")) {
                    showContent = obj.get("content").getAsString();
                }

                // Checked only when the text so far is empty, so a non-empty "content" value
                // always wins over attachments.
                if ((TextUtils.isEmpty(showContent))&&obj.has("url")){
                    List<AttachDescription> attachList = new ArrayList<>();
                    JsonArray array = obj.get("url").getAsJsonArray();

                    TypeToken<List<AttachDescription>> typeToken = new TypeToken<List<AttachDescription>>(){};
                    Gson gson = new Gson();
                    attachList = gson.fromJson(array, typeToken.getType());
                    if(ListUtils.isNotEmpty(attachList)){
                        AttachDescription ad = attachList.get(0);
                        if("1001".equals(ad.type)){
                            showContent = "图片";
                        }else if("1002".equals(ad.type)){
                            showContent = "音频";
                        }else if("1003".equals(ad.type)){
                            showContent = "附件";
                        }
                    }

                }
            }
        }catch (Exception e){

        }

        return showContent;

    }

    /**
     * Builds the one-line notification text from message_type. Types 1, 5, 11 and 12 start from
     * "", while 13 starts from the raw content; that start shows only when the first detail has
     * neither title nor content. Types 2, 3 and 4 get fixed labels and 17 returns content
     * verbatim. Any type not listed returns "".
     */
    public String parseNotifyContent() {
        String result = "";
        switch (message_type) {
            case 1:
            case 5:
            case 11:
            case 12:
                result =processCommonTypeContent(result);
                break;
            case 2:
                result = "图片";
                break;
            case 3:
                result = "音频";
                break;
            case 4:
                result = "日常表现";
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 16:
            case 18:
                result = processNewTypeContent(result);
                break;
            case 13:
                result = processCommonTypeContent(content);
                break;
            case 17:
                result = content;
                break;
        }
        return result;
    }

    /**
     * Returns the text for the message body. For type 1 or any type of 5 and above, it parses the
     * details and stores the first in the detail field. It returns that detail's content_url when
     * it has a title, else its content when it has a subject, else the raw content. Types 2 and 3
     * give "". Other types, empty content or a parse failure return content as is.
     */
    public String parseContent() {
        String realContent = this.content;
        if (!TextUtils.isEmpty(this.content)) {
            // Example: type 4 fails this test and both branches below, so it returns the raw
            // content; type 7 passes 5 <= 7 and is parsed.
            if (1 == message_type.intValue() || 5 <= message_type.intValue()) {
                try {
                    List<Detail> details = parseDetailList();
                    if (details == null || details.size() == 0) {
                        realContent = this.content;
                    } else {
                        // Assigns the instance field, not a local, so getDetail reflects the last
                        // parseContent call that found details.
                        detail = details.get(0);
                        if (!StringUtil.nullToEmpty(detail.getTitle()).equals("")) {
                            realContent = detail.getContent_url();
                        } else if (!StringUtil.nullToEmpty(detail.getSubject()).equals("")) {
                            realContent = detail.getContent();
                        }
                    }
                } catch (Exception e) {
                }
            } else if (2 == message_type.intValue()) {
                realContent = "";
            } else if (3 == message_type.intValue()) {
                realContent = "";
            }
        }
        return realContent;
    }

    /**
     * Maps the "url" array of the content object to attachments. Returns null when content is
     * empty, is not a JSON object, lacks "url", or has a "url" that is not an array.
     */
    public List<AttachDescription> getAttach_list(){
        List<AttachDescription> attachList = null;
        if(!TextUtils.isEmpty(this.content) ) {
            try {
                attachList = new ArrayList<>();
                JsonParser parser = new JsonParser();
                JsonObject obj = (JsonObject) (parser.parse(content));
                JsonArray array = obj.get("url").getAsJsonArray();

                TypeToken<List<AttachDescription>> typeToken = new TypeToken<List<AttachDescription>>(){};
                Gson gson = new Gson();
                attachList = gson.fromJson(array, typeToken.getType());
                return attachList;
            }catch (Exception e){

            }
        }
        return null;
    }

    /**
     * Replaces the "url" key of the content object with the given list and writes the
     * re-serialised JSON back to content, keeping the other keys. Does nothing for empty content,
     * and leaves content untouched if it cannot be read as an object.
     */
    public void setAttach_list(List<AttachDescription> list){
        if(!TextUtils.isEmpty(this.content) ) {
            try{
                Gson gson = new Gson();
                ArrayMap<String,Object> arrayMap = new ArrayMap<>();
                // arrayMap.getClass() is the raw ArrayMap type, so Gson fills it with generic JSON
                // values rather than typed objects.
                arrayMap=gson.fromJson(new JsonParser().parse(content),arrayMap.getClass());
                arrayMap.put("url",list);
                String json = GsonUtil.toJson(arrayMap);
                this.content =json;
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the "remindid" string of the content object. Returns "" when content is empty,
     * unparsable, not an object or lacks the key.
     */
    public String getRemindid() {
        String remindid = "";
        if(!TextUtils.isEmpty(this.content) ) {
            try{
                JsonParser parser = new JsonParser();
                JsonObject obj = (JsonObject) (parser.parse(content));
                remindid = obj.get("remindid").getAsString();
                return remindid;
            }catch (Exception e){

            }
        }
        return remindid;
    }

    /**
     * Same pattern for the integer "sub_type", defaulting to 0.
     */
    public int getSubType(){
        int subType = 0;
        if(!TextUtils.isEmpty(this.content) ) {
            try{
                JsonParser parser = new JsonParser();
                JsonObject obj = (JsonObject) (parser.parse(content));
                subType = obj.get("sub_type").getAsInt();
                return subType;
            }catch (Exception e){

            }
        }
        return subType;
    }

    /**
     * Parses content into a ContentDetail and caches it in contentDetail. Only a non-null result
     * is cached, so failures re-parse on each call. setContent does not clear the cache; only
     * setContentDetail replaces it.
     */
    public ContentDetail getContentDetail() {
        if (this.contentDetail != null) {
            return this.contentDetail;
        }
        try {
            if (TextUtils.isEmpty(this.content)) {
                return null;
            } else {
                String realContent = this.content.trim();
                // A "json_text" substring anywhere means content is treated as a wrapper object
                // whose json_text member holds the payload; text that only mentions it without
                // being such an object throws into the catch.
                if (realContent.contains("json_text")) {
                    realContent = new JSONObject(realContent).getString("json_text");
                }

                if (TextUtils.isEmpty(realContent)) {
                    return null;
                } else if (!realContent.contains("content")) {
                    return null;
                } else {
                    // A payload that is itself a quoted string is unwrapped: the first and last
                    // characters are dropped, every backslash is removed and the rest is
                    // URL-decoded as UTF-8, so "+" becomes a space. Example:
                    // "{\"content\":\"a%20b\"}", quotes included, becomes {"content":"a b"}.
                    if (realContent.startsWith("\"")) {
                        realContent = realContent.substring(1, realContent.length() - 1).replace("\\", "");
                        realContent = URLDecoder.decode(realContent, "utf-8");
                    }

                    TypeToken<ContentDetail> typeToken = new TypeToken<ContentDetail>() {
                    };
                    Gson gson = new Gson();
                    this.contentDetail = gson.fromJson(realContent, typeToken.getType());
                    return this.contentDetail;
                }
            }
        } catch (Exception e) {
            // Any failure logs, clears the cache and returns null.
            Logger.logError("getContentDetail error: " + e.getMessage());
            this.contentDetail = null;
            return null;
        }
    }

    public void setContentDetail(ContentDetail contentDetail) {
        this.contentDetail = contentDetail;
    }

    /**
     * Group chat exactly when group_id is non-empty.
     */
    public boolean isGroupChat() {
        return !TextUtils.isEmpty(this.group_id);
    }

    /**
     * Shallow copy via Object.clone. Because the class implements Cloneable, super.clone does not
     * throw here. The copy shares the cached contentDetail and detail objects with the original.
     */
    @Override
    public Object clone() {
        Message clone = null;
        try {
            clone = (Message) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }

    /**
     * 获取id
     */
    public int getId() {
        return id;
    }

    /**
     * 设置id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Cache for getContentDetail; not annotated, so not persisted.
     */
    private ContentDetail contentDetail;

    public String getMessage_id() {
        return this.message_id;
    }

    public void setMessage_id(String message_id) {
        this.message_id = message_id;
    }

    public Integer getMessage_type() {
        return this.message_type;
    }

    public void setMessage_type(Integer message_type) {
        this.message_type = message_type;
    }

    public String getMessage_source() {
        return this.message_source;
    }

    public void setMessage_source(String message_source) {
        this.message_source = message_source;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAudio_path() {
        return this.audio_path;
    }

    public void setAudio_path(String audio_path) {
        this.audio_path = audio_path;
    }

    public String getAudio_length() {
        return this.audio_length;
    }

    public void setAudio_length(String audio_length) {
        this.audio_length = audio_length;
    }

    public Integer getSender_type() {
        return this.sender_type;
    }

    public void setSender_type(Integer sender_type) {
        this.sender_type = sender_type;
    }

    public Integer getReceiver_type() {
        return this.receiver_type;
    }

    public void setReceiver_type(Integer receiver_type) {
        this.receiver_type = receiver_type;
    }

    public String getReceiver_id() {
        return this.receiver_id;
    }

    public void setReceiver_id(String receiver_id) {
        this.receiver_id = receiver_id;
    }

    public String getSender_id() {
        return this.sender_id;
    }

    public void setSender_id(String sender_id) {
        this.sender_id = sender_id;
    }

    public String getSource_image_url() {
        return this.source_image_url;
    }

    public void setSource_image_url(String source_image_url) {
        this.source_image_url = source_image_url;
    }

    public String getThumb_image_url() {
        return this.thumb_image_url;
    }

    public void setThumb_image_url(String thumb_image_url) {
        this.thumb_image_url = thumb_image_url;
    }

    public Integer getIs_read() {
        return this.is_read;
    }

    public void setIs_read(Integer is_read) {
        this.is_read = is_read;
    }

    public Integer getIs_read_static() {
        return is_read_static;
    }


    public void setIs_read_static(Integer is_read_static) {
        this.is_read_static = is_read_static;
    }

    public Integer getIs_all_read() {
        return this.is_all_read;
    }


    public void setIs_all_read(Integer is_all_read) {
        this.is_all_read = is_all_read;
    }

    public String getGroup_id() {
        return group_id;
    }



    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getCreated_at() {
        return this.created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    /**
     * Returns content as a list of Detail: a JSON object becomes a one-element list and a JSON
     * array maps element by element. Empty content, a JSON primitive or a parse failure give null.
     * The text is parsed twice, once to test its shape and again by GsonUtil to map it. Example:
     * {"title":"T"} yields one Detail whose title is "T".
     */
    public List<Detail> parseDetailList() {
        if (TextUtils.isEmpty(content))
            return null;

        try {
            JsonParser parser = new JsonParser();
            JsonElement parsed = parser.parse(content);
            if (parsed.isJsonObject()) {
                Type type = new TypeToken<Detail>() {
                }.getType();
                Detail item = GsonUtil.fromJson(content, type);
                List<Detail> tmp = new ArrayList<>();
                tmp.add(item);
                return tmp;
            } else if (parsed.isJsonArray()) {
                Type typeList = new TypeToken<java.util.List<Detail>>() {
                }.getType();
                java.util.List<Detail> itemList = GsonUtil.fromJson(content, typeList);
                return itemList;
            }
        } catch (Exception ex) {

        }
        return null;

    }


    /**
     * Gson-mapped record for one entry of the content payload; with no naming annotations, the
     * field names are the JSON keys, and Gson fills private fields such as item_id as well as
     * public ones. clone is a shallow copy.
     */
    public static class Detail implements Serializable, Cloneable {
        public String content_url;
        public int sourceType;

        @Override
        public Object clone() {
            Object obj = null;
            try {
                obj = super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return obj;
        }

        public String getContent_url() {
            return content_url;
        }

        public void setContent_url(String content_url) {
            this.content_url = content_url;
        }

        private String item_id;
        private String subject;

        public String getBatch_id() {
            return batch_id;
        }

        public void setBatch_id(String batch_id) {
            this.batch_id = batch_id;
        }

        private String item_type;
        public String title;

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        private String batch_id;


        public String subjectCode;

        public String subjectText;

        public String versionCode;

        public String versionText;

        public String image_url;

        public String content;

        public String studentId;

        public String message;

        public String format;

        public String rcode;

        public String getStudentId() {
            return studentId;
        }

        public void setStudentId(String studentId) {
            this.studentId = studentId;
        }


        public String getRcode() {
            return rcode;
        }

        public void setRcode(String rcode) {
            this.rcode = rcode;
        }

        public void setFormat(String format) {
            this.format = format;
        }

        public String getFormat() {
            return format;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setVersionText(String versionText) {
            this.versionText = versionText;
        }

        public void setVersionCode(String versionCode) {
            this.versionCode = versionCode;
        }

        public String getContent() {
            return content;
        }

        public String getSubjectCode() {
            return subjectCode;
        }

        public void setSubjectCode(String subjectCode) {
            this.subjectCode = subjectCode;
        }

        public String getSubjectText() {
            return subjectText;
        }

        public void setSubjectText(String subjectText) {
            this.subjectText = subjectText;
        }

        public String getVersionCode() {
            return versionCode;
        }

        public String getVersionText() {
            return versionText;
        }

        public String getImage_url() {
            return image_url;
        }

        public void setImage_url(String image_url) {
            this.image_url = image_url;
        }

        public int getSourceType() {
            return sourceType;
        }

        public void setSourceType(int sourceType) {
            this.sourceType = sourceType;
        }

        public String getItem_id() {
            return this.item_id;
        }

        public void setItem_id(String item_id) {
            this.item_id = item_id;
        }

        public String getItem_type() {
            return this.item_type;
        }

        public void setItem_type(String item_type) {
            this.item_type = item_type;
        }

        public String getTitle() {
            return this.title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }


    /**
     * Holds the first detail from the last parseContent call that found any, or whatever setDetail
     * stored; not persisted.
     */
    public Detail detail;

    public Detail getDetail() {
        return detail;
    }

    public void setDetail(Detail detail) {
        this.detail = detail;
    }

    public String getFix_type() {
        return fix_type;
    }

    public void setFix_type(String fix_type) {
        this.fix_type = fix_type;
    }

    public boolean isFixed() {
        return isFixed;
    }

    public void setIsFixed(boolean isFixed) {
        this.isFixed = isFixed;
    }

    public Integer getIs_sign() {
        return is_sign;
    }

    public void setIs_sign(Integer is_sign) {
        this.is_sign = is_sign;
    }

    public Integer getIs_come() {
        return is_come;
    }

    public void setIs_come(Integer is_come) {
        this.is_come = is_come;
    }

    public Integer getSend_state() {
        return send_state;
    }

    public void setSend_state(Integer send_state) {
        this.send_state = send_state;
    }

    /**
     * Parses select_info on every call without caching; a DataParseError is printed and yields
     * null.
     */
    public SelectInfo getSelect_info() {
        SelectInfo selectInfo = null;
        try {
            selectInfo = GsonUtil.fromJson(select_info, SelectInfo.class);
        } catch (DataParseError dataParseError) {
            dataParseError.printStackTrace();
        }
        return selectInfo;
    }

    public void setSelect_info(String select_info) {
        this.select_info = select_info;
    }


    /**
     * Orders by created_at in reverse string order, since the other message's value is compared
     * against this one's. Example: this "b", other "a" gives "a".compareTo("b") < 0, so this sorts
     * first. A non-Message argument compares as equal.
     */
    @Override
    public int compareTo(Object another) {
        if(another instanceof Message){
            Message lhs=(Message)another;

            return lhs.created_at.compareTo(created_at);
        }
        return 0;
    }
}
