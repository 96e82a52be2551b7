/*
 * Stand-in for io.vov.vitamio.utils.StringUtils (Vitamio player library), which no registry
 * serves. Only the members the app calls: file name without its extension, and the type
 * (extension) named by a URL or path.
 */
package io.vov.vitamio.utils;

public class StringUtils {

	/** "a/b/movie.mp4" gives "a/b/movie"; a name without a dot in its last segment is returned as is. */
	public static String getFileNameNoFormat(String fileName) {
		if (fileName == null) {
			return null;
		}
		int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		int dot = fileName.lastIndexOf('.');
		if (dot > slash) {
			return fileName.substring(0, dot);
		}
		return fileName;
	}

	/**
	 * The extension of the last path segment of a URL or path, lower case, without query or
	 * fragment: "http://h/x/a.MP4?rcode=1" gives "mp4". "" when there is none.
	 */
	public static String patternType(String url) {
		if (url == null) {
			return "";
		}
		String path = url;
		int cut = path.indexOf('?');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		cut = path.indexOf('#');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		String name = path.substring(slash + 1);
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1) {
			return "";
		}
		return name.substring(dot + 1).toLowerCase(java.util.Locale.US);
	}
}
