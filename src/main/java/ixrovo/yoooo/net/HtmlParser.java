/*
 * Fetches forum data over HTTP and turns each post into a HashMap with string keys such as
 * content, thimg, img, pid, uid, timeandid, comments and, for paged views, pagesize. JSON
 * endpoints are read through HttpURLConnection and readData, then parsed with org.json. HTML pages
 * are loaded with Jsoup and picked apart by CSS selectors plus regular expressions run over the
 * serialized markup. Every method is static and keeps no state, so calls can be made in any order.
 * Network, parse and missing-element errors propagate to the caller as exceptions, while fields
 * that merely fail to match usually become empty strings.
 */
package ixrovo.yoooo.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlParser {

	/**
	 * Counts non-overlapping occurrences by recursing on the text after each match. Example:
	 * countStr("aaaa","aa") matches at 0 and recurses on "aa", matches again and recurses on "",
	 * which returns 0, giving 2. Recursion depth equals the number of matches.
	 */
	public static int countStr(String str1, String str2){
	   if(str1.indexOf(str2) == -1){
	    return 0;
	   }else if(str1.indexOf(str2) != -1){
	    return 1 + countStr(str1.substring(str1.indexOf(str2) 
	+ str2.length()), str2);
	   }
	    return 0;
	 }
	
	/**
	 * Fetches one page of the JSON thread list for a forum name, URL-encoded as UTF-8, and maps
	 * each element of the model array to one row map.
	 */
	public static ArrayList<HashMap<String,Object>> getPost(String address,int page) throws Exception {
		URL lurl =new URL("http://h.acfun.tv/api/thread/root?forumName="+URLEncoder.encode(address,"utf-8")+"&pn="+page);
		HttpURLConnection conn = (HttpURLConnection) lurl.openConnection();
		// Only the connect phase is bounded, to 6 seconds; no read timeout is set here.
		conn.setConnectTimeout(6 * 1000); 
		String jsonString;
		try {
		// Any status other than 200 aborts before the body is read, and the finally block still
		// disconnects.
		if(conn.getResponseCode()!=200) throw new RuntimeException("请求url失败"); 
		InputStream is = conn.getInputStream();
		jsonString = readData(is, "UTF8");
		} finally {
		conn.disconnect(); 
		}
		ArrayList<HashMap<String, Object>> list=new ArrayList<HashMap<String, Object>>();
		// Parsing can follow the disconnect because readData has already buffered the whole body
		// into a string.
		JSONObject pageJson = new JSONObject(jsonString);
		JSONArray ThreadList=pageJson.getJSONArray("model");
		for (int i=0;i<ThreadList.length();i++){
			HashMap<String, Object> map =new HashMap<String, Object>();
			JSONObject Threads=(JSONObject) ThreadList.get(i);
			map.put("comments",String.valueOf(Threads.get("ResponseCount")));
			// org.json stores a JSON null as JSONObject.NULL, whose equals(null) is true, so this
			// tests for a present image path. The first two characters of the path are dropped
			// before the static host prefix is added.
			if(!Threads.get("ThImageSrc").equals(null)){
			map.put("thimg", "http://staticbbs.acfun.tv/"	+String.valueOf(Threads.get("ThImageSrc")).substring(2));
			}else{
			map.put("thimg", "");
			}
			if(!Threads.get("ImageSrc").equals(null)){
			map.put("img", "http://staticbbs.acfun.tv/"	+String.valueOf(Threads.get("ImageSrc")).substring(2));
			}else{
			map.put("img", "");
			}
			map.put("pid",String.valueOf(Threads.get("ID")));
			String title=Threads.optString("Title");
			String name=Threads.optString("Name");
			// A title or name equal to the compared literal is dropped. Any other value gets a
			// trailing <br/>, so title, name and content render as separate HTML lines.
			if(title.equals("無題")){
				title="";
			}
			else{
				title=title+"<br/>";
			}
			if(name.equals("無名")){
				name="";
			}
			else{
				name=name+"<br/>";
			}
			String content=String.valueOf(Threads.get("Content")).trim();
			content=title+name+content;
			map.put("content",content);
			String uid=String.valueOf(Threads.get("UID"));
			// The cast requires PostDateTime to be a JSON string. For a yyyy-MM-ddTHH:mm:ss value,
			// characters 5 to 16 keep MM-ddTHH:mm, and replacing T gives MM-dd HH:mm. Values
			// shorter than 17 characters throw StringIndexOutOfBoundsException.
			String posttime=(String) Threads.get("PostDateTime");
			posttime=posttime.substring(5, 17).replace("T", " ");
			map.put("timeandid",posttime+" "+uid);
			map.put("uid",uid);
			list.add(map);		
		}
		return list;
	}
	
	/**
	 * Scrapes one page of a thread's HTML. On page 1 the list starts with the opening post, found
	 * by regex; each page then adds one map per reply table, all tagged with the same pagesize.
	 */
	public static ArrayList<HashMap<String,Object>> getPostDetail(String address,int page) throws Exception {
		Connection c = Jsoup.connect("http://h.acfun.tv/t/"+address+"?pn="+page).timeout(6000);
		// Redirects are switched off, so only the response of this exact URL is parsed.
		c.followRedirects(false);
		ArrayList<HashMap<String,Object>> list=new ArrayList<HashMap<String,Object>>();
		Document html=c.get();
		String htmlstring=html.toString();
		String regexp="<a href=\"\\u003Fpn=(\\d+)\">最后页</a>";
		Pattern patternp=Pattern.compile(regexp);
		Matcher matcherp=patternp.matcher(htmlstring);
		String pagesize="";
		if(matcherp.find()){
			pagesize=matcherp.group(1);
		}
		// Only the first page carries the opening post. The lazy pattern spans from the first <hr
		// /> to the end of the next blockquote, and group 1 is that blockquote's inner HTML.
		if(page==1){
			String regex = "<hr />[\\s\\S]*?<blockquote[\\s\\S]*?>([\\s\\S]*?)</blockquote>";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(htmlstring);
			if(matcher.find()){
				HashMap<String, Object> map =new HashMap<String, Object>();
				String group0=matcher.group(0);
				// This drops the leading number and the seconds of the timestamp: for A/B/C D:E:F
				// it keeps B/C D:E. Group 2 is the text between the time and the next space plus
				// bracket, and it is stored as uid too.
				String gregex="</b></font> \\d+/(\\d+/\\d+ \\d+:\\d+):\\d+ (.*) \\[";
				Pattern gpattern=Pattern.compile(gregex);
				Matcher fmatcher=gpattern.matcher(group0);
				if(fmatcher.find()){
					map.put("timeandid", fmatcher.group(1)+" "+fmatcher.group(2));
					map.put("uid", fmatcher.group(2));
				}else{
					map.put("timeandid", "");
					map.put("uid", "");
				}
				map.put("comments", "");
				// The thumbnail and full-image patterns are greedy and unanchored: each captures
				// from the first src or href on a line up to the last quote-border or quote-target
				// on that same line.
				gregex="<img src=\"(.*)\" border";
				gpattern=Pattern.compile(gregex);
				fmatcher=gpattern.matcher(group0);
				if(fmatcher.find()){
					map.put("thimg", fmatcher.group(1));
				}else{
					map.put("thimg", "");
				}
				gregex="<a href=\"(.*)\" target";
				gpattern=Pattern.compile(gregex);
				fmatcher=gpattern.matcher(group0);
				if(fmatcher.find()){
					map.put("img", fmatcher.group(1));
				}else{
					map.put("img", "");
				}
				// On the opening post the thread id itself serves as pid, and comments is empty in
				// every map this method builds.
				map.put("pid", address);
				map.put("content",matcher.group(1).trim());
				map.put("pagesize",pagesize);
				list.add(map);
			}
		}
		
		// Each border=0 table counts as one reply. Every such table needs an a[href] link, an
		// a[href=#] link and a blockquote, because get(0) on an empty Elements throws
		// IndexOutOfBoundsException and aborts the whole page.
		Elements ems=html.select("table[border=0]");
        for(Element em:ems){
		        HashMap<String, Object> map =new HashMap<String, Object>();
		        Elements thimgs=em.select("img[src]");
		        if(thimgs.size()>0){
		        String thimg=thimgs.get(0).attr("src");
		        map.put("thimg", thimg);
		       }else{
		       String thimg="";
		       map.put("thimg", thimg);
		       }
		       Elements imgs=em.select("a[href]");
		       String img=imgs.get(0).attr("href");
		       // A first link counts as the full image only when its href contains Images;
		       // otherwise img is "".
		       if (img.contains("Images")){
		    	   map.put("img", img);
		       }else{
		    	   img="";
		    	   map.put("img", img);
		       }
		       // Unlike the opening-post pattern, this one ends at the report link, so group 2
		       // runs from right after the seconds up to that bracket and keeps any leading
		       // whitespace.
		       String tregex="</b></font>\\s\\d+/(\\d+/\\d+ \\d+:\\d+):\\d+(.*)\\[<a class=\"report\"";
		       Pattern gpattern=Pattern.compile(tregex);
		       Matcher gmatcher=gpattern.matcher(em.html());
		       if(gmatcher.find()){
				map.put("timeandid", gmatcher.group(1)+" "+gmatcher.group(2));
				map.put("uid", gmatcher.group(2));
			}else{
				map.put("timeandid", "");
				map.put("uid", "");
			}
			map.put("comments", "");
		       // The rel attribute of the first href=# link becomes the reply's pid.
		       String rel=em.select("a[href=#]").get(0).attr("rel");
                map.put("pid",rel);
                map.put("pagesize",pagesize);
	            Element elementf=em.select("blockquote").get(0);
		       String content=elementf.html();
		       // collect the ids of quoted posts (">>No.123"), then strip one quote tag and line break per quote
		       String rprex="&gt;(?:&gt;)?(?:No\\.)?(\\d+)";
		       Pattern rppattern=Pattern.compile(rprex);
		       Matcher rpmatcher=rppattern.matcher(content);
		       ArrayList<String> replys=new ArrayList<String>();
		       while(rpmatcher.find()){
		    	   replys.add(rpmatcher.group(1));
		       }
		       // One font and one br are removed per quote found, in document order. For example,
		       // with two quotes, one font and three br, the single font and the first two br are
		       // removed; the index checks skip counts beyond what exists.
		       if(replys.size()>0){
			       Elements ftes=elementf.getElementsByTag("font");
			       if(ftes.size()>0){
		    	   for(int i=0;i<replys.size();i++){
				       if(i<ftes.size()){
				    	   ftes.get(i).remove();	   
				       }			       
			       }
		    	   }
			       Elements bres=elementf.getElementsByTag("br");
			       if(bres.size()>0){
			       for(int i=0;i<replys.size();i++){
			    	   if(i<bres.size()){
			    		   bres.get(i).remove();
			    	   }
			       }
		       }
		       }
		       // The HTML is read again because the removals above changed elementf in place.
		       // replys keeps the quoted ids in document order, duplicates included.
		       content=elementf.html();
               map.put("content", content);
               map.put("replys", replys);
               list.add(map);
        }
		return list;
	}
	
/*	Search	*/
	public static ArrayList<HashMap<String,Object>> GetSearchResult(String word,int page) throws Exception {
		// Searches threads by a UTF-8 URL-encoded keyword and turns each hr-to-blockquote block of
		// the result page into one map. All maps share the computed total page count.
		Connection c = Jsoup.connect("http://h.acfun.tv/thread/search?key="+URLEncoder.encode(word,"utf-8")+"&pn="+page).timeout(6000);
		Document html=c.get();
		String htmlstr=html.toString();
		ArrayList<HashMap<String,Object>> list=new ArrayList<HashMap<String,Object>>();
		// Total pages is the match count divided by 15, rounded up, and defaults to 1 when the
		// count text is absent. For example, 30 gives 2, and 31 gives 2 plus 1, so 3.
		int totalpage=1;
		String countregx="相关记录：(\\d+)\\s条";
		Pattern countpattern=Pattern.compile(countregx);
		Matcher countmatcher=countpattern.matcher(htmlstr);
		if(countmatcher.find()){
			int totalcount=Integer.parseInt(countmatcher.group(1));
			if(totalcount%15==0){
				totalpage=totalcount/15;
			}else{
				totalpage=totalcount/15+1;
	        }
		}

		String regex = "<hr />[\\s\\S]*?<blockquote[\\s\\S]*?>([\\s\\S]*?)</blockquote>";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(htmlstr);
		while(matcher.find()){
			HashMap<String, Object> map =new HashMap<String, Object>();
			String gregex="";
			Pattern gpattern;
			Matcher fmatcher;
			String group0=matcher.group(0);
			// The timestamp is trimmed the same way as in the thread view, but group 2 is greedy
			// to the end of the line, so it holds everything after the seconds.
			gregex="</b></font>\\s\\d+/(\\d+/\\d+\\s\\d+:\\d+):\\d+(.*)";
			gpattern=Pattern.compile(gregex);
			fmatcher=gpattern.matcher(group0);
			if(fmatcher.find()){
				map.put("timeandid", fmatcher.group(1)+" "+fmatcher.group(2));
				map.put("uid", fmatcher.group(2));
			}else{
				map.put("timeandid", "");
				map.put("uid", "");
			}
			
			map.put("comments", "");
			gregex="<img src=\"(.*)\" border";
			gpattern=Pattern.compile(gregex);
			fmatcher=gpattern.matcher(group0);
			if(fmatcher.find()){
				map.put("thimg", fmatcher.group(1));
			}else{
				map.put("thimg", "");
			}
			gregex="<a href=\"(.*)\" target";
			gpattern=Pattern.compile(gregex);
			fmatcher=gpattern.matcher(group0);
			if(fmatcher.find()){
				map.put("img", fmatcher.group(1));
			}else{
				map.put("img", "");
			}
			// pid comes from the /t/<digits> reply link. When that link is absent the map has no
			// pid key at all, rather than an empty string.
			gregex="<a href=\"/t/(\\d+)\">回应</a>";
			gpattern=Pattern.compile(gregex);
			fmatcher=gpattern.matcher(group0);
			if(fmatcher.find()){
				map.put("pid", fmatcher.group(1));
			}
			
			// Search content is stored without trimming.
			String content=matcher.group(1);
			map.put("content",content);
			map.put("pagesize",String.valueOf(totalpage));
			list.add(map);
		}
		return list;
}
/* Search END*/

	public static HashMap<String,Object> getRefData(String pid) throws Exception {
			// Loads a single referenced post by id and reads only the first table row, so a page
			// with no tr throws IndexOutOfBoundsException. The map gets timeandid, pid, content,
			// thimg and img, but no uid.
			Connection c = Jsoup.connect("http://h.acfun.tv/thread/refView?id="+pid).timeout(6000);
			Document html=c.get();
			Elements ems=html.getElementsByTag("tr");
			Element em=ems.get(0);
			HashMap<String,Object> map=new HashMap<String,Object>();
	       String tregex="</b></font>\\s\\d+/(\\d+/\\d+ \\d+:\\d+):\\d+(.*)\\[<a class=\"report\"";
	       Pattern gpattern=Pattern.compile(tregex);
	       Matcher gmatcher=gpattern.matcher(em.html());
	       if(gmatcher.find()){
			map.put("timeandid", gmatcher.group(1)+" "+gmatcher.group(2));
		}else{
			map.put("timeandid", "");
		}
          String rel=em.select("a[href=#]").get(0).attr("rel");
          map.put("pid",rel);
          Element elementf=em.select("blockquote").get(0);
	       String content=elementf.html();
          map.put("content", content);
          String emstr=em.toString();
          // The image patterns here run over the row's outer HTML from toString rather than its
          // inner html, with the same captures as the other parsers.
          gpattern=Pattern.compile("<img src=\"(.*)\" border");
          gmatcher=gpattern.matcher(emstr);
          if(gmatcher.find()){
        	  map.put("thimg", gmatcher.group(1));
          }else{
        	  map.put("thimg", "");
          }
          gpattern=Pattern.compile("<a href=\"(.*)\" target");
          gmatcher=gpattern.matcher(emstr);
          if(gmatcher.find()){
        	  map.put("img", gmatcher.group(1));
          }else{
        	  map.put("img", "");
          }
		return map;
	}

/*get Channel(forum)*/	
	public static String[] getChannel() throws Exception {
		// Downloads a JSON text file and returns its channel array as a String array, converting
		// each element with optString, in array order.
		URL lurl =new URL("http://h.acfun.tv/images/channel2.txt");
		HttpURLConnection conn = (HttpURLConnection) lurl.openConnection();
		conn.setConnectTimeout(6 * 1000); 
		String channel;
		try {
		if(conn.getResponseCode()!=200) throw new RuntimeException("请求url失败");
		channel = readData(conn.getInputStream(), "UTF8");
		} finally {
		conn.disconnect(); 
		}
		JSONObject joj=new JSONObject(channel);
		JSONArray ja=joj.optJSONArray("channel");
		String[] channels=new String[ja.length()];
		for(int i=0;i<ja.length();i++){
			channels[i]=ja.optString(i);
		}
		
		return channels;
	}

	
	/**
	 * Fetches the forum list JSON and walks model, ArrayOfForumGroup and ForumGroup, then each
	 * group's ForumNames.string array. Any of the first levels being missing or empty ends the
	 * call with null, and empty groups are skipped.
	 */
	public static String[] getApiChannel() throws Exception {
		URL lurl =new URL("http://h.acfun.tv/api/Forums");
		HttpURLConnection conn = (HttpURLConnection) lurl.openConnection();
		conn.setConnectTimeout(6 * 1000); 
		String channel;
		try {
		if(conn.getResponseCode()!=200){
			throw new RuntimeException("请求url失败");
		}
		channel = readData(conn.getInputStream(), "UTF8");
		} finally {
		conn.disconnect(); 
		}
		JSONObject joj=new JSONObject(channel);
		if(joj==null||joj.length()<=0){
			return null;
		}
		joj=joj.optJSONObject("model");
		if(joj==null||joj.length()<=0){
			return null;
		}
		joj=joj.optJSONObject("ArrayOfForumGroup");
		if(joj==null||joj.length()<=0){
			return null;
		}
		JSONArray ja=joj.optJSONArray("ForumGroup");
		if(ja==null||ja.length()<=0){
			return null;
		}
		JSONObject joj0;
		JSONArray ja0;
		for(int i=0;i<ja.length();i++){
			joj0=ja.optJSONObject(i);
			if(joj0==null||joj0.length()<=0){
				continue;
			}
			joj0=joj0.optJSONObject("ForumNames");
			if(joj0!=null&&joj0.length()>0){
				ja0=joj0.optJSONArray("string");
				if(ja0!=null&&ja0.length()>0){
					for(int j=0;j<ja0.length();j++){
					}
				}
			}
		}
		return null;
	}
	/*get Channel(forum) END*/

	public static String readData(InputStream inSream, String charsetName) throws Exception {
		// Buffers the whole stream in 1 KB reads and decodes once at the end, so a multi-byte
		// character split across two reads still decodes correctly. Java accepts UTF8 as an alias
		// of UTF-8. Both streams are closed here, so callers must not reuse inSream.
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while((len = inSream.read(buffer)) != -1){
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();
		outStream.close();
		inSream.close();
		return new String(data, charsetName);
	}
}
