package asia.proxure.shareserver;

import asia.proxure.keepdatatab.util.Utility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Source of a chunked upload, a local file or bytes in memory. The content goes in chunks of
 * CHUNK_SIZE, from the write position on: the server's offset at start, its position after a 416.
 */
public class UploadFile {

	/**
	 * 1 MiB, as the download blocks.
	 */
	private static final int CHUNK_SIZE = 1024 * 1024;
	/**
	 * MD5 of no content; CommCore.crypt refuses an empty stream.
	 */
	private static final String EMPTY_MD5 = "d41d8cd98f00b204e9800998ecf8427e";
	private String localPath = null;
	private byte[] content = null;
	private long fileSize;
	private String md5;
	private String fileDate;
	/**
	 * Start of the current chunk.
	 */
	private long writePos = 0;
	/**
	 * The chunk at writePos; null until it is read.
	 */
	private byte[] data = null;

	/**
	 * @param localPath the file to upload; its date is its last modification
	 */
	public UploadFile(String localPath) throws IOException, NoSuchAlgorithmException {
		this.localPath = localPath;
		File file = new File(localPath);
		fileSize = file.length();
		fileDate = Utility.getGMTDate(file.lastModified());
		md5 = (fileSize == 0) ? EMPTY_MD5 : CommCore.crypt(new FileInputStream(file));
	}

	/**
	 * @param content the bytes to upload; their date is now
	 */
	public UploadFile(byte[] content) {
		this.content = content;
		fileSize = content.length;
		fileDate = Utility.getCurrentGMTDate();
		try {
			md5 = (fileSize == 0) ? EMPTY_MD5 : CommCore.crypt(new ByteArrayInputStream(content));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return hex MD5 of the whole content
	 */
	public String getMD5() {
		return md5;
	}

	public String getFileSize() {
		return String.valueOf(fileSize);
	}

	public long getFileSizeL() {
		return fileSize;
	}

	/**
	 * @return the date for the creation and modification headers (GMT)
	 */
	public String getFileDate() {
		return fileDate;
	}

	/**
	 * Starts the chunks again at pos: the next call of next() or getData() reads the chunk there.
	 */
	public void setWritePos(long pos) {
		writePos = pos;
		data = null;
	}

	public long getWritePosL() {
		return writePos;
	}

	/**
	 * Moves to the next chunk: the first call after setWritePos to the chunk at the write
	 * position (an empty one for empty content, so that the file is made), each later call past
	 * the chunk before.
	 *
	 * @return false when the whole content has been passed
	 */
	public boolean next() {
		boolean first = (data == null);
		if (!first) {
			writePos += data.length;
		}
		if (writePos >= fileSize && !(first && fileSize == 0)) {
			return false;
		}
		data = readChunk();
		return true;
	}

	/**
	 * @return the current chunk
	 */
	public byte[] getData() {
		if (data == null) {
			data = readChunk();
		}
		return data;
	}

	public int getDataSizeInt() {
		return getData().length;
	}

	private byte[] readChunk() {
		int size = (int) Math.min(CHUNK_SIZE, fileSize - writePos);
		if (content != null) {
			return Arrays.copyOfRange(content, (int) writePos, (int) writePos + size);
		}
		byte[] chunk = new byte[size];
		try {
			RandomAccessFile file = new RandomAccessFile(localPath, "r");
			try {
				file.seek(writePos);
				file.readFully(chunk);
			} finally {
				file.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return chunk;
	}
}
