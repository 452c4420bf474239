/*
 * Ignores the channel and page arguments and returns whatever getDrafts yields from a new
 * DBService opened on the given Context.
 */
package ixrovo.yoooo.loader;

import ixrovo.yoooo.db.DBService;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

public class DataLoderDraft implements Dataloader{
	@Override
	public List<HashMap<String, Object>> getDatas(String chann,int page,Context context)
			throws Exception  {
		DBService db=new DBService(context);
		return db.getDrafts();
	}
}
