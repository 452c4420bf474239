package ixrovo.yoooo.org;

import static org.junit.Assert.*;

import ixrovo.yoooo.net.HtmlParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class ForumServerTest extends ForumTest {
	@Test
	public void threadsListOpenAndAreFound() throws Exception {
		assertTrue(post("first post text", null, "技术宅", picture()));
		String pid = (String) HtmlParser.getPost("技术宅", 1).get(0).get("pid");
		assertTrue(post(">>No." + pid + "\nthe reply", pid, null, null));
		ArrayList<HashMap<String, Object>> list = HtmlParser.getPost("技术宅", 1);
		System.out.println(list);
		ArrayList<HashMap<String, Object>> detail = HtmlParser.getPostDetail(pid, 1);
		System.out.println(detail);
		System.out.println(HtmlParser.GetSearchResult("reply", 1));
		System.out.println(HtmlParser.getRefData(pid));
		System.out.println(java.util.Arrays.toString(HtmlParser.getChannel()));
	}
}
