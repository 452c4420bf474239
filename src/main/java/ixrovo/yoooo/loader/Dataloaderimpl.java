/*
 * Passes the forum name and page straight to HtmlParser.getPost and returns its maps; the Context
 * is not used.
 */
package ixrovo.yoooo.loader;

import ixrovo.yoooo.net.HtmlParser;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

public class Dataloaderimpl implements Dataloader{
	@Override
	public List<HashMap<String, Object>> getDatas(String chann,int page,Context context)
			throws Exception  {
		return HtmlParser.getPost(chann,page);
	}
}
