package asia.proxure.shareserver;

import asia.proxure.keepdatatab.util.AppCommon;

import java.util.Calendar;
import java.util.List;

/**
 * A schedule (event), or, from a month query, the AM/PM marks of one day. Date and time fields
 * are numeric text; the share range starts as "0" (self) and the texts as "".
 */
public class ScheduleInfo {

	private String keyID = "";
	private String userId = "";
	private String userName = "";
	private String startYear = "";
	private String startMonth = "";
	private String startDay = "";
	private String beginHour = "";
	private String beginMin = "";
	private String endYear = "";
	private String endMonth = "";
	private String endDay = "";
	private String endHour = "";
	private String endMin = "";
	private boolean allDay = false;
	private String eventDetail = "";
	private String position = "";
	/**
	 * "0" self, "1" departments (share targets 1 to 3), "2" company
	 */
	private String shareRange = "0";
	private String shareTarget1 = "";
	private String shareTarget2 = "";
	private String shareTarget3 = "";
	private String shareRangeDetail = "";
	private boolean editPermission = false;
	/**
	 * Substitute owner (代理); when set it counts as the owner.
	 */
	private CompanionInfo companion = null;
	/**
	 * Accompanying persons (同行者).
	 */
	private List<CompanionInfo> selectCompanion = null;
	private int dayOfMonth = 0;
	private boolean am = false;
	private boolean pm = false;
	private int errorCode = 0;

	public String getKeyID() {
		return keyID;
	}

	public void setKeyID(String keyID) {
		this.keyID = keyID;
	}

	/**
	 * @return the creator
	 */
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return true when the current user made the schedule
	 */
	public boolean isowner() {
		return AppCommon.getUserId().equals(userId);
	}

	public String getStartYear() {
		return startYear;
	}

	public void setStartYear(String startYear) {
		this.startYear = startYear;
	}

	public String getStartMonth() {
		return startMonth;
	}

	public void setStartMonth(String startMonth) {
		this.startMonth = startMonth;
	}

	public String getStartDay() {
		return startDay;
	}

	public void setStartDay(String startDay) {
		this.startDay = startDay;
	}

	public String getBeginHour() {
		return beginHour;
	}

	public void setBeginHour(String beginHour) {
		this.beginHour = beginHour;
	}

	public String getBeginMin() {
		return beginMin;
	}

	public void setBeginMin(String beginMin) {
		this.beginMin = beginMin;
	}

	public String getEndYear() {
		return endYear;
	}

	public void setEndYear(String endYear) {
		this.endYear = endYear;
	}

	public String getEndMonth() {
		return endMonth;
	}

	public void setEndMonth(String endMonth) {
		this.endMonth = endMonth;
	}

	public String getEndDay() {
		return endDay;
	}

	public void setEndDay(String endDay) {
		this.endDay = endDay;
	}

	public String getEndHour() {
		return endHour;
	}

	public void setEndHour(String endHour) {
		this.endHour = endHour;
	}

	public void setEndMin(String endMin) {
		this.endMin = endMin;
	}

	/**
	 * A new Calendar on each call, from the start fields.
	 */
	public Calendar getStartDateTime() {
		return toCalendar(startYear, startMonth, startDay, beginHour, beginMin);
	}

	/**
	 * A new Calendar on each call, from the end fields.
	 */
	public Calendar getEndDateTime() {
		return toCalendar(endYear, endMonth, endDay, endHour, endMin);
	}

	/**
	 * An empty date part stays today's, an empty time part is 0.
	 */
	private static Calendar toCalendar(String year, String month, String day, String hour, String min) {
		Calendar cal = Calendar.getInstance();
		cal.set(toInt(year, cal.get(Calendar.YEAR)), toInt(month, cal.get(Calendar.MONTH) + 1) - 1,
				toInt(day, cal.get(Calendar.DAY_OF_MONTH)), toInt(hour, 0), toInt(min, 0), 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	private static int toInt(String value, int empty) {
		if (value == null || "".equals(value)) {
			return empty;
		}
		return Integer.parseInt(value);
	}

	public boolean isAllDay() {
		return allDay;
	}

	/**
	 * @param isAllDay "1" or "0"
	 */
	public void setIsAllDay(String isAllDay) {
		this.allDay = "1".equals(isAllDay);
	}

	/**
	 * @return the title
	 */
	public String getEventDetail() {
		return eventDetail;
	}

	public void setEventDetail(String eventDetail) {
		this.eventDetail = eventDetail;
	}

	/**
	 * @return the place
	 */
	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getShareRange() {
		return shareRange;
	}

	public void setShareRange(String shareRange) {
		this.shareRange = shareRange;
	}

	public String getShareTarget1() {
		return shareTarget1;
	}

	public void setShareTarget1(String shareTarget1) {
		this.shareTarget1 = shareTarget1;
	}

	public String getShareTarget2() {
		return shareTarget2;
	}

	public void setShareTarget2(String shareTarget2) {
		this.shareTarget2 = shareTarget2;
	}

	public String getShareTarget3() {
		return shareTarget3;
	}

	public void setShareTarget3(String shareTarget3) {
		this.shareTarget3 = shareTarget3;
	}

	/**
	 * @return the share range as the server words it, for display
	 */
	public String getShareRangeDetail() {
		return shareRangeDetail;
	}

	public void setShareRangeDetail(String shareRangeDetail) {
		this.shareRangeDetail = shareRangeDetail;
	}

	public boolean isEditPermission() {
		return editPermission;
	}

	/**
	 * @param editPermission "1" or "0"
	 */
	public void setEditPermission(String editPermission) {
		this.editPermission = "1".equals(editPermission);
	}

	public CompanionInfo getCompanion() {
		return companion;
	}

	public void setCompanion(CompanionInfo companion) {
		this.companion = companion;
	}

	public List<CompanionInfo> getSelectCompanion() {
		return selectCompanion;
	}

	public void setSelectCompanion(List<CompanionInfo> selectCompanion) {
		this.selectCompanion = selectCompanion;
	}

	public int getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	/**
	 * @return true when the day has a schedule in the morning
	 */
	public boolean isAm() {
		return am;
	}

	public void setAm(boolean am) {
		this.am = am;
	}

	/**
	 * @return true when the day has a schedule in the afternoon
	 */
	public boolean isPm() {
		return pm;
	}

	public void setPm(boolean pm) {
		this.pm = pm;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * The POST/PUT body of /SCHEDULE: every field the user edits, with the element names of
	 * XmlAndCsvParser.xmlSchDataParser.
	 */
	public String exportXML() {
		return XmlAndCsvParser.writeBody("Schedule", new String[][] {
				{ "startYear", startYear }, { "startMonth", startMonth }, { "startDay", startDay },
				{ "beginHour", beginHour }, { "beginMin", beginMin },
				{ "endYear", endYear }, { "endMonth", endMonth }, { "endDay", endDay },
				{ "endHour", endHour }, { "endMin", endMin },
				{ "isAllDay", allDay ? "1" : "0" }, { "eventDetail", eventDetail }, { "position", position },
				{ "shareRange", shareRange }, { "shareTarget1", shareTarget1 },
				{ "shareTarget2", shareTarget2 }, { "shareTarget3", shareTarget3 },
				{ "editPermission", editPermission ? "1" : "0" } }, companion, selectCompanion);
	}
}
