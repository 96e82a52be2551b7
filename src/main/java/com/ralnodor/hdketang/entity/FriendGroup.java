/*
 * Holds one friend group's identity, display data and creator, plus school, grade and class ids
 * and a member list typed as a Group of Friend. Values go in through setters and come out through
 * getters, and no method derives one field from another. equals and hashCode use the same nine
 * fields. Two groups that differ only in user, school, grade, class, virtual-group or the two
 * public fields are equal and hash alike, which matters in sets and map keys.
 */
package com.ralnodor.hdketang.entity;

import java.io.Serializable;

public class FriendGroup implements ApplicationEntity,Serializable{
	/**
	 * Kept fixed so that forms serialized before a compatible field change still deserialize, with
	 * missing fields left at their defaults.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * From here through creatorId, together with friends, these fields make up the equality key.
	 * Changing any of them while the instance sits in a hash-based collection leaves it in the
	 * wrong bucket.
	 */
	private String save;
	private String groupId;
	private String setName;
	private String groupName;
	private String headerImageUrl;
	/**
	 * Stored as text, so equals compares it as a string and "05" does not match "5".
	 */
	private String membersCount;
	/**
	 * From here through teacher_in_charge, and also isVirtualGroup and yjt_group_id, no field
	 * takes part in equals or hashCode. These can change while the instance is stored in a hash
	 * set.
	 */
	private String userId;
	private String userName;
	private String realName;
	private String userType;
	private String createdAt;
	private String creatorId;
	private String school_id;
	private String grade_id;
	private String class_id;
	public String teacher_in_charge;

	private boolean isVirtualGroup;
	public String yjt_group_id;
	/**
	 * Group extends ArrayList and does not override equals, so comparing this list checks its
	 * elements in order and ignores Group's own fields such as GROUPID.
	 */
	private Group<Friend> friends;

	public FriendGroup() {
	}

	/**
	 * Checks each field with null safety: a field matches when both sides are null or equals
	 * agrees. Because it tests getClass rather than instanceof, a subclass instance never equals a
	 * plain FriendGroup.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FriendGroup other = (FriendGroup) obj;
		if (createdAt == null) {
			if (other.createdAt != null)
				return false;
		} else if (!createdAt.equals(other.createdAt))
			return false;
		if (creatorId == null) {
			if (other.creatorId != null)
				return false;
		} else if (!creatorId.equals(other.creatorId))
			return false;

		// Lists that hold equal friends in a different order are not equal, so the groups differ.
		if (friends == null) {
			if (other.friends != null)
				return false;
		} else if (!friends.equals(other.friends)) {
			return false;
		}
		if (groupId == null) {
			if (other.groupId != null)
				return false;
		} else if (!groupId.equals(other.groupId))
			return false;
		if (groupName == null) {
			if (other.groupName != null)
				return false;
		} else if (!groupName.equals(other.groupName))
			return false;
		if (headerImageUrl == null) {
			if (other.headerImageUrl != null)
				return false;
		} else if (!headerImageUrl.equals(other.headerImageUrl))
			return false;
		if (membersCount == null) {
			if (other.membersCount != null)
				return false;
		} else if (!membersCount.equals(other.membersCount))
			return false;
		
		if (save == null) {
			if (other.save != null)
				return false;
		} else if (!save.equals(other.save))
			return false;
		
		
		if (setName == null) {
			if (other.setName != null)
				return false;
		} else if (!setName.equals(other.setName))
			return false;
		
		return true;
	}

	public String getClass_id() {
		return class_id;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public Group<Friend> getFriends() {
		return friends;
	}

	public String getGrade_id() {
		return grade_id;
	}

	public String getGroupFriendId() {
		return null;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getHeaderImageUrl() {
		return headerImageUrl;
	}

	public String getMembersCount() {
		return membersCount;
	}

	public String getMembersId1() {
		return null;
	}

	public String getRealName() {
		return realName;
	}

	public String getSave() {
		return save;
	}

	public String getSchool_id() {
		return school_id;
	}

	public String getSetName() {
		return setName;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserType() {
		return userType;
	}

	/**
	 * Mixes the same nine fields as equals, in the same order, so equal groups hash alike. Each
	 * step multiplies the running value by 31 and adds the field's hash, or 0 for null. With all
	 * nine fields null the result is 31 to the ninth power, wrapped into int range.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((createdAt == null) ? 0 : createdAt.hashCode());
		result = prime * result
				+ ((creatorId == null) ? 0 : creatorId.hashCode());
		result = prime * result + ((friends == null) ? 0 : friends.hashCode());
		result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
		result = prime * result
				+ ((groupName == null) ? 0 : groupName.hashCode());
		result = prime * result
				+ ((headerImageUrl == null) ? 0 : headerImageUrl.hashCode());
		result = prime * result
				+ ((membersCount == null) ? 0 : membersCount.hashCode());
		result = prime * result
				+ ((save == null) ? 0 : save.hashCode());
		result = prime * result
				+ ((setName == null) ? 0 : setName.hashCode());
		
		return result;
	}

	public boolean isVirtualGroup() {
		return isVirtualGroup;
	}

	public void setClass_id(String class_id) {
		this.class_id = class_id;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	public void setFriends(Group<Friend> friends) {
		this.friends = friends;
	}

	public void setGrade_id(String grade_id) {
		this.grade_id = grade_id;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setHeaderImageUrl(String headerImageUrl) {
		this.headerImageUrl = headerImageUrl;
	}

	public void setMembersCount(String membersCount) {
		this.membersCount = membersCount;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public void setSave(String save) {
		this.save = save;
	}

	public void setSchool_id(String school_id) {
		this.school_id = school_id;
	}

	public void setSetName(String setName) {
		this.setName = setName;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public void setVirtualGroup(boolean isVirtualGroup) {
		this.isVirtualGroup = isVirtualGroup;
	}

}
