/*
 * Looks up resource ids in the app's own package by name and type at runtime, for names not known
 * at compile time. getIdentifier returns 0 when no resource of that type and name exists, so
 * callers must check for 0 before using the id.
 */
package com.ralnodor.hdketang.util;

import android.content.Context;

public class ResourceUtils {
	/**
	 * For example, "main" resolves to the id of layout main in this package, or to 0 if there is
	 * no such layout.
	 */
	public static int getLayoutId(Context context, String layoutName) {
		return context.getResources().getIdentifier(layoutName, "layout",
				context.getPackageName());
	}

	public static int getStringId(Context context, String strName) {
		return context.getResources().getIdentifier(strName, "string",
				context.getPackageName());
	}

	public static int getDrawableId(Context context, String drwName) {
		return context.getResources().getIdentifier(drwName, "drawable",
				context.getPackageName());
	}

	public static int getStyleId(Context context, String styleName) {
		return context.getResources().getIdentifier(styleName, "style",
				context.getPackageName());
	}

	public static int getIdId(Context context, String idName) {
		return context.getResources().getIdentifier(idName, "id",
				context.getPackageName());
	}

	public static int getColorId(Context context, String colorName) {
		return context.getResources().getIdentifier(colorName, "color",
				context.getPackageName());
	}

	public static int getArrayId(Context context, String arrarName) {
		return context.getResources().getIdentifier(arrarName, "array",
				context.getPackageName());
	}

}
