/*
 * Saves and reads the chosen city and area as serialized objects under separate preference keys.
 * Unlike the other caches here, it has no shared instance and no exception handling, so failures
 * from PrefUtil reach the caller.
 */
package com.valrivel.register.cache;

import android.content.Context;

import com.ralnodor.hdketang.util.PrefUtil;
import com.valrivel.register.entity.Area;
import com.valrivel.register.entity.City;

public class RegionCache {
	public void saveCity(Context context,City city){
		PrefUtil.putObject(context, "regist_city", city);
	}

	public void saveArea(Context context,Area area){
		PrefUtil.putObject(context, "regist_area", area);
	}


	public City getCity(Context context){
		return (City)PrefUtil.readObject(context, "regist_city");
	}


	public Area getArea(Context context){
		return (Area)PrefUtil.readObject(context, "regist_area");
	}
}
