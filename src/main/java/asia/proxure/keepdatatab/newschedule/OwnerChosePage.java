/*
 * Hosts the owner choice screen: it puts an OwnerPage into fragment2 and serves its fragments'
 * title changes and final choice. closeActivity sends the chosen CompanionInfo to ScheduleListView
 * when CalendarDataManager.fromWhichView is 0, and to NCEventListView otherwise, then finishes.
 */
package asia.proxure.keepdatatab.newschedule;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import asia.proxure.keepdatatab.calendar.ScheduleListView;
import asia.proxure.shareserver.CompanionInfo;

import jp.co.zalrotia.R;

public class OwnerChosePage  extends FragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.owner_chose);
		
		OwnerPage fragment = new OwnerPage();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment2,fragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit(); 
	}
	
	public void closeActivity(CompanionInfo info){
		if (CalendarDataManager.fromWhichView == 0) {
			ScheduleListView.refreshSubstitutionInfo(info);
		} else {
			NCEventListView.refreshSubstitutionInfo(info);
		}
		this.finish();
	}
	
	public void resetTitle(String text){
		setTitle(text);
	}
}
