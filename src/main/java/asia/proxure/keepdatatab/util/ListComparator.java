package asia.proxure.keepdatatab.util;

import android.content.Context;

import asia.proxure.keepdatatab.OfflineFolderItem;
import asia.proxure.keepdatatab.PictureFolderStatus;
import asia.proxure.shareserver.ScheduleInfo;

import java.text.Collator;
import java.util.Comparator;
import java.util.Date;

/**
 * 一覧の並べ替え
 */
public class ListComparator {

	/**
	 * ファイル一覧: the parent folder entry first, then folders, then files, each in the order of
	 * the sort id (ConstUtils.SORT_BY_*; names for equal keys).
	 */
	public static class FileList implements Comparator<PictureFolderStatus> {
		private final String parentFolderName;
		private final int sortId;

		public FileList(String parentFolderName, int sortId) {
			this.parentFolderName = parentFolderName;
			this.sortId = sortId;
		}

		public int compare(PictureFolderStatus a, PictureFolderStatus b) {
			boolean aParent = parentFolderName.equals(a.getName());
			if (aParent != parentFolderName.equals(b.getName())) {
				return aParent ? -1 : 1;
			}
			if (a.isFolder() != b.isFolder()) {
				return a.isFolder() ? -1 : 1;
			}
			int result;
			switch (sortId) {
			case ConstUtils.SORT_BY_SIZE_ASC:
			case ConstUtils.SORT_BY_SIZE_DESC:
				result = Long.compare(a.getFileSize4Req(), b.getFileSize4Req());
				break;
			case ConstUtils.SORT_BY_DATE_ASC:
			case ConstUtils.SORT_BY_DATE_DESC:
				result = Long.compare(time(a.getGMTDate()), time(b.getGMTDate()));
				break;
			case ConstUtils.SORT_BY_USER_ASC:
			case ConstUtils.SORT_BY_USER_DESC:
				result = text(a.getOwnerName()).compareToIgnoreCase(text(b.getOwnerName()));
				break;
			default:
				result = 0;
			}
			if (result == 0) {
				result = text(a.getName()).compareToIgnoreCase(text(b.getName()));
			}
			// The descending ids are the odd ones: NAME_DESC 101, SIZE_DESC 103, ...
			return sortId % 2 == 1 ? -result : result;
		}

		/**
		 * @param date the server's date; a missing or bad one sorts first
		 */
		@SuppressWarnings("deprecation")
		private static long time(String date) {
			try {
				return new Date(date).getTime();
			} catch (Exception e) {
				return 0;
			}
		}

		private static String text(String s) {
			return s == null ? "" : s;
		}
	}

	/**
	 * スケジュール一覧: by start, then by end.
	 */
	public static class ScheduleList implements Comparator<ScheduleInfo> {

		public int compare(ScheduleInfo a, ScheduleInfo b) {
			int result = a.getStartDateTime().compareTo(b.getStartDateTime());
			return result != 0 ? result : a.getEndDateTime().compareTo(b.getEndDateTime());
		}
	}

	/**
	 * オフラインフォルダ一覧: by name, in the order of the device's language.
	 */
	public static class OfflineList implements Comparator<OfflineFolderItem> {
		private final Collator collator;

		public OfflineList(Context context) {
			collator = Collator.getInstance(context.getResources().getConfiguration().locale);
		}

		public int compare(OfflineFolderItem a, OfflineFolderItem b) {
			return collator.compare(a.getName(), b.getName());
		}
	}
}
