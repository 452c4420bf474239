/*
 * Defines the on-disk schema for the data layer: a channel list with usage counts, user login data
 * with cookies, saved favorites and post drafts. Android calls onCreate when the file does not
 * exist yet, which builds all four tables at version 5 and seeds the channel list. For a file with
 * a lower version it calls onUpgrade, which adds only what that older version lacked. Both paths
 * must end at the same schema, so a schema change needs the constructor's version raised, the
 * change made in onCreate, and a new guarded step in onUpgrade.
 */
package ixrovo.yoooo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's SQLite file "ixrovo.db" at schema version 5. Fresh installs go through onCreate
 * and older files go through onUpgrade.
 */
public class DBOpenHelper extends SQLiteOpenHelper {
	/**
	 * The version 5 passed here must equal the highest oldVersion bound checked in onUpgrade, or
	 * existing files would skip steps.
	 */
	public DBOpenHelper(Context context) {  
        //CursorFactory设置为null,使用默认值  
        super(context, "ixrovo.db", null, 5);  
    }  
	
	/**
	 * Builds the whole version 5 schema in one go, so a fresh install never passes through
	 * onUpgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
        // TITLE is the primary key, so inserting a title that already exists fails; NUMFORTIME is
        // the counter that DBService increments per use and sorts on.
        db.execSQL("CREATE TABLE CHANN (TITLE TEXT PRIMARY KEY NOT NULL,NUMFORTIME INTEGER NOT NULL DEFAULT 0)");
        // Holds the login name, email and the cookie list serialized as JSON text by
        // DBService.saveUser.
        db.execSQL("CREATE TABLE USER (_ID INTEGER PRIMARY KEY AUTOINCREMENT, USERNAME TEXT,USEREMAIL TEXT,COOKIES TEXT)");
        
        // Seeds 46 default channels, each starting with a count of 0 so they begin tied in the
        // usage ordering.
        db.execSQL("INSERT INTO CHANN VALUES ('综合版1',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('欢乐恶搞',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('推理',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('技术宅',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('数码',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('料理',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('都市怪谈',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('音乐',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('体育',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('询问2',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('军武',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('模型',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('貓版',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('考试',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('WIKI',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('动画',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('漫画',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('小说',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('二次创作',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('VOCALOID',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('东方Project',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('游戏',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('LOL',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('DOTA',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('DNF',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('Minecraft',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('MUG',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('MUGEN',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('WOT',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('WOW',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('卡牌桌游',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('怪物猎人',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('索尼',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('任天堂',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('口袋妖怪',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('AC大逃杀',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('一骑当先',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('AC页游王国印记',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('AC页游街机三国',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('AC页游王者召唤',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('AKB',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('cosplay',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('影视',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('摄影',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('值班室',0)");
        db.execSQL("INSERT INTO CHANN VALUES ('声优',0)");
        
        db.execSQL("CREATE TABLE FAVORITES (_ID INTEGER PRIMARY KEY AUTOINCREMENT, TIMEANDID TEXT,PID TEXT,CONTENT TEXT)");
        db.execSQL("CREATE TABLE DRAFT (_ID INTEGER PRIMARY KEY AUTOINCREMENT, IMGPATH TEXT,CONTENT TEXT)");
    }
	
	/**
	 * Each guard is independent, so a file at version 2 runs all three steps (DRAFT, the
	 * NUMFORTIME column, FAVORITES), while one at version 4 only gets DRAFT.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		 if(oldVersion < 5){
			 db.execSQL("CREATE TABLE DRAFT (_ID INTEGER PRIMARY KEY AUTOINCREMENT, IMGPATH TEXT,CONTENT TEXT)");
		 }
		 if(oldVersion < 4){
			 // Existing channel rows receive the default 0 for the new column, because it is NOT
			 // NULL with a DEFAULT.
			 db.execSQL("ALTER TABLE CHANN ADD COLUMN NUMFORTIME INTEGER NOT NULL DEFAULT 0");  
		 }
		 if(oldVersion < 3){
			 db.execSQL("CREATE TABLE FAVORITES (_ID INTEGER PRIMARY KEY AUTOINCREMENT, TIMEANDID TEXT,PID TEXT,CONTENT TEXT)");
		 }
    }
}
