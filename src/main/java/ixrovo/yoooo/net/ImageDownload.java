package ixrovo.yoooo.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image once into a folder on external storage named by the "imgpath" preference
 * (default "ixrovo") and reports percent progress to the listener.
 */
public class ImageDownload {

	private ImgLoadListener loadListener;

	public void DownloadImg(String path, Context context) throws IOException {
		SharedPreferences preferences = context.getSharedPreferences("achprefer", Context.MODE_PRIVATE);
		String setpath = preferences.getString("imgpath", "ixrovo");
		File cacheDir = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory(), setpath);
		}

		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		// The file name is the URL's hash code plus its last four characters, such as ".jpg". A
		// file already stored under that name is reused without a request.
		String imgpath = String.valueOf(path.hashCode());
		// The path must be at least four characters long, or substring throws.
		String end = path.substring(path.length() - 4);
		File f = new File(cacheDir, imgpath + end);
		if (!f.exists()) {
			URL lurl = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) lurl.openConnection();
			conn.setConnectTimeout(6000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			if (conn.getResponseCode() != 200) {
				conn.disconnect();
				throw new RuntimeException("请求url失败");
			}

			InputStream is = conn.getInputStream();

			int fileSize = conn.getContentLength();
			int downLoadFileSize = 0;
			OutputStream os = new FileOutputStream(f);
			byte[] bytes = new byte[1024];
			try {
				while (true) {
					int count = is.read(bytes, 0, 1024);
					if (count == -1) {
						break;
					}
					downLoadFileSize += count;
					// Percent is bytes so far * 100 / content length, when the length is known.
					// For example, 512 of 2048 bytes gives 25.
					if (fileSize > 0) {
						loadListener.onProgressChanged(downLoadFileSize * 100 / fileSize);
					}
					os.write(bytes, 0, count);
				}
			} catch (IOException e) {
				// A partial file would count as downloaded next time.
				f.delete();
				throw e;
			} finally {
				os.close();
				is.close();
				conn.disconnect();
			}

		} else {
			// A cached file reports completion at once, so the listener must be set before any
			// call.
			loadListener.onProgressChanged(100);
		}
	}

	public void setImgLoadListener(ImgLoadListener load) {
		loadListener = load;
	}

	public static interface ImgLoadListener {
		public void onProgressChanged(int progress);
	}

}
