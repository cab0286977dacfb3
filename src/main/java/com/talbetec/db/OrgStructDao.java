/*
 * Runs raw read queries against talbetec.db through a DBHelper held in a static field and created
 * by the first constructor call.
 */
package com.talbetec.db;

import android.content.Context;
import android.database.Cursor;

public class OrgStructDao {
	public static DBHelper dbHelper;

	public OrgStructDao(Context context)
	{
		if (dbHelper == null) {
			dbHelper = new DBHelper(context);
		}
	}
	
	public Cursor execSQL (String sql){
		return dbHelper.getReadableDatabase().rawQuery(sql, null);
	} 
	
	

}
