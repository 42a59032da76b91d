/*
 * Hosts the companion-selection flow in one container: onCreate shows DoppePage in fragment2, the
 * other fragments swap themselves into that same container, and closeActivity hands the final
 * selection back to the calling screen.
 */
package asia.proxure.keepdatatab.newschedule;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import asia.proxure.keepdatatab.calendar.ScheduleListView;
import asia.proxure.shareserver.CompanionInfo;

import java.util.ArrayList;
import java.util.List;

import jp.co.zalrotia.R;

public class DoppeChosePage extends FragmentActivity {

	/**
	 * Companions gathered across repeated append rounds; DoppePage merges new picks into it by
	 * user name and clears it on close or clear.
	 */
	public static List<CompanionInfo> copyCompanion = new ArrayList<CompanionInfo>(); 

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.owner_chose);
        DoppePage fragment = new DoppePage();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        
        transaction.replace(R.id.fragment2, fragment);
        transaction.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
        
    }
    
    

	public void closeActivity(List<CompanionInfo> selectCompanion) {
		// The result goes to exactly one of the two caller screens before this activity finishes.
		if(CalendarDataManager.fromWhichView == 0){
			ScheduleListView.refreshCompanionInfo(selectCompanion);
		}else{
			NCEventListView.refreshCompanionInfo(selectCompanion);
		}
		this.finish();
	}
    

	public void resetTitle(String title) {
        setTitle(title);
		
	}
    
    
}
