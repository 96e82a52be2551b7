package com.ralnodor.hdketang.entity;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A group is itself an ArrayList of its members, with group metadata carried alongside. Equality
 * and hash code come from ArrayList and look only at the elements, never at the metadata. Group
 * also implements ApplicationEntity, so a Group can be an element of another Group.
 */
public class Group<T extends ApplicationEntity> extends ArrayList<T> implements ApplicationEntity {
	private static final long    serialVersionUID = 1L;
	private String               CLASSID;
	private String               CREATEID;
	private String               CREATETIME;
	private String               GRADEID;
	private String               GROUPID;
	private String               GROUPNAME;
	private String               GROUPTYPE;
	private String               HEADIMAGEURL;
	private String               MEMBERCOUNT;
	private String               SCHOOLID;
	
	/**
	 * Both booleans start false until a setter or deserializer sets them.
	 */
	private boolean               isVirtualGroup;
	public String                yjt_group_id;
	private String               save;
	private String               mType;
	
	private String               f_sync;
	private String               g_sync;
	/**
	 * Paging and sync values are kept as the raw strings received. Nothing here parses or checks
	 * them.
	 */
	private String               current_page;
	private String               total_pages;
	private String               public_message_sync_at;
	private boolean               createTeacherGroupForClass;
	
	/**
	 * @return the createTeacherGroupForClass
	 */
	public boolean isCreateTeacherGroupForClass() {
		return createTeacherGroupForClass;
	}

	public Group() {
		super();
	}

	/**
	 * Copies the collection's element references in iteration order. Every metadata field starts
	 * null or false.
	 */
	public Group(Collection<T> collection) {
		super(collection);
	}


	public String getCLASSID() {
		return CLASSID;
	}


	public String getCREATEID() {
		return CREATEID;
	}


	public String getCREATETIME() {
		return CREATETIME;
	}


	public String getCurrent_page() {
		return current_page;
	}

	public String getF_sync() {
		return f_sync;
	}
	/**
	 * @return the gRADEID
	 */
	public String getGRADEID() {
		return GRADEID;
	}
	/**
	 * @return the gROUPID
	 */
	public String getGROUPID() {
		return GROUPID;
	}
	/**
	 * @return the gROUPNAME
	 */
	public String getGROUPNAME() {
		return GROUPNAME;
	}
	/**
	 * @return the gROUPTYPE
	 */
	public String getGROUPTYPE() {
		return GROUPTYPE;
	}

	public String getG_sync() {
		return g_sync;
	}
	public String getHEADIMAGEURL() {
		return HEADIMAGEURL;
	}
	/**
	 * @return the mEMBERCOUNT
	 */
	public String getMEMBERCOUNT() {
		return MEMBERCOUNT;
	}

	public String getPublic_message_sync_at() {
		return public_message_sync_at;
	}

	/**
	 * @return the sCHOOLID
	 */
	public String getSCHOOLID() {
		return SCHOOLID;
	}
	
	/**
	 * @return the save
	 */
	public String getSave() {
		return save;
	}
	
	public String getTotal_pages() {
		return total_pages;
	}
	/**
	 * @return the mType
	 */
	public String getType() {
		return mType;
	}

	/**
	 * @return the isVirtualGroup
	 */
	public boolean isVirtualGroup() {
		return isVirtualGroup;
	}

	public void setCLASSID(String cLASSID) {
		CLASSID = cLASSID;
	}

	public void setCREATEID(String cREATEID) {
		CREATEID = cREATEID;
	}

	public void setCREATETIME(String cREATETIME) {
		CREATETIME = cREATETIME;
	}

	/**
	 * @param createTeacherGroupForClass the createTeacherGroupForClass to set
	 */
	public void setCreateTeacherGroupForClass(boolean createTeacherGroupForClass) {
		this.createTeacherGroupForClass = createTeacherGroupForClass;
	}

	public void setCurrent_page(String current_page) {
		this.current_page = current_page;
	}

	public void setF_sync(String f_sync) {
		this.f_sync = f_sync;
	}

	/**
	 * @param gRADEID the gRADEID to set
	 */
	public void setGRADEID(String gRADEID) {
		GRADEID = gRADEID;
	}

	/**
	 * @param gROUPID the gROUPID to set
	 */
	public void setGROUPID(String gROUPID) {
		GROUPID = gROUPID;
	}

	/**
	 * @param gROUPNAME the gROUPNAME to set
	 */
	public void setGROUPNAME(String gROUPNAME) {
		GROUPNAME = gROUPNAME;
	}

	/**
	 * @param gROUPTYPE the gROUPTYPE to set
	 */
	public void setGROUPTYPE(String gROUPTYPE) {
		GROUPTYPE = gROUPTYPE;
	}

	public void setG_sync(String g_sync) {
		this.g_sync = g_sync;
	}

	public void setHEADIMAGEURL(String hEADIMAGEURL) {
		HEADIMAGEURL = hEADIMAGEURL;
	}

	/**
	 * @param mEMBERCOUNT the mEMBERCOUNT to set
	 */
	public void setMEMBERCOUNT(String mEMBERCOUNT) {
		MEMBERCOUNT = mEMBERCOUNT;
	}

	public void setPublic_message_sync_at(String public_message_sync_at) {
		this.public_message_sync_at = public_message_sync_at;
	}
	

	/**
	 * @param sCHOOLID the sCHOOLID to set
	 */
	public void setSCHOOLID(String sCHOOLID) {
		SCHOOLID = sCHOOLID;
	}

	/**
	 * @param save the save to set
	 */
	public void setSave(String save) {
		this.save = save;
	}

	public void setTotal_pages(String total_pages) {
		this.total_pages = total_pages;
	}
	
	/**
	 * @param mType the mType to set
	 */
	public void setType(String mType) {
		this.mType = mType;
	}
	
	/**
	 * @param isVirtualGroup the isVirtualGroup to set
	 */
	public void setVirtualGroup(boolean isVirtualGroup) {
		this.isVirtualGroup = isVirtualGroup;
	}

}
