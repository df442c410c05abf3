package com.LanmeRio.ImageDownloaderUtils;

import android.content.Context;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The store of page images: one file per URL in the app's own storage folder. The file name is
 * the encoded URL, so different URLs always give different files.
 */
public class MemoryData {
	private File imageDir;

	public MemoryData(Context context) {
		imageDir = new File(context.getFilesDir(), "pages");
		imageDir.mkdirs();
	}

	/**
	 * The file of this URL's image; it need not exist yet.
	 */
	public File getimageFile(String url) {
		try {
			// URLEncoder escapes "/" and ":", so the whole URL becomes one file name in the pages
			// folder and never a sub-path.
			return new File(imageDir, URLEncoder.encode(url, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	public boolean isImagePresent(String url) {
		return getimageFile(url).isFile();
	}

	public void DeleteSingleImage(String url) {
		getimageFile(url).delete();
	}
}
