/*
 * Opens a second SQLite file, talbetec.chat, at version 1 and creates its message table the first
 * time the file is created.
 */
package com.talbetec.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * This is a separate database file, talbetec.chat, holding the message table. It shares no tables
 * with DBHelper's talbetec.db.
 */
public class ManageDatabase extends SQLiteOpenHelper {
	private static String TAG = "ManageDatabase";
	private static final String NAME="talbetec.chat";
	private static final int VERSION=1;
	/**
	 * IF NOT EXISTS turns the statement into a no-op when message is already present; _id is an
	 * integer primary key, so SQLite assigns it when an insert leaves it out.
	 */
	private String createMessageTable="CREATE TABLE IF NOT EXISTS message(_id integer PRIMARY KEY," +
			"TtmType integer ," +
					"TtmLayout integer ," +
							"TtmTuID varchar(200) ," +
									"TtmToUserId varchar(200) ," +
											"TtmContent text ," +
													"TtmTime varchar(200) ," +
															"isRead integer ," +
																	"isReplyLocation integer )";
	/**
	 * Each construction is logged, and the file is opened only when getReadableDatabase or
	 * getWritableDatabase is first called.
	 */
	public ManageDatabase(Context context) {
		super(context,NAME,null,VERSION);
		Log.i(TAG,"ManageDatabase--->ManageDatabase");
		
	}
	public ManageDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, NAME, null, VERSION);
		
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG,"ManageDatabase--->onCreate");
		db.execSQL(createMessageTable);
		
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		
	}

}
