/*
 * Stores and reads the RecentContact table of talbetec.db, one row per userId. saveRecentContact
 * checks whether a row exists and then chooses between updateRecentContact and
 * insertRecentContact. The two query methods turn each row back into a RecentContact, reading
 * booleans from the text they were stored as. The DBHelper is static and built by the first
 * constructor call, so every instance in the process shares it and later Context arguments are
 * ignored.
 */
package com.talbetec.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talbetec.modle.RecentContact;
import com.talbetec.tool.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class RecentContactDao {
	public static String TAG = LogUtils.makeLogTag(RecentContactDao.class);
	public static DBHelper dbHelper;

	public RecentContactDao(Context context) {
		if (dbHelper == null) {
			dbHelper = new DBHelper(context);
		}
	}

	public Cursor execSQL(String sql) {
		return dbHelper.getReadableDatabase().rawQuery(sql, null);
	}

	/**
	 * Upserts by userId: for an existing userId every other column is overwritten, otherwise a new
	 * row is inserted. Example: saving userId u1 twice leaves one row holding the second call's
	 * values.
	 */
	public void saveRecentContact(RecentContact contact) {
		if (queryRecentContactExist(contact.getUserId()))
			updateRecentContact(contact);
		else
			insertRecentContact(contact);
	}

	/**
	 * Rewrites all ten non-key columns of the row matching userId. The last bound value fills the
	 * where clause, so the array order must follow the SET list. Any exception is logged and not
	 * rethrown, so the caller gets no sign of a failure.
	 */
	public void updateRecentContact(RecentContact contact) {
		try {
			StringBuilder sql = new StringBuilder();
			sql.delete(0, sql.length());
			sql.append("UPDATE RecentContact SET ");
			sql.append(" userName=?,");
			sql.append(" mesageReply=?,");
			sql.append(" msgContent=?,");
			sql.append(" msgTime=?,");
			sql.append(" msgType=?,");
			sql.append(" msgIsRead=?,");
			sql.append(" msgIsReply=?,");
			sql.append(" isFriend=?,");
			sql.append(" msgViewType=?,");
			sql.append(" unReadCount=?");
			sql.append(" where ");
			sql.append(" userId=?");
			SQLiteDatabase dbSql = dbHelper.getWritableDatabase();
			Log.v(TAG, "updateRecentContact sql=" + sql.toString());
			// values are bound as text, the same as the quoted literals they replace
			dbSql.execSQL(sql.toString(), new Object[] {
					String.valueOf(contact.getUserName()),
					String.valueOf(contact.getMesageReply()),
					String.valueOf(contact.getMsgContent()),
					String.valueOf(contact.getMsgTime()),
					String.valueOf(contact.getMsgType()),
					String.valueOf(contact.isMsgIsRead()),
					String.valueOf(contact.isMsgIsReply()),
					String.valueOf(contact.isFriend()),
					String.valueOf(contact.getViewType()),
					String.valueOf(contact.getUnReadCount()),
					String.valueOf(contact.getUserId()) });
		} catch (Exception ex) {
			Log.v(TAG, "Exception" + ex.getMessage());
		}
	}

	/**
	 * Placeholders bind in column order, so the value array must match the column list exactly. A
	 * duplicate userId violates the primary key; that exception is caught and only logged.
	 */
	public void insertRecentContact(RecentContact contact) {
		try {
			StringBuilder sql = new StringBuilder();
			sql.delete(0, sql.length());
			sql.append("insert into RecentContact(userId,userName,mesageReply,msgContent,msgTime,msgType,msgIsRead,msgIsReply,isFriend,msgViewType,unReadCount)"
					+ " values(?,?,?,?,?,?,?,?,?,?,?)");
			SQLiteDatabase dbSql = dbHelper.getWritableDatabase();
			Log.v(TAG, "insert RecentContact sql=" + sql.toString());
			// msgType, msgViewType and unReadCount are bound unquoted, the rest as text
			dbSql.execSQL(sql.toString(), new Object[] {
					String.valueOf(contact.getUserId()),
					String.valueOf(contact.getUserName()),
					String.valueOf(contact.getMesageReply()),
					String.valueOf(contact.getMsgContent()),
					String.valueOf(contact.getMsgTime()),
					contact.getMsgType(),
					String.valueOf(contact.isMsgIsRead()),
					String.valueOf(contact.isMsgIsReply()),
					String.valueOf(contact.isFriend()),
					contact.getViewType(),
					contact.getUnReadCount() });
		} catch (Exception ex) {
			Log.v(TAG, "Exception" + ex.getMessage());
		}
	}

	/**
	 * limit 1 stops at the first match, so the count is 0 or 1; userId is bound, so its characters
	 * are compared literally.
	 */
	private boolean queryRecentContactExist(String userId) {
		boolean isExist = false;
		String strSQL = "select 1 from RecentContact where userId =? limit 1 ;";
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(strSQL,
				new String[] { String.valueOf(userId) });
		Log.v(TAG, "userId =" + userId);
		Log.v(TAG, "count =" + cursor.getCount());
		if (cursor.getCount() > 0) {
			isExist = true;
		}
		cursor.close();
		return isExist;
	}

	/**
	 * Reads every row with no ordering, and an empty table yields an empty list. Booleans come
	 * back through Boolean.parseBoolean, so stored "true" in any case gives true and any other
	 * text or null gives false. msgType, msgViewType and unReadCount go through getInt, which
	 * turns stored text such as "2" into 2.
	 */
	public List<RecentContact> queryRecentContact() {
		List<RecentContact> contactList = new ArrayList<RecentContact>();
		RecentContact contact;
		String strSQL = "select * from RecentContact ";
		Cursor cursor = execSQL(strSQL);
		while (cursor != null && cursor.moveToNext()) {
			contact = new RecentContact();
			contact.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
			contact.setUserName(cursor.getString(cursor.getColumnIndex("userName")));
			contact.setMsgContent(cursor.getString(cursor
					.getColumnIndex("msgContent")));
			contact.setMsgTime(cursor.getString(cursor.getColumnIndex("msgTime")));
			contact.setMsgType(cursor.getInt(cursor.getColumnIndex("msgType")));
			contact.setMsgIsRead(Boolean.parseBoolean(cursor.getString(cursor
					.getColumnIndex("msgIsRead"))));
			contact.setMsgIsReply(Boolean.parseBoolean(cursor.getString(cursor
					.getColumnIndex("msgIsReply"))));
			contact.setFriend(Boolean.parseBoolean(cursor.getString(cursor
					.getColumnIndex("isFriend"))));
			contact.setViewType(cursor.getInt(cursor
					.getColumnIndex("msgViewType")));
			contact.setUnReadCount(cursor.getInt(cursor
					.getColumnIndex("unReadCount")));
			contactList.add(contact);
		}
		cursor.close();

		return contactList;
	}

	/**
	 * Uses the same mapping as queryRecentContact and also reads mesageReply, limited to rows
	 * whose msgViewType equals the text '3'. The column has text affinity, so an integer view type
	 * 3 bound by insertRecentContact is stored as '3' and such rows match.
	 */
	public List<RecentContact> queryAuthMessage() {
		List<RecentContact> contactList = new ArrayList<RecentContact>();
		RecentContact contact;
		String strSQL = "select * from RecentContact where msgViewType = '3'";
		Cursor cursor = execSQL(strSQL);
		while (cursor != null && cursor.moveToNext()) {
			contact = new RecentContact();
			contact.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
			contact.setUserName(cursor.getString(cursor.getColumnIndex("userName")));
			contact.setMesageReply(cursor.getString(cursor
					.getColumnIndex("mesageReply")));
			contact.setMsgContent(cursor.getString(cursor
					.getColumnIndex("msgContent")));
			contact.setMsgTime(cursor.getString(cursor.getColumnIndex("msgTime")));
			contact.setMsgType(cursor.getInt(cursor.getColumnIndex("msgType")));
			contact.setMsgIsRead(Boolean.parseBoolean(cursor.getString(cursor
					.getColumnIndex("msgIsRead"))));
			contact.setMsgIsReply(Boolean.parseBoolean(cursor.getString(cursor
					.getColumnIndex("msgIsReply"))));
			contact.setFriend(Boolean.parseBoolean(cursor.getString(cursor
					.getColumnIndex("isFriend"))));
			contact.setViewType(cursor.getInt(cursor
					.getColumnIndex("msgViewType")));
			contact.setUnReadCount(cursor.getInt(cursor
					.getColumnIndex("unReadCount")));
			contactList.add(contact);
		}
		cursor.close();

		return contactList;
	}
}
