package asia.proxure.keepdatatab;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class OfflineDBConfig {

	/**
	 * Shared by all instances and created once from the first Context passed to getInstance; later
	 * contexts are not used.
	 */
	private static OfflineDBHelper helper = null; 
    
    private SQLiteDatabase db = null;
	
	/**
	 * If opening fails, the exception is printed and db stays null, so every method below then
	 * throws NullPointerException at its first use of db.
	 */
	public OfflineDBConfig(Context _context){
		try{
			OfflineDBHelper tempHelper = getInstance(_context);
			synchronized (tempHelper) {
				db = tempHelper.getWritableDatabase();
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Double-checked creation: the unlocked test skips the lock once the helper exists, and the
	 * second test inside the lock stops two threads from both creating one.
	 */
	public static OfflineDBHelper getInstance(Context context) {
		  if (helper == null) {
		    synchronized (OfflineDBHelper.class) {
		      if (helper == null) {
		    	  OfflineDBHelper temp = new OfflineDBHelper(context);
		    	  helper = temp;
		      }
		    }
		  }
		  return helper;
	}
	
	/**
	 * Closes this instance's handle, which was obtained from the shared helper used by all
	 * instances.
	 */
	public void dbClose(){
		try{
			db.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void insertItem(String folderID, String objectJSON) throws Exception {
		// wait until the database is no longer locked
		while(db.isDbLockedByOtherThreads() || db.isDbLockedByCurrentThread()){
		    try {
		        // An interrupt is only printed, and the loop keeps polling every 10 ms; the same
		        // wait opens each method below.
		        Thread.sleep(10);
		    } catch(InterruptedException ex) {
		        ex.printStackTrace();
		    }
		}
	    try {
	    	ContentValues values = new ContentValues();
			values.put("folderID", folderID);
			values.put("ObjectJSON", objectJSON );
			// SQLiteDatabase.insert returns -1 instead of throwing on failures such as a null
			// value for the not-null columns, so no exception reaches the caller then. folderID is
			// not unique, so inserting the same id twice adds two rows.
			db.insert("MainFolderTable", null, values);
	    } catch (Exception ex) {
	    	throw ex;
	    } 
	}
	
	public void updateItem(String folderID, String objectJSON)  throws Exception {
		while(db.isDbLockedByOtherThreads() || db.isDbLockedByCurrentThread()){
		    try {
		        Thread.sleep(10);
		    } catch(InterruptedException ex) {
		        ex.printStackTrace();
		    }
		}
	    try {
	    	ContentValues values = new ContentValues();
			values.put("ObjectJSON", objectJSON );
			// Changes ObjectJSON on every row with this folderID; when none match, nothing changes
			// and no row is added.
			db.update("MainFolderTable", values, " folderID = ? ", new String[]{folderID});
	    } catch (Exception ex) {
	    	throw ex;
	    } 
	}
	
	public void deleteItem(String folderID) throws Exception {
		while(db.isDbLockedByOtherThreads() || db.isDbLockedByCurrentThread()){
		    try {
		        Thread.sleep(10);
		    } catch(InterruptedException ex) {
		        ex.printStackTrace();
		    }
		}
	    try {
	    	// Removes every row carrying this folderID; an unknown id deletes nothing.
	    	db.delete("MainFolderTable", " folderID = ? ", new String[]{folderID});
	    } catch (Exception ex) {
	    	throw ex;
	    } 
	}
	
	public void replaceDone(String folderID, String objectJSON) throws Exception {
		while(db.isDbLockedByOtherThreads() || db.isDbLockedByCurrentThread()){
		    try {
		        Thread.sleep(10);
		    } catch(InterruptedException ex) {
		        ex.printStackTrace();
		    }
		}
		try{
	    	ContentValues values = new ContentValues();
			values.put("folderID", folderID);
			values.put("ObjectJSON", objectJSON );
			// Inserts and never replaces: earlier rows for this folderID stay, and
			// getALLDoneListFrom returns all of them.
			db.insert("DoneListTable", null, values);
		}catch (Exception ex) {
	    	throw ex;
	    } 
	}
	
	public void deleteDone(String folderID) throws Exception {
		while(db.isDbLockedByOtherThreads() || db.isDbLockedByCurrentThread()){
		    try {
		        Thread.sleep(10);
		    } catch(InterruptedException ex) {
		        ex.printStackTrace();
		    }
		}
	    try {
	    	db.delete("DoneListTable", " folderID = ? ", new String[]{folderID});
	    } catch (Exception ex) {
	    	throw ex;
	    } 
	}
	
	public ArrayList<String> getALLListMainFolderTable() throws Exception {
		while(db.isDbLockedByOtherThreads() || db.isDbLockedByCurrentThread()){
		    try {
		        Thread.sleep(10);
		    } catch(InterruptedException ex) {
		        ex.printStackTrace();
		    }
		}
	    try {
	    	ArrayList<String> list = new ArrayList<String>();
	    	// With no selection or ordering, all rows come back in SQLite's scan order; an empty
	    	// table gives an empty list.
	    	Cursor c = db.query("MainFolderTable", new String[]{"ObjectJSON"}, null, null, null, null, null);
			while (c.moveToNext()) {
				String xx = c.getString(0);
				list.add(xx);
			}
			c.close();
			return list;
	    } catch (Exception ex) {
	    	throw ex;
	    } 
	}
	
	public ArrayList<String> getALLDoneListFrom(String folderID) throws Exception {
		while(db.isDbLockedByOtherThreads() || db.isDbLockedByCurrentThread()){
		    try {
		        Thread.sleep(10);
		    } catch(InterruptedException ex) {
		        ex.printStackTrace();
		    }
		}
	    try {
	    	ArrayList<String> list = new ArrayList<String>();
	    	// Only rows whose folderID equals the argument are returned, so an unknown id gives an
	    	// empty list.
	    	Cursor c = db.query("DoneListTable", new String[]{"ObjectJSON"}, " folderID = ? ", new String[]{folderID}, null, null, null);
			while (c.moveToNext()) {
				String xx = c.getString(0);
				list.add(xx);
			}
			c.close();
			return list;
	    } catch (Exception ex) {
	    	throw ex;
	    } 
	}
	
	public void deleteALLTable()  throws Exception {
		while(db.isDbLockedByOtherThreads() || db.isDbLockedByCurrentThread()){
		    try {
		        // Polls in 100 ms steps here rather than 10 ms.
		        Thread.sleep(100);
		    } catch(InterruptedException ex) {
		        ex.printStackTrace();
		    }
		}
		try{
			// Deletes rows only. The tables remain, and AUTOINCREMENT keeps counting tid from its
			// previous highest value.
			db.execSQL("delete from MainFolderTable");
			db.execSQL("delete from TodoListTable");
			db.execSQL("delete from DoneListTable");
		}catch (Exception ex) {
	    	throw ex;
	    } 
	}
}
