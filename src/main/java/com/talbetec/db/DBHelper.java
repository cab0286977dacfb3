/*
 * Creates and opens the SQLite file talbetec.db through SQLiteOpenHelper and holds the table
 * schemas the Dao classes read and write. The framework calls onCreate the first time the file is
 * created, building RecentContact and FavoriteTopic. It calls onUpgrade when the stored version is
 * lower than DATABASE_VERSION; onUpgrade drops every table it names and rebuilds through onCreate,
 * so an upgrade discards all stored rows. execSQL runs a raw query on the readable database and
 * hands the open Cursor to the caller.
 */
package com.talbetec.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens talbetec.db, which the Dao classes in this package all use. onCreate builds only
 * RecentContact and FavoriteTopic.
 */
public class DBHelper extends SQLiteOpenHelper {
	private String TAG = "DBHelper";
	private static final String DATABASE_NAME = "talbetec.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which wipes and
	 * recreates the tables.
	 */
	private static final int DATABASE_VERSION = 2;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	public DBHelper(Context context,
			String name,
			SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}
	
	public DBHelper(Context context, String name, int version) {
		this(context, name, null, version);
	}

	/**
	 * Uses the given file name but keeps DATABASE_VERSION, so that file follows the same upgrade
	 * rules as talbetec.db.
	 */
	public DBHelper(Context context, String name) {
		this(context, name, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		CreateRecentContact(db);
		CreateFavoriteTopic(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// There is no per-version migration: whatever oldVersion and newVersion are, existing data
		// is dropped.
		dropTable(db);
	}
	
	/**
	 * The SQL runs with no bound arguments, and the caller owns the returned Cursor and must close
	 * it.
	 */
	public Cursor execSQL (String sql){
		return this.getReadableDatabase().rawQuery(sql, null);
	} 
	
	/**
	 * userId is the primary key, so a second row with the same userId fails;
	 * RecentContactDao.saveRecentContact checks for an existing row first. The BOOLEAN columns
	 * hold whatever the Dao binds, such as the text "true".
	 */
	private void CreateRecentContact(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE [RecentContact](");
		sql.append("[userId] VARCHAR(32) NOT NULL PRIMARY KEY,");
		sql.append("[userName] VARCHAR(32) NOT NULL,");
		sql.append("[mesageReply] VARCHAR(100) ,");
		sql.append("[msgContent] VARCHAR(100) ,");
		sql.append("[msgTime] VARCHAR(10) ,");
		sql.append("[msgType] VARCHAR(32) ,");
		sql.append("[msgIsRead] BOOLEAN ,");
		sql.append("[msgIsReply] BOOLEAN ,");
		sql.append("[isFriend] BOOLEAN ,");
		sql.append("[msgViewType] VARCHAR(32),");
		sql.append("[unReadCount] Integer)");
		db.execSQL(sql.toString());
	}

	private void CreateSchool(SQLiteDatabase db) {
		Log.v(TAG, "CreateSchool Table-----");
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE [School](");
		sql.append("[schoolId] VARCHAR(32) NOT NULL PRIMARY KEY,");
		sql.append("[schoolName] VARCHAR(32) NOT NULL)");
		db.execSQL(sql.toString());
	}

	private void CreateSchoolChild(SQLiteDatabase db) {
		Log.v(TAG, "CreateSchoolChild Table-----");
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE [SchoolChild](");
		sql.append("[schoolId] VARCHAR(32) NOT NULL PRIMARY KEY,");
		sql.append("[classId] VARCHAR(32) NOT NULL,");
		sql.append("[category] VARCHAR(32) NOT NULL,");
		sql.append("[username] VARCHAR(100) ,");
		sql.append("[parent] VARCHAR(100) ,");
		sql.append("[departmentName] VARCHAR(10) ,");
		sql.append("[gradeName] VARCHAR(10) ,");
		sql.append("[monitor] VARCHAR(10) ,");
		sql.append("[className] VARCHAR(10) ,"); 
		sql.append("[director] VARCHAR(32) NOT NULL)");
		db.execSQL(sql.toString());
	}
	
	private void CreateClass(SQLiteDatabase db) {
		Log.v(TAG, "CreateClass Table-----");
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE [Class](");
		sql.append("[username] VARCHAR(32) NOT NULL PRIMARY KEY,");
		sql.append("[classId] VARCHAR(32) NOT NULL,");
		sql.append("[sex] VARCHAR(4) NOT NULL,");
		sql.append("[name] VARCHAR(32)  )");
		db.execSQL(sql.toString());
	}
	
	private void CreateClassChild(SQLiteDatabase db) {
		Log.v(TAG, "CreateClassChild Table-----");
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE [ClassChild](");
		sql.append("[userName] VARCHAR(32) NOT NULL PRIMARY KEY,");
		sql.append("[classId] VARCHAR(32) NOT NULL,");
		sql.append("[name] VARCHAR(32) ,");
		sql.append("[sex] VARCHAR(10) ,");
		sql.append("[role] VARCHAR(10) ,");
		sql.append("[parentId] VARCHAR(10) ,");
		sql.append("[courseName] VARCHAR(32) )");
		db.execSQL(sql.toString());
	}

	/**
	 * id is the primary key, so TopicDao.inserFavoriteTopic fails for a topic already stored and
	 * reports it by returning 0.
	 */
	private void CreateFavoriteTopic(SQLiteDatabase db) {
		Log.v(TAG, "CreateFavoriteTopic Table-----");
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE [FavoriteTopic](");
		sql.append("[id] VARCHAR(32) NOT NULL PRIMARY KEY,");
		sql.append("[title] VARCHAR(32) NOT NULL,");
		sql.append("[answerCount] VARCHAR(20) ,");
		sql.append("[isFavor] VARCHAR(32) ,");
		sql.append("[favorDate] VARCHAR(32) ,");
		sql.append("[favorTime] VARCHAR(32) )");
		db.execSQL(sql.toString());
	}
	
	/**
	 * IF EXISTS lets each drop succeed whether or not that table exists in this file.
	 */
	private void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS [RecentContact]");
		db.execSQL("DROP TABLE IF EXISTS [School]");
		db.execSQL("DROP TABLE IF EXISTS [SchoolChild]");
		db.execSQL("DROP TABLE IF EXISTS [Class]");
		db.execSQL("DROP TABLE IF EXISTS [ClassChild]");
		db.execSQL("DROP TABLE IF EXISTS [FavoriteTopic]");
		db.execSQL("DROP TABLE IF EXISTS [NearContact]");
		// Rebuilding here puts the schema back right after the drops, so callers never open a
		// database missing RecentContact or FavoriteTopic.
		onCreate(db);
	}
}
