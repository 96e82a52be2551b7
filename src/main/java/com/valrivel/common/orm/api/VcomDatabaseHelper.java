package com.valrivel.common.orm.api;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * ORMLite open helper of one database file; subclasses create and upgrade their tables in
 * onCreate/onUpgrade. A VcomDBO built on it does the reads and writes.
 */
public abstract class VcomDatabaseHelper extends OrmLiteSqliteOpenHelper {

	public VcomDatabaseHelper(Context context, String databaseName, int databaseVersion) {
		super(context, databaseName, null, databaseVersion);
	}
}
