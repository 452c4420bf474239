package ixrovo.yoooo.org;

import static org.junit.Assert.*;

import ixrovo.yoooo.net.HtmlParser;
import ixrovo.yoooo.net.HttpSend;

import java.util.HashMap;

import org.apache.commons.httpclient.Cookie;
import org.jsoup.HttpStatusException;
import org.junit.Test;

/** The forum's answers as the app's own parsers read them. */
public class ForumServerTest extends ForumTest {
	@Test
	public void aThreadListsWithItsCountPictureAndPoster() throws Exception {
		Cookie[] poster = cookies();
		post(poster, "with a picture", null, "新番", picture());
		post("a reply", "1", null, null);
		HashMap<String, Object> thread = HtmlParser.getPost("新番", 1).get(0);
		assertEquals("with a picture", thread.get("content"));
		assertEquals("1", thread.get("comments"));
		assertEquals("http://staticbbs.acfun.tv/Images/thumb/1.jpg", thread.get("thimg"));
		assertEquals("http://staticbbs.acfun.tv/Images/1.jpg", thread.get("img"));
		assertEquals(HtmlParser.getPostDetail("1", 1).get(0).get("uid"), thread.get("uid"));
		assertTrue(HtmlParser.getPost("新番", 2).isEmpty());
	}

	@Test
	public void refusalsAndMissingPosts() throws Exception {
		Cookie stranger = new Cookie("h.acfun.tv", "userId", "notissued", "/", null, false);
		assertFalse(post(new Cookie[] { stranger }, "no cookie of ours", null, "综合版1", null));
		assertFalse(post("   ", null, "综合版1", null));
		assertFalse(post("no such thread", "7", null, null));
		assertTrue(HtmlParser.getPost("综合版1", 1).isEmpty());
		try {
			HtmlParser.getRefData("7");
			fail();
		} catch (HttpStatusException e) {
			assertEquals(404, e.getStatusCode());
		}
		try {
			HtmlParser.getPostDetail("7", 1);
			fail();
		} catch (HttpStatusException e) {
			assertEquals(404, e.getStatusCode());
		}
	}

	@Test
	public void aFullLastSearchPageAddsNoPage() throws Exception {
		for (int i = 0; i < 15; i++) {
			post("needle " + i, null, "动画", null);
		}
		assertEquals("1", HtmlParser.GetSearchResult("needle", 1).get(14).get("pagesize"));
		assertTrue(HtmlParser.GetSearchResult("needle", 2).isEmpty());
	}

	@Test
	public void aClientKeepsTheCookieItWasGiven() throws Exception {
		HashMap<String, Object> user = HttpSend.getCookie(null);
		Cookie[] again = (Cookie[]) HttpSend.getCookie(user).get("Cookies");
		assertEquals(1, again.length);
		assertEquals(((Cookie[]) user.get("Cookies"))[0].getValue(), again[0].getValue());
	}
}
