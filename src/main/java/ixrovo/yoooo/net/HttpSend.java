/*
 * Sends form posts and cookie-bearing requests with Apache Commons HttpClient. NewPost creates a
 * thread or a reply, with an optional image, using a Cookie array supplied by the caller.
 * getCookie returns cookies in a map under the key Cookies, the same key it reads from its own
 * argument. FovPost and DelPost send favorite add and remove requests to a second host, keyed by
 * device identifiers. Each call builds its own HttpClient, and nothing is shared between calls
 * except what the caller passes back in.
 */
package ixrovo.yoooo.net;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

import tv.avfun.util.lzlist.Utils;

public class HttpSend {
	/**
	 * Sends a multipart form that creates a thread in channel chann when isPost is true, or a
	 * reply to thread pid otherwise. The name, email, title and emotion parts are always sent
	 * empty.
	 */
	public static boolean NewPost(String comment,String pid,String picPath,Cookie[] cks,boolean isPost,String chann,boolean imgflag)
			throws HttpException, IOException { 
		    boolean isneeddel=false;
		    File targetFile = null;
	        PostMethod postMethod ; 
	        // The channel name is URL-encoded as UTF-8 because it becomes the request path, which
	        // resolves against the host set below.
	        if(isPost){postMethod=new PostMethod("/"+URLEncoder.encode(chann,"utf-8")); } 
             else 
            {postMethod = new PostMethod("/t/"+pid);}
            StringPart sp1=new StringPart("name", "", "utf-8");
            StringPart sp2=new StringPart("email", "", "utf-8");
            StringPart sp3=new StringPart("title", "","utf-8");
            StringPart sp4=new StringPart("emotion", "", "utf-8");
            StringPart sp5=new StringPart("content", comment, "utf-8");
            RequestEntity entity;
            if (picPath!=null)
            { targetFile=new File(picPath);
	            // A file over 2*1024*1024 = 2,097,152 bytes is replaced by the copy returned from
	            // Utils.compressImageFile. isneeddel marks that copy for deletion once the request
	            // ends.
	            if(targetFile.length()>2*1024*1024){
	            	targetFile=Utils.compressImageFile(picPath);
	            	isneeddel=true;
	            }
            FilePart fp = new FilePart("file", targetFile.getName(),targetFile);
            // The imgFlag part carries the opposite of imgflag: true sends "false", and false
            // sends "true".
            if(imgflag){
            StringPart sp6=new StringPart("imgFlag", "false", "utf-8");
            entity = new MultipartRequestEntity(new Part[]{sp1,sp2,sp3,sp4,sp5,fp,sp6}, postMethod.getParams());
            }
            else{
            StringPart sp6=new StringPart("imgFlag", "true", "utf-8");
            entity = new MultipartRequestEntity(new Part[]{sp1,sp2,sp3,sp4,sp5,fp,sp6}, postMethod.getParams());
            }
            }
            else
            {entity = new MultipartRequestEntity(new Part[]{sp1,sp2,sp3,sp4,sp5}, postMethod.getParams());}
            postMethod.setRequestEntity(entity); 
            HttpClient client = new HttpClient();
            // The supplied cookies go out in one Cookie header under the lenient compatibility
            // policy. setHost makes the relative path above resolve to port 80 over plain HTTP.
            client.getParams().setParameter("http.protocol.single-cookie-header",true);
     		client.getParams().setCookiePolicy("compatibility");
            client.getHostConfiguration().setHost("h.acfun.tv", 80, "http");
            HttpState state = new HttpState();
     		state.addCookies(cks);
     		client.setState(state);
            int status;
            try {
            status = client.executeMethod(postMethod); 
            System.out.println(postMethod.getResponseBodyAsString()); 
            } finally {
            // releaseConnection and the deletion of the compressed copy run in finally, so they
            // also happen when executeMethod throws.
            postMethod.releaseConnection();
            if(isneeddel&&targetFile!=null)
            targetFile.delete();
            }
            // Any status above 200, including 201, 204 and redirects, returns false; 200 and below
            // return true.
            if(status>200)
            return false;
            else return true;
            } 
	/**
	 * Requests the site root. When umap is given, the Cookie array stored under Cookies is sent;
	 * on success the client's cookie state is returned under that same key, so the result can be
	 * passed back in.
	 */
	public static HashMap<String, Object> getCookie(HashMap<String,Object> umap) throws HttpException, IOException {
		HashMap<String, Object> map =new HashMap<String, Object>();
        GetMethod getMethod=new GetMethod("/");
        HttpClient client = new HttpClient();
        client.getParams().setParameter("http.protocol.single-cookie-header",true);
 		client.getParams().setCookiePolicy("compatibility");
        client.getHostConfiguration().setHost("h.acfun.tv", 80, "http");
        if(umap!=null){
	        Cookie[] cks=(Cookie[]) umap.get("Cookies");
	        HttpState state = new HttpState();
			state.addCookies(cks);
			client.setState(state);
		}
        int status = client.executeMethod(getMethod); 
        getMethod.releaseConnection();
        // On failure the map holds only success=false. On success it also holds the cookies, with
        // uname and email set to empty strings.
        if(status>200){
    	map.put("success",false);
        }
        else {
    	Cookie[] cks=client.getState().getCookies();
    	map.put("success",true);
    	map.put("Cookies", cks);
    	map.put("uname", "");
    	map.put("email", "");
        }
        return map;
	}
	
	
	/**
	 * Posts a favorite entry to a separate host, identified by imei and mac. A null or empty
	 * identifier is sent as the four-letter text null.
	 */
	public static boolean FovPost(String imei,String mac,String pid,String content,String timeanduid) throws Exception, IOException {
		PostMethod postMethod=new PostMethod("/favor");
		HttpClient client = new HttpClient();
		if(imei==null){
			imei="null";
		}else if(imei==""||imei.equals("")){
			imei="null";
		}
		if(mac==null){
			mac="null";
		}else if(mac==""||mac.equals("")){
			mac="null";
		}
			 
		StringPart sp1=new StringPart("imei",imei, "utf-8");
        StringPart sp2=new StringPart("mac", mac, "utf-8");
        StringPart sp3=new StringPart("pid", pid, "utf-8");
        StringPart sp4=new StringPart("content", content, "utf-8");
        StringPart sp5=new StringPart("timeanduid", timeanduid, "utf-8");
        RequestEntity entity=new MultipartRequestEntity(new Part[]{sp1,sp2,sp3,sp4,sp5}, postMethod.getParams());
         postMethod.setRequestEntity(entity);
         client.getHostConfiguration().setHost("favorites-api.example", 80, "http");
         // true is returned whenever executeMethod returns, whatever the status; transport
         // failures reach the caller only as exceptions.
         client.executeMethod(postMethod);
         postMethod.releaseConnection();
         return true;
	}
    /**
     * Sends a remove-favorite request with the same identifier handling as FovPost. HttpException
     * and IOException are caught and printed, so the caller gets no failure signal.
     */
    public static void DelPost(String imei,String mac,String pid){
    	try{
    	PostMethod postMethod=new PostMethod("/delfavor");
		HttpClient client = new HttpClient();
		if(imei==null){
			imei="null";
		}else if(imei==""||imei.equals("")){
			imei="null";
		}
		if(mac==null){
			mac="null";
		}else if(mac==""||mac.equals("")){
			mac="null";
		}
         StringPart sp1=new StringPart("imei",imei, "utf-8");
         StringPart sp2=new StringPart("mac", mac, "utf-8");
         StringPart sp3=new StringPart("pid", pid, "utf-8");
         RequestEntity entity=new MultipartRequestEntity(new Part[]{sp1,sp2,sp3}, postMethod.getParams());
         postMethod.setRequestEntity(entity);
         client.getHostConfiguration().setHost("favorites-api.example", 80, "http");
         client.executeMethod(postMethod);
         postMethod.releaseConnection();
    	}catch(HttpException e){
    		e.printStackTrace();
    	}catch(IOException ie){
    		ie.printStackTrace();
    	}
    }

}
