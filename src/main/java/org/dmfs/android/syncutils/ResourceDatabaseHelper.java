/*
 * Creates the schema used by AccountResourceStore at version 1: an accounts table, and a resources
 * table whose account column holds an accounts row id. onUpgrade makes no changes.
 */
package org.dmfs.android.syncutils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class ResourceDatabaseHelper extends SQLiteOpenHelper
{

	ResourceDatabaseHelper(Context context, String databaseKey)
	{
		// The given key is the database file name; a null cursor factory selects the default
		// cursor.
		super(context, databaseKey, null, 1);
	}


	@Override
	public void onCreate(SQLiteDatabase database)
	{
		database
			.execSQL("CREATE TABLE accounts ( _id INTEGER PRIMARY KEY AUTOINCREMENT,type TEXT,name TEXT);");

		database
			.execSQL("CREATE TABLE resources ( _id INTEGER PRIMARY KEY AUTOINCREMENT,account INTEGER,uri_hash INTEGER,uri TEXT);");

		// Allows only one row per uri per account, so a second insert of the same pair fails.
		database.execSQL("CREATE UNIQUE INDEX URL_INDEX ON resources ( account, uri )");
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}
