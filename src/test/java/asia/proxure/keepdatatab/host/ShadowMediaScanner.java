package asia.proxure.keepdatatab.host;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaStore;

/**
 * Host side: no media provider runs under Robolectric, so a scan gets no answer and throws. As on
 * a device, a scanned file gets a row of the media store: a capture intent's file: output (apps
 * below API 30) becomes that row's content: URI, and the camera writes the row's file, fileOf(uri).
 */
@Implements(MediaStore.class)
public class ShadowMediaScanner extends ShadowMediaStore {

	private static final List<File> rows = new ArrayList<File>();

	@Implementation
	protected static Uri scanFile(ContentResolver resolver, File file) {
		rows.add(file);
		return MediaStore.Files.getContentUri("external", rows.size());
	}

	/** The file that a row handed out by a scan stands for. */
	public static File fileOf(Uri uri) {
		return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
	}

	@Resetter
	public static void reset() {
		ShadowMediaStore.reset();
		rows.clear();
	}
}
