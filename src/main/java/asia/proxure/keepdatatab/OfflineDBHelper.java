/*
 * Opens the "OfflineDBdata" SQLite database at schema version 1. The first time the file is
 * created, it builds three tables with the same layout: an autoincrement tid, a folderID and an
 * ObjectJSON text column, both not null. Each table is built from its own SQL string method.
 * onUpgrade has an empty body, so a version change leaves the schema as it is.
 */
package asia.proxure.keepdatatab;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OfflineDBHelper extends SQLiteOpenHelper {	
	/**
	 * SQLiteOpenHelper stores this number with the database and calls onUpgrade when it is raised
	 * above the stored value.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "OfflineDBdata";
	
	public OfflineDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not yet exist, so changing these statements does
		// not alter an existing database.
		db.execSQL(createMainFolderListSql());
		db.execSQL(createToDoListSql());
		db.execSQL(createDoneListSql());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	private String createMainFolderListSql(){
		StringBuilder createSql = new StringBuilder();
		createSql.append("create table MainFolderTable (");
		// tid is the only key; folderID is neither unique nor indexed, so many rows may share one
		// id.
		createSql.append("tid integer primary key autoincrement,");
		createSql.append("folderID text not null,");
		createSql.append("ObjectJSON text not null");
		createSql.append(")");
		return createSql.toString();
	}
	
	private String createToDoListSql(){
		StringBuilder createSql = new StringBuilder();
		createSql.append("create table TodoListTable (");
		createSql.append("tid integer primary key autoincrement,");
		createSql.append("folderID text not null,");
		createSql.append("ObjectJSON text not null");
		createSql.append(")");
		return createSql.toString();
	}
	
	private String createDoneListSql(){
		StringBuilder createSql = new StringBuilder();
		createSql.append("create table DoneListTable (");
		createSql.append("tid integer primary key autoincrement,");
		createSql.append("folderID text not null,");
		createSql.append("ObjectJSON text not null");
		createSql.append(")");
		return createSql.toString();
	}
	
	private String dropTableSql(String table_name) {
		// "if exists" lets the drop succeed when the table is absent.
		return "drop table if exists " + table_name; 
	}
	
	private void dropAllTable(SQLiteDatabase db) { 
		db.execSQL(dropTableSql("MainFolderTable"));
		db.execSQL(dropTableSql("TodoListTable"));
		db.execSQL(dropTableSql("DoneListTable"));
	}
}
