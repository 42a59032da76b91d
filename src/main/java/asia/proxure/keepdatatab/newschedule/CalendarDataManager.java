/*
 * Static state shared by the companion-selection screens: which caller to refresh on close, the
 * department list, and the current schedule.
 */
package asia.proxure.keepdatatab.newschedule;

import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.ScheduleInfo;

import java.util.List;

public class CalendarDataManager {

	/** 呼び出し元画面（0: ScheduleListView、それ以外: NCEventListView） **/
	public static int fromWhichView = 0;
	/** 部署リスト **/
	public static List<CommFolderStatusHDP> mBusyoList;
	public static ScheduleInfo currentScheduleInfo;
}
