/*
 * ORMLite-mapped message row stored in lbs_message_table, with string constants naming its columns
 * for query code. The database generates id on insert, the flag columns default to 0, and
 * message_type and message_id must be non-null for a row to be written. Fields are public and also
 * wrapped in getters and setters that add no logic.
 */
package com.ralnodor.hdketang.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * This table name is a literal that has to stay equal to TABLE_NAME, or queries built from the
 * constant will target a different table.
 */
@DatabaseTable(tableName = "lbs_message_table")
public class LBS_Message implements Serializable {// 用于与数据库交互的模型对象

    public static final String TABLE_NAME = "lbs_message_table";// 表名
    /**
     * ORMLite names each column after its field unless columnName is given, so these strings work
     * only while they equal the field names; renaming a field means renaming its constant.
     */
    public static final String ID = "id";// 自增长ID
    public static final String IS_SENDUER="is_senduer";
    public static final String IS_COME="is_come";
    public static final String IS_READ="is_read";
    public static final String MESSAGE_TYPE="message_type";
    public static final String CARD_ID="card_id";
    public static final String CARD_TYPE="card_type";
    public static final String MESSAGE_ID="message_id";
    public static final String CREATED_AT="created_at";
    public static final String SEND_STATE="send_state";


    /**
     * Declared explicitly so Java serialization does not compute one from the class shape, which
     * would change whenever members change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 自增长ID
     */
    @DatabaseField(generatedId = true)
    public Integer id;
    /**
     * 是否是发送者
     */
    @DatabaseField(defaultValue = "0")
    public Integer is_senduer;
    /**
     * 消息是否到达目标手机
     */
    @DatabaseField(defaultValue = "0")
    public Integer is_come;
    /**
     * 消息是否已读
     */
    @DatabaseField(defaultValue = "0")
    public Integer is_read;
    /**
     * 消息类型
     */
    @DatabaseField(canBeNull = false)
    public Integer message_type;

    /**
     * content and the three audio columns carry no constraint, so any of them may be null in a
     * stored row.
     */
    @DatabaseField
    public String content;

    @DatabaseField
    public String audio_path;

    @DatabaseField
    public String audio_response_path;

    /**
     * The length is kept as text, so comparing two values compares strings rather than numbers.
     */
    @DatabaseField
    public String audio_length;
    /**
     * 卡对象id
     */
    @DatabaseField()
    public String card_id;

    /**
     * 卡对象类型
     */
    @DatabaseField()
    public String card_type;

    /**
     * 对应服务器端唯一消息ID
     */
    @DatabaseField(canBeNull = false)
    public String message_id;
    /**
     * 创建时间
     */
    @DatabaseField
    public String created_at;
    /**
     * The 0 default belongs to the column; on a new Java object this field, like the other flags,
     * stays null until set.
     */
    @DatabaseField(defaultValue = "0")
    public Integer send_state;
    /**
     * Null before insertion; ORMLite writes the generated key back into id once the row is
     * created.
     */
    public Integer getId() {
        return id;
    }

    public void setId(Integer auto_id) {
        this.id = auto_id;
    }

    public Integer getIs_senduer() {
        return is_senduer;
    }

    public void setIs_senduer(Integer is_senduer) {
        this.is_senduer = is_senduer;
    }

    public Integer getIs_come() {
        return is_come;
    }

    public void setIs_come(Integer is_come) {
        this.is_come = is_come;
    }

    public Integer getIs_read() {
        return is_read;
    }

    public void setIs_read(Integer is_read) {
        this.is_read = is_read;
    }

    /**
     * Returns an Integer, and unboxing it into an int throws NullPointerException when it is null.
     */
    public Integer getMessage_type() {
        return message_type;
    }

    public void setMessage_type(Integer message_type) {
        this.message_type = message_type;
    }

    public String getCard_id() {
        return card_id;
    }

    public void setCard_id(String card_id) {
        this.card_id = card_id;
    }

    public String getCard_type() {
        return card_type;
    }

    public void setCard_type(String card_type) {
        this.card_type = card_type;
    }

    public String getMessage_id() {
        return message_id;
    }

    public void setMessage_id(String message_id) {
        this.message_id = message_id;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public Integer getSend_state() {
        return send_state;
    }

    public void setSend_state(Integer send_state) {
        this.send_state = send_state;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAudio_path() {
        return audio_path;
    }

    public void setAudio_path(String audio_path) {
        this.audio_path = audio_path;
    }

    public String getAudio_response_path() {
        return audio_response_path;
    }

    public void setAudio_response_path(String audio_response_path) {
        this.audio_response_path = audio_response_path;
    }

    public String getAudio_length() {
        return audio_length;
    }

    public void setAudio_length(String audio_length) {
        this.audio_length = audio_length;
    }
}
