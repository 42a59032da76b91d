/*
 * Feeds an ExpandableListView with schedule entries grouped by day. Each group is a header
 * ScheduleInfo whose start date labels the day, and its children come from the list at the same
 * index in eventDataList. Header rows show a localized date and weekday, coloured for Sunday,
 * Saturday and today. Event rows show a time label, owner and substitute names, detail and
 * position text, companions, and an edit-permission icon. Row clicks and long clicks go to the
 * OnClickListener given to setClickListener, and refreshData swaps both lists and redraws.
 */
package asia.proxure.keepdatatab.newschedule;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ParseException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CompanionInfo;
import asia.proxure.shareserver.ScheduleInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.zalrotia.R;

public class NCEventListAdapter extends BaseExpandableListAdapter {
	
	/**
	 * Receives the group and child positions of the event row that was tapped or long-pressed.
	 */
	public static interface OnClickListener{
		
		//セルクリックイベント
		public void onClickListener(int groupPosition, int childPosition);
		
		//セルロングクリックイベント
		public void onLongClickListener(int groupPosition, int childPosition);
	}
	
	private Context mContext;
	Calendar newCalendar;
	/**
	 * One entry per group, parallel to eventDataList: index i here labels the events at index i
	 * there, so eventDataList needs at least as many entries as this list.
	 */
	private List<ScheduleInfo> headerDataList;
	private List<List<ScheduleInfo>> eventDataList;
	private LayoutInflater inflater;
	private OnClickListener mClickListener;
	private CommPreferences sharePrefs = null;

	public NCEventListAdapter(Context mContext, List<ScheduleInfo> h, List<List<ScheduleInfo>> e, ExpandableListView listView, NCEventListView ncEventList) {
		this.mContext = mContext;
		headerDataList = h;
		eventDataList = e;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		sharePrefs = new CommPreferences(mContext);
		
		Calendar currentCalendar = Calendar.getInstance();
		long next_week = currentCalendar.getTimeInMillis() + (60 * 60 * 24 * 7);
	}
	
	public void setClickListener(OnClickListener listener){
		this.mClickListener = listener;
	}

	/**
	 * Both lists are replaced together so group indexes stay in step; notifyDataSetChanged makes
	 * the list rebuild every row from the new data.
	 */
	public void refreshData(List<ScheduleInfo> h, List<List<ScheduleInfo>> e) {
		headerDataList = h;
		eventDataList = e;
		this.notifyDataSetChanged();
	}

	@Override
	public ScheduleInfo getChild(int groupPosition, int childPosition) {
		return eventDataList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which matches hasStableIds returning false, because a refresh
		// can put other data at the same position.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The hd row layout is used only when the stored screen is exactly 752 high and 1280
			// wide; any other size gets the default row.
			if( (sharePrefs.getScreenHeight() == 752) && (sharePrefs.getScreenWidth() ==1280))
				convertView = inflater.inflate(R.layout.event_list_row_hd, null);
			else
				convertView = inflater.inflate(R.layout.event_list_row, null);
		}
		
		final ScheduleInfo schItem = getChild(groupPosition, childPosition);
		
		Calendar currentCalendar = Calendar.getInstance();
		ScheduleInfo headerItem = getGroup(groupPosition);
		// The header's date strings are compared with today's date. Calendar.MONTH counts from 0,
		// so one is added: a header month of 3 matches Calendar.MONTH 2.
		if (Integer.valueOf(headerItem.getStartYear()) == currentCalendar
				.get(Calendar.YEAR)
				&& Integer.valueOf(headerItem.getStartMonth()) == currentCalendar
						.get(Calendar.MONTH)
						+ 1
				&& Integer.valueOf(headerItem.getStartDay()) == currentCalendar
						.get(Calendar.DAY_OF_MONTH)) {
			convertView.setBackgroundColor(mContext.getResources().getColor(
					R.color.nc_today_cell_bg_color));
		} else {
			convertView.setBackgroundColor(mContext.getResources().getColor(
					R.color.nc_other_cell_bg_color));
		}	
		
		// New handlers are set on every call because a recycled view would otherwise report the
		// positions of the row it last showed. A listener must be set through setClickListener
		// before a row is tapped, since the handlers call it directly.
		convertView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mClickListener.onClickListener(groupPosition, childPosition);
			}
		});
		convertView.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				mClickListener.onLongClickListener(groupPosition, childPosition);
				// Returning true marks the long press as consumed, so no ordinary click follows
				// it.
				return true;
			}
		});
		
		TextView tv;
		
		tv = (TextView) convertView.findViewById(R.id.textView1);
		// All-day events show only the schedule_checkbox label. Other events are labelled by where
		// they sit relative to this group's day.
		if (schItem.isAllDay()) {
			tv.setText(mContext.getString(R.string.schedule_checkbox));
		} else {
			getSchTime(schItem.getStartDateTime(), schItem.getEndDateTime());
			int s_year, e_year;
			int s_month, e_month;
			int s_day, e_day;
			s_year = Integer.valueOf(schItem.getStartYear());
			e_year = Integer.valueOf(schItem.getEndYear());
			s_month = Integer.valueOf(schItem.getStartMonth());
			e_month = Integer.valueOf(schItem.getEndMonth());
			s_day = Integer.valueOf(schItem.getStartDay());
			e_day = Integer.valueOf(schItem.getEndDay());
			String sDate = "";
			// Start and end on the same calendar day gives a plain range such as "09:00 - 10:30".
			if( s_year == e_year && s_month == e_month && s_day == e_day ){
				String sTime = Utility.getDateStr("HH:mm", schItem.getStartDateTime().getTimeInMillis());
				String eTime = Utility.getDateStr("HH:mm", schItem.getEndDateTime().getTimeInMillis());
				
				sDate = sTime + " - " + eTime;
			}else{
				// A multi-day event appears under several day headers. On its start day it shows
				// "09:00 ~", on its end day "~ 18:00", and on any day in between the all-day
				// label.
				switch(isSameDay(schItem, getGroup(groupPosition))){
					case 1:
						sDate = Utility.getDateStr("HH:mm", schItem.getStartDateTime().getTimeInMillis());
						sDate = sDate + " ~";
						break;
					case 2:
						sDate = Utility.getDateStr("HH:mm", schItem.getEndDateTime().getTimeInMillis());
						sDate = "~ " + sDate;
						break;
					default:
						sDate = mContext.getString(R.string.schedule_checkbox);
						break;
				}
			}

			tv.setText(sDate);
		}
		tv.setTextColor(mContext.getResources().getColor(R.color.c_line));

		tv = (TextView) convertView.findViewById(R.id.TextView2);
		tv.setVisibility(View.VISIBLE);

		tv = (TextView) convertView.findViewById(R.id.TextView6);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		CompanionInfo subInfo = schItem.getCompanion();
	    // Without a companion, or with one whose name is empty, TextView6 is cleared and TextView2
	    // shows the schedule's user name. Otherwise TextView6 shows the schedule's user name and
	    // TextView2 the companion's name. Every branch sets both views, so a recycled row keeps
	    // nothing from its earlier entry.
	    if(subInfo==null){
	    	tv.setText("");
	    	TextView ownerID = (TextView) convertView.findViewById(R.id.TextView2);
	    	ownerID.setText(schItem.getUserName());
	    }else{
	    	if(subInfo.getUser_name().equals("")){
    			tv.setText("");
	    		TextView ownerID = (TextView) convertView.findViewById(R.id.TextView2);
    			ownerID.setText(schItem.getUserName());
    		}else{
    			tv.setText(schItem.getUserName());
    			TextView ownerID = (TextView) convertView.findViewById(R.id.TextView2);
    			ownerID.setText(subInfo.getUser_name());
    		}
	    }
		tv = (TextView) convertView.findViewById(R.id.TextView3);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setText(schItem.getEventDetail());
		
		tv = (TextView) convertView.findViewById(R.id.TextView4);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setText(schItem.getPosition());
		
		tv = (TextView) convertView.findViewById(R.id.TextView5);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		List<CompanionInfo> l = schItem.getSelectCompanion();
		if(l!=null){
			String subString = "";
			// Names are joined with "、 " and no separator follows the last one: A, B and C give
			// "A、 B、 C".
			for (int i = 0; i < l.size(); i++) {
				CompanionInfo subData = l.get(i);
				if (i == l.size() - 1) {
					subString += subData.getUser_name();
				} else {
					subString += subData.getUser_name() + "、 ";
				}
			}
			tv.setText(subString);
		}else{
			// Cleared rather than skipped so a recycled row does not keep another event's
			// companions.
			tv.setText("");
		}
		
		// 編集可能か編集不可能かのアイコン
	    ImageView image = (ImageView) convertView.findViewById(R.id.ncCanEdit);
	    // The icon is set only when the inflated row layout has an ncCanEdit view.
	    if(image != null) {
	    	image.setVisibility(View.VISIBLE);
	    	int iconResId = getIconResId(schItem);
	    	image.setImageResource(iconResId);
	    }
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return eventDataList.get(groupPosition).size();
	}

	@Override
	public ScheduleInfo getGroup(int groupPosition) {
		return headerDataList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return headerDataList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.event_header_row, null);
		}

		ScheduleInfo schItem = getGroup(groupPosition);

		TextView tv = (TextView) convertView.findViewById(R.id.timeHeaderView);

		// Set up backgroundColor and timeHead
		setupHeaderBackground(convertView, schItem);

		// A bare number passed to setTextSize is taken as scaled pixels.
		tv.setTextSize(13);

		// The title is built from the header's start year, month and day strings, and the weekday
		// name is worked out from the same date.
		String headTitle = getHeadDataString(schItem.getStartYear(),
				schItem.getStartMonth(), schItem.getStartDay(),
				getTitleDayOfWeek(schItem));
		tv.setText(headTitle);

		// Set up color timeHead
		setupHeaderTitleColor(tv, schItem);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows report themselves unselectable. Taps still reach the listener through the handlers
		// that getChildView sets on each row view.
		return false;
	}

	// "start - end"; the end time carries the date when it falls on another day
	private String getSchTime(Calendar sDateTime, Calendar eDateTime) {
		// The start is always plain HH:mm. The end's format grows with the first field that
		// differs, checked from year to month to day, and Japanese gets a numeric form while other
		// languages get a month-name form.
		String format = "HH:mm";
		String sTime = Utility.getDateStr(format, sDateTime.getTimeInMillis());
		if (sDateTime.get(Calendar.YEAR) != eDateTime.get(Calendar.YEAR)) {
			if (Locale.JAPAN.getLanguage().equals(Locale.getDefault().getLanguage())) {
				format = "yyyy/MM/dd HH:mm";
			} else {
				format = "MMM dd, yyyy HH:mm";
			}
		} else if (sDateTime.get(Calendar.MONTH) != eDateTime.get(Calendar.MONTH)) {
			if (Locale.JAPAN.getLanguage().equals(Locale.getDefault().getLanguage())) {
				format = "MM/dd HH:mm";
			} else {
				format = "MMM dd HH:mm";
			}
		} else if (sDateTime.get(Calendar.DAY_OF_MONTH) != eDateTime
				.get(Calendar.DAY_OF_MONTH)) {
			if (Locale.JAPAN.getLanguage().equals(Locale.getDefault().getLanguage())) {
				format = "MM/dd HH:mm";
			} else {
				format = "MMM dd HH:mm";
			}
		}
		String eTime = Utility.getDateStr(format, eDateTime.getTimeInMillis());

		return sTime + " - " + eTime;
	}
	
	// Icon chosen by share range, ownership and edit permission
	private int getIconResId(ScheduleInfo item) {
	    int iconResId;
	    if("0".equals(item.getShareRange())) {
	      iconResId = R.drawable.ic_green;
	    } else if(item.isowner()) { 
	      if(item.isEditPermission()) {
	        iconResId = R.drawable.ic_green_yellow;
	      } else {
	        iconResId =  R.drawable.ic_green_red;
	      }      
	    } else {
	      if(item.isEditPermission()) {
	        iconResId = R.drawable.ic_yellow;
	      } else {
	        iconResId =  R.drawable.ic_red;
	      }  
	    }
	    return iconResId;
	}
	
	private void setupHeaderBackground(View view, ScheduleInfo schItem) {
		// The month is passed zero-based because dayOfWeek adds one back before parsing.
		int dayOfWeek = dayOfWeek(Integer.parseInt(schItem.getStartYear()),
				Integer.parseInt(schItem.getStartMonth()) - 1,
				Integer.parseInt(schItem.getStartDay()));
		// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so after subtracting one,
		// 0 is Sunday and 6 is Saturday.
		switch (dayOfWeek - 1) {
		case 0:
			view.setBackgroundColor(mContext.getResources().getColor(
					R.color.nc_sunday_color));
			break;
		case 6:
			view.setBackgroundColor(mContext.getResources().getColor(
					R.color.nc_saterday_color));
			break;
		default:
			view.setBackgroundColor(mContext.getResources().getColor(
					R.color.nc_other_color));
			break;
		}
		Calendar currentCalendar = Calendar.getInstance();
		// Today's colour is set last, so it replaces the weekday colour when the header's date is
		// today.
		if (Integer.valueOf(schItem.getStartYear()) == currentCalendar
				.get(Calendar.YEAR)
				&& Integer.valueOf(schItem.getStartMonth()) == currentCalendar
						.get(Calendar.MONTH)
						+ 1
				&& Integer.valueOf(schItem.getStartDay()) == currentCalendar
						.get(Calendar.DAY_OF_MONTH)) {
			view.setBackgroundColor(mContext.getResources().getColor(
					R.color.nc_today_color));
		}
	}

	private void setupHeaderTitleColor(TextView view, ScheduleInfo schItem) {
		int dayOfWeek = dayOfWeek(Integer.parseInt(schItem.getStartYear()),
				Integer.parseInt(schItem.getStartMonth()) - 1,
				Integer.parseInt(schItem.getStartDay()));
		switch (dayOfWeek - 1) {
		case 0:
			view.setTextColor(mContext.getResources().getColor(R.color.col_red));
			break;
		case 6:
			view.setTextColor(mContext.getResources().getColor(
					R.color.nc_blue));
			break;
		default:
			view.setTextColor(mContext.getResources().getColor(R.color.c_black));
			break;
		}
		Calendar currentCalendar = Calendar.getInstance();
		if (Integer.valueOf(schItem.getStartYear()) == currentCalendar
				.get(Calendar.YEAR)
				&& Integer.valueOf(schItem.getStartMonth()) == currentCalendar
						.get(Calendar.MONTH)
						+ 1
				&& Integer.valueOf(schItem.getStartDay()) == currentCalendar
						.get(Calendar.DAY_OF_MONTH)) {
			// White text on today's header replaces the red, blue or black chosen above.
			view.setTextColor(mContext.getResources().getColor(R.color.c_white));
		}
	}

	/**
	 * dmouth is zero-based and turned back into a 1-based month for the "yyyy/MM/dd" text.
	 */
	private int dayOfWeek(int dyear, int dmouth, int dday) {
		SimpleDateFormat simpleDate = new SimpleDateFormat(
				"yyyy/MM/dd");
		Calendar rightNow = Calendar.getInstance();
		try {
			Date date = simpleDate
					.parse(String.valueOf(dyear) + "/" + String.valueOf(dmouth + 1) + "/"
							+ String.valueOf(dday));
			rightNow.setTime(date);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}

		return rightNow.get(Calendar.DAY_OF_WEEK);
	}

	private String getHeadDataString(String year, String month, String day,
			String week) {
		String resultString = "";
		// In Japanese the raw strings are joined into "<month>月<day>日(<weekday>)". Other languages
		// format the date with a resource pattern, and month 5 uses its own pattern.
		if (Locale.JAPAN.getLanguage().equals(Locale.getDefault().getLanguage())) {
			resultString = month + "月" + day + "日" + "(" + week + ")";
		} else {
			Calendar cal = Calendar.getInstance();
			// Calendar.set takes a zero-based month, hence the minus one.
			cal.set(Integer.valueOf(year), Integer.valueOf(month) - 1, Integer
					.valueOf(day));
			String format = mContext.getString(R.string.sch_event_title_format);
			if (Integer.valueOf(month) == 5) {
				// 5月の場合
				format = mContext.getString(R.string.sch_event_title_format_may);
			}
			resultString = Utility.getDateStr(format, cal.getTimeInMillis()) + "(" + week + ")";
		}

		return resultString;

	}

	private String getTitleDayOfWeek(ScheduleInfo schItem) {
		String resultString = "";
		int dayOfWeek = dayOfWeek(Integer.parseInt(schItem.getStartYear()),
				Integer.parseInt(schItem.getStartMonth()) - 1,
				Integer.parseInt(schItem.getStartDay()));
		// Maps 0 to 6 (Sunday to Saturday) onto localized names; any other value leaves the result
		// empty.
		switch (dayOfWeek - 1) {
		case 0:
			resultString = mContext.getResources().getString(R.string.nc_sunday);
			break;
		case 1:
			resultString = mContext.getResources().getString(R.string.nc_monday);
			break;
		case 2:
			resultString = mContext.getResources().getString(R.string.nc_tuesday);
			break;
		case 3:
			resultString = mContext.getResources().getString(R.string.nc_wednesday);
			break;
		case 4:
			resultString = mContext.getResources().getString(R.string.nc_thursday);
			break;
		case 5:
			resultString = mContext.getResources().getString(R.string.nc_friday);
			break;
		case 6:
			resultString = mContext.getResources().getString(R.string.nc_saturday);
			break;
		}
		return resultString;

	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}
	
	
	/**
	 * Compares info1's start date, then its end date, with info2's start date. It returns 1 for a
	 * start-day match and 2 for an end-day match, the later check winning if both match, and 0
	 * otherwise. Every date field is parsed with Integer.valueOf, so a non-numeric string throws
	 * NumberFormatException.
	 */
	private int isSameDay(ScheduleInfo info1, ScheduleInfo info2){
		int result = 0;
		int y1, y2, m1, m2, d1, d2;
		
		y1 = Integer.valueOf(info1.getStartYear());
		y2 = Integer.valueOf(info2.getStartYear());
		m1 = Integer.valueOf(info1.getStartMonth());
		m2 = Integer.valueOf(info2.getStartMonth());
		d1 = Integer.valueOf(info1.getStartDay());
		d2 = Integer.valueOf(info2.getStartDay());
		if( y1 == y2 && m1 == m2 && d1 == d2 ){
			result = 1;
		}
		y1 = Integer.valueOf(info1.getEndYear());
		m1 = Integer.valueOf(info1.getEndMonth());
		d1 = Integer.valueOf(info1.getEndDay());
		if( y1 == y2 && m1 == m2 && d1 == d2 ){
			result = 2;
		}
		return result;
	}


	
}
