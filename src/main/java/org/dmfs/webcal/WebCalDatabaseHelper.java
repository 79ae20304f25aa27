/*
 * Creates the SQLite database of subscribed feeds: one webcals row per feed holding its account,
 * URI, local data file, ETag, download and HEAD times, expiry, refresh rate and managed flag, with
 * a unique index so each uri appears once.
 */
package org.dmfs.webcal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * {@link SQLiteOpenHelper} implementation that creates the WebCal database.
 */
class WebCalDatabaseHelper extends SQLiteOpenHelper {

	WebCalDatabaseHelper(Context context) {
		super(context, "WebCalDatabase.db", null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE webcals ( _id INTEGER PRIMARY KEY AUTOINCREMENT," + "account_name TEXT," + "account_type TEXT," + "uri TEXT," + "data_file TEXT," + "display_name TEXT," + "data_file_etag TEXT," + "last_download INTEGER," + "last_head INTEGER," + "expiry_time INTEGER," + "refresh_rate INTEGER," + "managed INTEGER);");
		db.execSQL("CREATE UNIQUE INDEX URL_INDEX ON webcals ( uri )");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

		// Databases created at version 1 lack the managed column, which onCreate already includes
		// for new databases.
		if (oldVersion < 2)
			db.execSQL("alter table webcals add column managed INTEGER;");
	}

}
