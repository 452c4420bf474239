/*
 * Checks the rules the screens rest on. It covers the SQLite file ixrovo.db as DBService creates
 * or upgrades it, and DBService's channel, favourite, user and draft calls. It also covers the
 * page count Post_Detail_Activity takes from a reply count, and HtmlParser.countStr. schema()
 * reads the columns straight from the file, so an upgraded database can be compared with a fresh
 * one.
 */
package ixrovo.yoooo.org;

import static org.junit.Assert.*;

import ixrovo.yoooo.db.DBService;
import ixrovo.yoooo.net.HtmlParser;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.httpclient.Cookie;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Rules the screens rest on: the database and page counts. */
public class RulesTest extends ForumTest {
	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Each table's columns with their types, as the database holds them. */
	static String schema() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath("ixrovo.db").getPath(), null, 0);
		StringBuilder schema = new StringBuilder();
		for (String table : new String[] { "CHANN", "USER", "FAVORITES", "DRAFT" }) {
			Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
			while (c.moveToNext()) {
				schema.append(table).append('.').append(c.getString(1)).append(' ').append(c.getString(2)).append(' ');
			}
			c.close();
		}
		db.close();
		return schema.toString();
	}

	@Test
	public void upgradesFromVersions2To4ReachTheFreshSchema() {
		// The first DBService call builds the database fresh, and that schema is the target for
		// every upgrade.
		new DBService(context()).getChanns();
		String fresh = schema();
		for (int version = 2; version <= 4; version++) {
			context().deleteDatabase("ixrovo.db");
			SQLiteDatabase old = context().openOrCreateDatabase("ixrovo.db", 0, null);
			// Each old layout is built by hand. Version 2 lacks NUMFORTIME and FAVORITES, version
			// 3 adds FAVORITES, version 4 also adds NUMFORTIME, and none of them has DRAFT.
			old.execSQL("CREATE TABLE CHANN (TITLE TEXT PRIMARY KEY NOT NULL" + (version >= 4 ? ",NUMFORTIME INTEGER NOT NULL DEFAULT 0" : "") + ")");
			old.execSQL("CREATE TABLE USER (_ID INTEGER PRIMARY KEY AUTOINCREMENT, USERNAME TEXT,USEREMAIL TEXT,COOKIES TEXT)");
			if (version >= 3) {
				old.execSQL("CREATE TABLE FAVORITES (_ID INTEGER PRIMARY KEY AUTOINCREMENT, TIMEANDID TEXT,PID TEXT,CONTENT TEXT)");
			}
			old.execSQL("INSERT INTO CHANN (TITLE) VALUES ('kept')");
			// setVersion stores SQLite's user_version, so the next open finds the database at that
			// old version, and the row 'kept' must survive the upgrade.
			old.setVersion(version);
			old.close();
			assertEquals("kept", new DBService(context()).getChanns().get(0));
			assertEquals("from version " + version, fresh, schema());
		}
	}

	@Test
	public void channelsCountAndOrder() {
		new DBService(context()).addtoChann(new String[] { "新番", "综合版1" });
		new DBService(context()).ChannaddNum("新番");
		// Adding 新番 again and counting the absent 未知 must leave 47 channels, with the counted 新番
		// first.
		new DBService(context()).addtoChann(new String[] { "新番" });
		new DBService(context()).ChannaddNum("未知");
		ArrayList<String> channs = new DBService(context()).getChanns();
		assertEquals("新番", channs.get(0));
		assertEquals(47, channs.size());
	}

	@Test
	public void favouritesUserAndDrafts() {
		new DBService(context()).addFavorites("t1", "5", "first");
		new DBService(context()).addFavorites("t2", "6", "second");
		new DBService(context()).addFavorites("t1", "5", "first");
		// The repeated t1 does not push t2 out of second place. After delFov one favourite
		// remains, so no copy of 5 is left.
		assertEquals("6", new DBService(context()).getFavorites().get(1).get("pid"));
		new DBService(context()).delFov("5");
		assertFalse(new DBService(context()).isFoved("5"));
		assertEquals(1, new DBService(context()).getFavorites().size());

		HashMap<String, Object> user = new HashMap<String, Object>();
		user.put("Cookies", new Cookie[] { new Cookie("h.acfun.tv", "userId", "abc", "/", null, false) });
		user.put("uname", "");
		user.put("email", "");
		new DBService(context()).saveUser(user);
		Cookie cookie = ((Cookie[]) new DBService(context()).getUser().get("Cookies"))[0];
		// The cookie's name, value, domain and path come back from the database as saved.
		assertEquals("userId=abc h.acfun.tv /", cookie.getName() + "=" + cookie.getValue() + " " + cookie.getDomain() + " " + cookie.getPath());

		new DBService(context()).addDraft("", "old");
		new DBService(context()).addDraft("", "new");
		ArrayList<HashMap<String, Object>> drafts = new DBService(context()).getDrafts();
		// Drafts come back newest first, and delDraft takes the Integer _id they carry.
		assertEquals("new", drafts.get(0).get("content"));
		new DBService(context()).delDraft((Integer) drafts.get(0).get("_id"));
		assertEquals("old", new DBService(context()).getDrafts().get(0).get("content"));
	}

	@Test
	public void aThreadsPageCountComesFromItsReplyCount() {
		// A page holds 20 replies, so 40 replies fill 2 pages, 41 need a third, and a missing
		// count gives 1.
		assertEquals(2, pages("40"));
		assertEquals(3, pages("41"));
		assertEquals(1, pages(null));
	}

	@Test
	public void eachCountOfAStringStartsAfresh() {
		assertEquals(2, HtmlParser.countStr("a,b,c", ","));
		// The second call must also give 2, so one count leaves nothing behind for the next.
		assertEquals(2, HtmlParser.countStr("a,b,c", ","));
	}

	static int pages(String comments) {
		Intent intent = new Intent(context(), Post_Detail_Activity.class).putExtra("pid", "9").putExtra("comments", comments);
		return start(Post_Detail_Activity.class, intent).totalpage;
	}
}
