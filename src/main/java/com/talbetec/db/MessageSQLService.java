/*
 * Stores and reads chat messages in SQLite through one shared instance built on the application
 * context. save writes one row per message, getPageMessage pages a one-to-one conversation back
 * from the newest, and getGroupRecord loads a room's full history. All rows pass through
 * toMessage.
 */
package com.talbetec.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talbetec.modle.MessageEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat messages in talbetec.chat (ManageDatabase), table message.
 */
public class MessageSQLService {
	private static String TAG = "MessageSQLService";
	private static MessageSQLService instance;
	private ManageDatabase dbHelper;

	private MessageSQLService(Context context) {
		dbHelper = new ManageDatabase(context);
	}

	public static synchronized MessageSQLService getInstance(Context context) {
		if (instance == null) {
			instance = new MessageSQLService(context.getApplicationContext());
		}
		return instance;
	}

	public void save(MessageEntity message) {
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Column order must match the argument array. The sender goes into TtmTuID and the
			// receiver into TtmToUserId, the columns both queries filter on. Any failure is logged
			// and the row is not written.
			db.execSQL("insert into message(TtmType,TtmLayout,TtmTuID,TtmToUserId,TtmContent,TtmTime,isRead,isReplyLocation) values(?,?,?,?,?,?,?,?)",
					new Object[] { message.getMsgType(), message.getMsgLayoutID(), message.getMsgFrom(),
							message.getMsgTo(), message.getMsgContent(), message.getMsgTime(),
							message.getMsgIsRead(), message.getMsgIsReplyLocation() });
		} catch (Exception e) {
			Log.v(TAG, "save Exception " + e.getMessage());
		}
	}

	/**
	 * Messages between the two ids, written in either direction. Page 1 holds the newest pageSize
	 * rows, page 2 the ones before them; each page comes back oldest first.
	 */
	public List<MessageEntity> getPageMessage(String fromId, String toId, int page, int pageSize) {
		List<MessageEntity> list = new ArrayList<MessageEntity>();
		// Rows come newest first and the offset skips earlier pages, with page counted from 1.
		// Page 2 with pageSize 20 skips 20 rows and returns rows 21-40 counted from the newest.
		String sql = "select * from message where (TtmTuID=? and TtmToUserId=?) or (TtmTuID=? and TtmToUserId=?)"
				+ " order by _id desc limit " + pageSize + " offset " + (page - 1) * pageSize;
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql,
				new String[] { String.valueOf(fromId), String.valueOf(toId), String.valueOf(toId), String.valueOf(fromId) });
		while (cursor.moveToNext()) {
			// Inserting at the front reverses the descending order, so the page reads oldest to
			// newest.
			list.add(0, toMessage(cursor));
		}
		cursor.close();
		return list;
	}

	/**
	 * Every message stored for the room, oldest first.
	 */
	public List<MessageEntity> getGroupRecord(String roomId) {
		List<MessageEntity> list = new ArrayList<MessageEntity>();
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
				"select * from message where TtmToUserId=? order by _id", new String[] { String.valueOf(roomId) });
		while (cursor.moveToNext()) {
			list.add(toMessage(cursor));
		}
		cursor.close();
		return list;
	}

	private MessageEntity toMessage(Cursor cursor) {
		return new MessageEntity(cursor.getInt(cursor.getColumnIndex("TtmType")),
				cursor.getInt(cursor.getColumnIndex("TtmLayout")),
				cursor.getString(cursor.getColumnIndex("TtmTuID")),
				cursor.getString(cursor.getColumnIndex("TtmToUserId")),
				cursor.getString(cursor.getColumnIndex("TtmContent")),
				cursor.getString(cursor.getColumnIndex("TtmTime")),
				cursor.getInt(cursor.getColumnIndex("isRead")),
				cursor.getInt(cursor.getColumnIndex("isReplyLocation")));
	}
}
