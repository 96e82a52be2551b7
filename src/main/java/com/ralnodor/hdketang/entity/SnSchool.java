/*
 * Carries a school's id, descriptive texts, picture and logo references, recommend and follow
 * flags and creation time, mapped through ORMLite with a table name taken from the class.
 * isLastPage travels with the object but has no column.
 */
package com.ralnodor.hdketang.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * With no serialVersionUID declared, Java derives one from the class shape, so changing members
 * alters the serialized form's identity.
 */
@DatabaseTable
public class SnSchool implements Serializable{

	
	/**
	 * A required column, not declared as the ORMLite id.
	 */
	@DatabaseField(canBeNull = false)
	private Integer id;

	@DatabaseField(canBeNull = true)
	private String schoolId;

	@DatabaseField(canBeNull = true)
	private String schoolName;

	@DatabaseField(canBeNull = true)
	private String schoolDes;

	@DatabaseField(canBeNull = true)
	private String schoolPic;

	@DatabaseField(canBeNull = true)
	private String schoolLogo;

	//是否为推荐学校
	@DatabaseField(canBeNull = true)
	private Integer isRecommend;
	
	//是否关注该学校
	@DatabaseField(canBeNull = true)
	private Integer isAttention;
	
	@DatabaseField(canBeNull = true)
	private Date createTime;
	
	private Integer isLastPage;
	
	/**
	 * No-argument constructor, which ORMLite needs to build the rows it reads back.
	 */
	public SnSchool() {
		super();
	}

	public SnSchool(Integer id) {
		super();
		this.id = id;
	}

	/**
	 * Leaves isRecommend, isAttention and isLastPage null.
	 */
	public SnSchool(Integer id, String schoolId, String schoolName,
			String schoolDes, String schoolPic, String schoolLogo,
			Date createTime) {
		super();
		this.id = id;
		this.schoolId = schoolId;
		this.schoolName = schoolName;
		this.schoolDes = schoolDes;
		this.schoolPic = schoolPic;
		this.schoolLogo = schoolLogo;
		this.createTime = createTime;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public Integer getId() {
		return id;
	}

	/**
	 * Null when the column holds no value, so unboxing to int needs a check.
	 */
	public Integer getIsAttention() {
		return isAttention;
	}

	public Integer getIsLastPage() {
		return isLastPage;
	}

	public Integer getIsRecommend() {
		return isRecommend;
	}

	public String getSchoolDes() {
		return schoolDes;
	}

	public String getSchoolId() {
		return schoolId;
	}

	public String getSchoolLogo() {
		return schoolLogo;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public String getSchoolPic() {
		return schoolPic;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setIsAttention(Integer isAttention) {
		this.isAttention = isAttention;
	}

	public void setIsLastPage(Integer isLastPage) {
		this.isLastPage = isLastPage;
	}

	public void setIsRecommend(Integer isRecommend) {
		this.isRecommend = isRecommend;
	}

	public void setSchoolDes(String schoolDes) {
		this.schoolDes = schoolDes;
	}

	public void setSchoolId(String schoolId) {
		this.schoolId = schoolId;
	}

	public void setSchoolLogo(String schoolLogo) {
		this.schoolLogo = schoolLogo;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public void setSchoolPic(String schoolPic) {
		this.schoolPic = schoolPic;
	}

	
}
