/*
 * Common contract: a channel or id, page number and Context in, a list of string-keyed maps out.
 */
package ixrovo.yoooo.loader;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

public interface Dataloader {
	public List<HashMap<String, Object>> getDatas(String chann,int page,Context context) throws Exception;
}
