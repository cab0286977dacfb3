/*
 * Saves, looks up and deletes rows of the FavoriteTopic table in talbetec.db through a static
 * DBHelper built by the first constructor call. Inserts bind every field as text.
 * deleteFavoriteTopic takes a comma-separated SQL value list, splits it with splitValueList and
 * binds each value to its own placeholder.
 */
package com.talbetec.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talbetec.modle.TopicFavorite;

import java.util.ArrayList;
import java.util.List;

public class TopicDao {
	public static String TAG = "TopicDao";
	public static DBHelper dbHelper;

	public TopicDao(Context context) {
		if (dbHelper == null) {
			dbHelper = new DBHelper(context);
		}
	}

	public Cursor execSQL(String sql) {
		return dbHelper.getReadableDatabase().rawQuery(sql, null);
	}

	/**
	 * Inserts one item at a time with no transaction, and each item's 1 or 0 result is dropped, so
	 * a duplicate id skips only that item.
	 */
	public void inserFavoriteTopicList(List<TopicFavorite> topicList) {
		for (int i = 0; i < topicList.size(); i++) {
			inserFavoriteTopic(topicList.get(i));
		}
	}

	/**
	 * Returns 1 when the insert runs and 0 when it throws, for example when the id is already
	 * present and the primary key rejects it.
	 */
	public int inserFavoriteTopic(TopicFavorite topicFavorite) {
		int iResult = 1;
		try {
			StringBuilder sql = new StringBuilder();
			sql.delete(0, sql.length());
			sql.append("insert into FavoriteTopic(id,title,answerCount,isFavor,favorDate,favorTime) values(?,?,?,?,?,?)");
			SQLiteDatabase dbSql = dbHelper.getWritableDatabase();
			dbSql.execSQL(sql.toString(), new Object[] {
					String.valueOf(topicFavorite.getId()),
					String.valueOf(topicFavorite.getTitle()),
					String.valueOf(topicFavorite.getAnswerCount()),
					String.valueOf(topicFavorite.getIsFavor()),
					String.valueOf(topicFavorite.getFavorDate()),
					String.valueOf(topicFavorite.getFavorTime()) });
		} catch (Exception ex) {
			iResult = 0;
			Log.v(TAG, "Exception" + ex.getMessage());
		}
		return iResult;
	}

	/**
	 * Binds topId as text against the primary key, so the list holds zero or one topic.
	 */
	public List<TopicFavorite> queryFavoriteTopic(String topId) {
		List<TopicFavorite> favoriteList = new ArrayList<TopicFavorite>();
		String strSQL = "select * from FavoriteTopic where id =?";
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(strSQL,
				new String[] { String.valueOf(topId) });
		while (cursor != null && cursor.moveToNext()) {
			TopicFavorite topicFavorite = new TopicFavorite();
			topicFavorite.setId(cursor.getString(cursor.getColumnIndex("id")));
			topicFavorite.setTitle(cursor.getString(cursor
					.getColumnIndex("title")));
			topicFavorite.setAnswerCount(cursor.getString(cursor
					.getColumnIndex("answerCount")));
			topicFavorite.setIsFavor(cursor.getString(cursor.getColumnIndex("isFavor")));
			topicFavorite.setFavorDate(cursor.getString(cursor
					.getColumnIndex("favorDate")));
			topicFavorite.setFavorTime(cursor.getString(cursor
					.getColumnIndex("favorTime")));
			favoriteList.add(topicFavorite);
		}
		cursor.close();
		return favoriteList;
	}

	// topId is a ready-made list of SQL values for the IN clause
	public void deleteFavoriteTopic(String topId) {
		Log.v("Dao", "favoriteId =" + topId);
		// Example: 'a','b',3 gives the values a, b and 3, so the placeholders ?,?,? are built and
		// each value is bound as text.
		List<String> ids = splitValueList(topId);
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
			placeholders.append(i == 0 ? "?" : ",?");
		}
		String strSQL = "delete from FavoriteTopic where id in(" + placeholders + ")";
		SQLiteDatabase dbSql = dbHelper.getWritableDatabase();
		dbSql.execSQL(strSQL, ids.toArray(new Object[ids.size()]));
	}

	// splits a list such as 'a','b',3 into its values, undoing '' escapes
	private static List<String> splitValueList(String list) {
		List<String> values = new ArrayList<String>();
		if (list == null) {
			return values;
		}
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		boolean wasQuoted = false;
		// The loop runs one step past the end and reads a virtual comma there, which flushes the
		// last value without a separate check.
		for (int i = 0; i <= list.length(); i++) {
			char c = i < list.length() ? list.charAt(i) : ',';
			if (quoted && i < list.length()) {
				if (c != '\'') {
					current.append(c);
				} else if (i + 1 < list.length() && list.charAt(i + 1) == '\'') {
					// Inside quotes a doubled quote stands for one literal quote, so 'it''s'
					// yields it's.
					current.append('\'');
					i++;
				} else {
					quoted = false;
				}
			} else if (c == '\'') {
				quoted = true;
				wasQuoted = true;
			} else if (c == ',') {
				String value = current.toString();
				// Unquoted empty pieces are skipped, so 'a',,'b' gives two values, while a quoted
				// '' keeps an empty string. An unquoted null becomes Java null, which binds as SQL
				// NULL and matches no id.
				if (wasQuoted || value.length() > 0) {
					values.add(!wasQuoted && value.equalsIgnoreCase("null") ? null : value);
				}
				current.setLength(0);
				wasQuoted = false;
				quoted = false;
			} else if (!Character.isWhitespace(c)) {
				// Whitespace outside quotes is dropped, so 'a', 'b' and 'a','b' split the same
				// way; inside quotes it is kept.
				current.append(c);
			}
		}
		return values;
	}
}
