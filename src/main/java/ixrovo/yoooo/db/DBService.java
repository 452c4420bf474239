/*
 * Runs every read and write the app makes against the DBOpenHelper database: channel titles
 * ordered by use, favorites keyed by post id, stored user data with serialized cookies, and
 * drafts. The constructor opens the connection once, and each public method runs its statements
 * and then closes it on normal completion. Each instance therefore serves one call, and a new
 * DBService is needed for the next. Rows come back as HashMaps with lowercase string keys rather
 * than typed objects.
 */
package ixrovo.yoooo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.httpclient.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBService {
	
    private Context mContext;
    private DBOpenHelper dbHelper;
    private SQLiteDatabase db;
	
	public DBService(Context context){
		this.mContext = context;

		dbHelper = new DBOpenHelper(context);
		// If a writable handle cannot be opened, it falls back to a read-only one, and write
		// methods will then throw.
		try{
			db = dbHelper.getWritableDatabase();
		}catch (SQLiteException e) {
			db = dbHelper.getReadableDatabase();
		}
	}
	
	/**
	 * Inserts only titles not already present, checking each one first because TITLE is the
	 * primary key. Duplicates inside the array are also skipped, since {"A","A"} inserts "A" once
	 * and then finds it. An empty array just closes the database.
	 */
	public void addtoChann(String[] chans) throws SQLException{
		for(int i=0;i<chans.length;i++){
	        Cursor cursor = db.rawQuery("SELECT TITLE FROM CHANN WHERE TITLE = ?" ,
	               new String[]{chans[i]});
	        boolean isexist = cursor.moveToFirst();
	        cursor.close();
	        if(!isexist)
	        	db.execSQL("INSERT INTO CHANN(TITLE,NUMFORTIME)VALUES(?,?)",
	            		new Object[]{chans[i],0});
		}
		db.close();
	}
	
	/**
	 * Bumps the usage count that getChanns sorts on; a title with no row updates nothing.
	 */
	public void ChannaddNum(String chann){
    	db.execSQL("UPDATE CHANN SET NUMFORTIME=NUMFORTIME+1 WHERE TITLE = ?",
           		new String[]{chann});
		db.close();
	}
	
	/**
	 * Returns titles most-used first; channels with equal counts come back in no guaranteed order.
	 */
	public ArrayList<String> getChanns(){
		ArrayList<String> channs = new ArrayList<String>();
		Cursor cursor = db.rawQuery("SELECT TITLE FROM CHANN ORDER BY NUMFORTIME DESC", null);
		while(cursor.moveToNext()){
			channs.add(cursor.getString(cursor.getColumnIndex("TITLE")));
		}
		cursor.close();
		db.close();
		return channs;
	}
	
	/**
	 * True when at least one favorite row carries this pid.
	 */
	public boolean isFoved(String pid){
		Cursor cursor = db.rawQuery("SELECT PID FROM FAVORITES WHERE PID = ?",
				new String[]{pid});
		boolean isexist = cursor.moveToFirst();
		cursor.close();
		db.close();
		return isexist;
	}
	
	/**
	 * PID has no uniqueness constraint, so repeat calls store duplicate rows; isFoved is the check
	 * for an existing row.
	 */
	public void addFavorites(String timeandid,String pid,String content){
		db.execSQL("INSERT INTO FAVORITES(TIMEANDID,PID,CONTENT)VALUES(?,?,?)",
        		new Object[]{timeandid,pid,content});
		db.close();
	}
	
	/**
	 * Removes every row with this pid, duplicates included.
	 */
	public void delFov(String pid){
		db.execSQL("DELETE FROM FAVORITES WHERE PID = ?",
        		new String[]{pid});
		db.close();
	}
	
	/**
	 * Newest first by _ID. "comments" and "thimg" are not stored, so they are filled with empty
	 * strings.
	 */
	public ArrayList<HashMap<String,Object>> getFavorites(){
		ArrayList<HashMap<String,Object>> fovs = new ArrayList<HashMap<String,Object>>();
		Cursor cursor = db.rawQuery("SELECT TIMEANDID,PID,CONTENT FROM FAVORITES ORDER BY _ID DESC", null);
		while(cursor.moveToNext()){
			HashMap<String,Object> fov = new HashMap<String,Object>();
			fov.put("timeandid",cursor.getString(cursor.getColumnIndex("TIMEANDID")));
		    fov.put("pid",cursor.getString(cursor.getColumnIndex("PID")));
		    fov.put("content",cursor.getString(cursor.getColumnIndex("CONTENT")));
		    fov.put("comments","");
		    fov.put("thimg","");
			fovs.add(fov);
		}
		cursor.close();
		db.close();
		return fovs;
	}
	
	public void delUser(){
		Log.i("db", "delUser");
		db.execSQL("DELETE FROM USER");
		db.close();
	}
	
	/**
	 * Expects map keys "uname", "email" and "Cookies", the last holding a non-null Cookie[]. Only
	 * name, value, path and domain are kept for each cookie. The row is inserted without clearing
	 * USER, and getUser reads only the first row.
	 */
	public void saveUser(HashMap<String,Object> map){
		Log.i("db", "saveUser");
		Cookie[] cks = (Cookie[])map.get("Cookies");
		JSONArray jsonarray = new JSONArray();
		for(Cookie ck:cks){
			JSONObject job = new JSONObject();
			try {
				// org.json's put removes the key when the value is null, so a cookie with a null
				// path or domain is saved without that field.
				job.put("name", ck.getName());
				job.put("value", ck.getValue());
				job.put("path", ck.getPath());
				job.put("domain", ck.getDomain());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonarray.put(job);
		}
		db.execSQL("INSERT INTO USER (USERNAME,USEREMAIL,COOKIES)VALUES(?,?,?)",
        		new Object[]{map.get("uname"),map.get("email"),jsonarray.toString()});
		db.close();
	}
	
	/**
	 * Returns null when USER is empty or the cookie JSON cannot be rebuilt. The email is stored
	 * under the key "eamil".
	 */
	public HashMap<String,Object> getUser(){
		HashMap<String,Object> user = new HashMap<String,Object>();
		Cursor cursor = db.rawQuery("SELECT USERNAME,USEREMAIL,COOKIES FROM USER", null);
		if(cursor.moveToFirst()){
			user.put("uname", cursor.getString(cursor.getColumnIndex("USERNAME")));
			user.put("eamil", cursor.getString(cursor.getColumnIndex("USEREMAIL")));
			String ckstring = cursor.getString(cursor.getColumnIndex("COOKIES"));
			// Closed before parsing because only the cookie string is needed from here on.
			cursor.close();
			db.close();
			try {
				JSONArray jsonarray = new JSONArray(ckstring);
				Cookie[] jcks = new Cookie[jsonarray.length()];
				for(int i=0; i<jsonarray.length(); i++)
				{
					JSONObject job = jsonarray.getJSONObject(i);
					Cookie ck = new Cookie();
					// getString throws JSONException for a missing key, so one cookie saved
					// without a path or domain makes the whole result null.
					ck.setName(job.getString("name"));
					ck.setValue(job.getString("value"));
					ck.setPath(job.getString("path"));
					ck.setDomain(job.getString("domain"));
					jcks[i] = ck;
				}
				user.put("Cookies", jcks);
				return user;
			} catch (JSONException e) {
				user = null;
				e.printStackTrace();
			}
		}else{
			cursor.close();
			db.close();
			user = null;
		}
		return user;
	}
	
	public void addDraft(String imgpath,String content){
		db.execSQL("INSERT INTO DRAFT(IMGPATH,CONTENT)VALUES(?,?)",
        		new Object[]{imgpath,content});
		db.close();		
	}
	
	/**
	 * Newest first; "_id" is included so a caller can pass it back to delDraft.
	 */
	public  ArrayList<HashMap<String,Object>> getDrafts(){
		ArrayList<HashMap<String,Object>> fovs = new ArrayList<HashMap<String,Object>>();
		Cursor cursor = db.rawQuery("SELECT _ID,IMGPATH,CONTENT FROM DRAFT ORDER BY _ID DESC", null);
		while(cursor.moveToNext()){
			HashMap<String,Object> fov = new HashMap<String,Object>();
			fov.put("imgpath",cursor.getString(cursor.getColumnIndex("IMGPATH")));
		    fov.put("content",cursor.getString(cursor.getColumnIndex("CONTENT")));
		    fov.put("_id",cursor.getInt(cursor.getColumnIndex("_ID")));
		    fov.put("comments","");
			fovs.add(fov);
		}
		cursor.close();
		db.close();
		return fovs;
	}
	
	/**
	 * The id is bound as text; the INTEGER PRIMARY KEY column's numeric affinity converts it for
	 * the comparison, so the row still matches.
	 */
	public void delDraft(int _id){
		db.execSQL("DELETE FROM DRAFT WHERE _ID = ?",
        		new String[]{String.valueOf(_id)});
		db.close();
	}
}
