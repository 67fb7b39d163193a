/*
 * Maps files to content URIs and back through roots read from res/xml/file_paths, each a name and
 * an absolute directory. getUriForFile picks the first root whose directory holds the file, and
 * getFile reverses the mapping for openFile and query. The roots are parsed again on every call,
 * and inserts, updates and deletes throw.
 */
package com.alrinor.colormeter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/*
 * Serves the files under the roots of res/xml/file_paths as content://<authority>/<root name>/<path>,
 * so that the camera, a viewer or a mail app can be handed one of them.
 */
public class FileProvider extends ContentProvider {

	/* The content URI of a file under one of the roots */
	static Uri getUriForFile(Context context, String authority, File file) {
		String path = file.getAbsolutePath();
		for (String[] root : getRoots(context)) {
			// The trailing "/" stops "/s/Pictures2/x" from matching the root "/s/Pictures".
			if (path.startsWith(root[1] + "/"))
				return new Uri.Builder().scheme("content").authority(authority).appendPath(root[0])
				    .appendEncodedPath(Uri.encode(path.substring(root[1].length() + 1), "/")).build();
		}
		// A file under no root, including when the XML lists no roots at all, is refused here.
		throw new IllegalArgumentException("No root holds " + path);
	}

	/* The name and directory of each root in res/xml/file_paths */
	private static ArrayList<String[]> getRoots(Context context) {
		ArrayList<String[]> roots = new ArrayList<String[]>();
		try {
			XmlResourceParser xp = context.getResources().getXml(R.xml.file_paths);
			while (xp.next() != XmlPullParser.END_DOCUMENT) {
				if (xp.getEventType() != XmlPullParser.START_TAG)
					continue;
				File base;
				String tag = xp.getName();
				// Only these three tags make roots; any other element, such as the enclosing one,
				// is skipped.
				if (tag.equals("external-path"))
					base = Environment.getExternalStorageDirectory();
				else if (tag.equals("external-files-path"))
					base = context.getExternalFilesDir(null);
				else if (tag.equals("files-path"))
					base = context.getFilesDir();
				else
					continue;
				// Without a path attribute the root is the base directory itself.
				String sub = xp.getAttributeValue(null, "path");
				roots.add(new String[] { xp.getAttributeValue(null, "name"),
				                         (sub == null ? base : new File(base, sub)).getAbsolutePath() });
			}
		} catch (Exception e) {
			// Any parse or resource failure becomes an unchecked exception, so a caller never gets
			// a partial list.
			throw new IllegalArgumentException("Failed to read file paths", e);
		}
		return roots;
	}

	/* The file a content URI names */
	private File getFile(Uri uri) throws FileNotFoundException {
		// The first path segment is the root name. The decoded path is "/" + name + "/" + relative
		// path, so skipping name.length() + 2 characters leaves the relative part: "/images/a
		// b.jpg" gives "a b.jpg".
		String name = uri.getPathSegments().get(0);
		for (String[] root : getRoots(getContext())) {
			if (root[0].equals(name))
				return new File(root[1], uri.getPath().substring(name.length() + 2));
		}
		// openFile passes this exception on, while query turns it into a null cursor.
		throw new FileNotFoundException("No file for " + uri);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file;
		try {
			file = getFile(uri);
		} catch (FileNotFoundException e) {
			return null;
		}
		// Only the name and size columns are returned, whatever projection is asked for.
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
		cursor.addRow(new Object[] { file.getName(), file.length() });
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		String path = uri.getPath();
		// The extension is the text after the last dot. With no dot, lastIndexOf gives -1 and the
		// whole path is looked up, which falls back to the generic binary type below.
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1));
		return type != null ? type : "application/octet-stream";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No inserts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No updates");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No deletes");
	}
}
