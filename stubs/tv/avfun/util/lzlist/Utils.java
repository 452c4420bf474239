// Replacement for tv.avfun's lazy-list utilities (not served by any registry).
package tv.avfun.util.lzlist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Utils {
	private static final long MAX_BYTES = 2 * 1024 * 1024;

	/** Decodes the picture at path, sampled down by powers of two until its sides fit size. */
	static Bitmap decode(String path, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int scale = 1;
		while (options.outWidth / scale > size || options.outHeight / scale > size) {
			scale *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(path, options);
	}

	/** Writes a new JPEG file under 2 MB made from the picture at path. */
	public static File compressImageFile(String path) throws IOException {
		File out = File.createTempFile("upload", ".jpg");
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int size = Math.max(options.outWidth, options.outHeight);
		do {
			Bitmap bitmap = decode(path, size);
			FileOutputStream os = new FileOutputStream(out);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, os);
			os.close();
			bitmap.recycle();
			size /= 2;
		} while (out.length() >= MAX_BYTES && size > 0);
		return out;
	}
}
