/*
 * Keeps a local SQLite table of rows holding robot type, serial code and user id. The helper
 * creates the table at schema version 2 and upgrades version 1 databases by adding the userId
 * column. add inserts a row, and checkRepeat reports whether a row with all three values already
 * exists. Both data methods open the database and close it before returning.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySqliteUtils extends SQLiteOpenHelper {
	public static final int VERSION = 2;
	public static final String DBNAME = "robotInfo.db";
	public static final String TABLE_NAME = "dalmeliaRobot";
	
	/**
	 * Lets callers choose the file name and version; the other constructor always uses
	 * robotInfo.db at VERSION.
	 */
	public MySqliteUtils(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	public MySqliteUtils(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// "if not exists" leaves an existing table untouched. New databases get userId here, so
		// only upgrades need the ALTER.
		String sql = "create table if not exists "
				+TABLE_NAME+"(_id integer primary key autoincrement, "
				+ "robotType text, snCode text, userId text)";
		db.execSQL(sql);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the step from 1 to 2 is handled; any other version pair changes nothing. The column
		// check skips the ALTER when userId already exists, where SQLite would report a duplicate
		// column.
		if(newVersion==2&&oldVersion==1){
			if(!checkColumnExist(db,TABLE_NAME,"userId")){
				String sql = "alter table "+TABLE_NAME+" add userId varchar(64)";
				db.execSQL(sql);
			}
		}
	}
	
	/**
	 * 检验某表是否存在某字段
	 * @param db
	 * @param tableName
	 * @param columnName
	 * @return
	 */
	public boolean checkColumnExist(SQLiteDatabase db, String tableName, String columnName){
		boolean result = false ;
		Cursor cursor = null ;
		try{    
		    //只取列信息，不取数据行
		    cursor = db.rawQuery( "SELECT * FROM " + tableName + " LIMIT 0", null );    
	        result = cursor != null && cursor.getColumnIndex(columnName) != -1 ;    
		}catch (Exception e){    
		    Log.d("11111","checkColumnExists1..." + e.getMessage()) ;    
		}finally{    
		    if(null != cursor && !cursor.isClosed()){
		        cursor.close() ;
		    }    
		}
		return result;
	}
	
	/**************************** 以下是对数据库的操作 *************************************************/
	
	/**
	 * 插入数据
	 * @param robotType
	 * @param snCode
	 * @param userId
	 */
	public void add(String robotType, String snCode, String userId) {
		  SQLiteDatabase db = this.getReadableDatabase();
		  ContentValues values = new ContentValues();
		  values.put("robotType", robotType);
		  values.put("snCode", snCode);
		  values.put("userId", userId);
		  // "_id" is the nullColumnHack, used only when values is empty; null arguments are stored
		  // as SQL NULL.
		  db.insert(TABLE_NAME, "_id", values);
		  db.close();
		 }
	/**
	 * 先核对有没有重复,重复则返回true,没有重复则返回false
	 * @param snCode
	 * @return
	 */
	public boolean checkRepeat(String snCode, String robotType, String userId) {
	  SQLiteDatabase db = this.getReadableDatabase();
	  // All three values must match. They are bound as arguments, so quotes in them need no
	  // escaping. A row holding NULL in any of these columns never matches, because = is never
	  // true against NULL.
	  Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where " + "snCode" + " = ? and robotType = ? and userId = ?",
			  		new String[] { snCode, robotType, userId});
	  boolean result=false;
	  if (cursor!=null && cursor.getCount() > 0) {
		  result=true;
	  }
	  cursor.close();
	  db.close();
	  return result;
	 }
}
