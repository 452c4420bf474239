// Replacement for tv.avfun's lazy-list image loader (not served by any registry): fetches an image
// off the main thread into the FileCache once, decodes it to fit and shows it on the main thread.
package tv.avfun.util.lzlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
	private static final int SIZE = 320;
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final FileCache fileCache;

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// a recycled view shows only the URL it was given last
		views.put(imageView, url);
		imageView.setImageDrawable(null);
		executor.submit(new Runnable() {
			public void run() {
				final Bitmap bitmap = load(url);
				handler.post(new Runnable() {
					public void run() {
						if (bitmap != null && url.equals(views.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap load(String url) {
		try {
			File f = fileCache.getFile(url);
			if (!f.exists()) {
				File part = new File(f.getPath() + ".part");
				InputStream is = new URL(url).openStream();
				OutputStream os = new FileOutputStream(part);
				byte[] buffer = new byte[8192];
				for (int n; (n = is.read(buffer)) != -1;) {
					os.write(buffer, 0, n);
				}
				os.close();
				is.close();
				part.renameTo(f);
			}
			return Utils.decode(f.getPath(), SIZE);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
