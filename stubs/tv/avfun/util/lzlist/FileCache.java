// Replacement for tv.avfun's lazy-list image cache (not served by any registry): one file per
// image URL in the app's cache folder.
package tv.avfun.util.lzlist;

import android.content.Context;

import java.io.File;

public class FileCache {
	private final File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	public File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	public void clear() {
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
