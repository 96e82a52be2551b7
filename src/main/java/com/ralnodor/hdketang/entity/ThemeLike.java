/*
 * ORMLite row in theme_like for one like on a theme, keyed by digid, whose column name LIKE_ID
 * holds; two likes are equal when their digid values match.
 */
package com.ralnodor.hdketang.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "theme_like")
public class ThemeLike extends BaseEntity implements Serializable {
	
	public static final String THEME_ID="theme_id";
	
	public static final String LIKE_ID="digid";
	
	@DatabaseField(id = true)
	public String digid;
	@DatabaseField
	public String theme_id;
	@DatabaseField
	public String create_at;
	@DatabaseField
	public String user_id;
	@DatabaseField
	public String true_name;
 
	@Override
	public boolean equals(Object o) {
		boolean result=false;
		try {
			if(o instanceof ThemeLike){
				ThemeLike tlike=(ThemeLike)o;
				// A null digid on this side throws inside the try, so the result is false.
				result=this.digid.equals(tlike.digid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
