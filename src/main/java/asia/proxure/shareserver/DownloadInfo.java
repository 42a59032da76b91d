package asia.proxure.shareserver;

import asia.proxure.keepdatatab.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a download into a local file, making its folder when missing.
 */
public class DownloadInfo {

	private String localPath;
	/**
	 * null when the file could not be opened.
	 */
	private FileOutputStream outStream = null;

	/**
	 * @param localPath file to write
	 * @param append true: add to the file, false: overwrite it
	 */
	public DownloadInfo(String localPath, boolean append) {
		this.localPath = localPath;
		File file = new File(localPath);
		file.getParentFile().mkdirs();
		try {
			outStream = new FileOutputStream(file, append);
			// A new offline copy starts with the 8-byte header that OfflineService.Copy skips.
			if (!append && Utility.isOfflineDownloadFile(localPath)) {
				outStream.write(new byte[8]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return 0: written, 14: no SD card, 13: not enough space, -1: other write error
	 */
	public int writeFile(byte[] data) {
		if (outStream != null) {
			try {
				outStream.write(data);
				return 0;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!Utility.hasSDCard()) {
			return 14;
		}
		if (new File(localPath).getParentFile().getUsableSpace() < data.length) {
			return 13;
		}
		return -1;
	}

	/**
	 * May be called more than once.
	 */
	public void closeFile() {
		if (outStream != null) {
			try {
				outStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			outStream = null;
		}
	}
}
