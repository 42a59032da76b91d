/*
 * Lists either department names (tag 1, from CalendarDataManager.mBusyoList read at construction)
 * or companion names (any other tag, from a given list) inside an OwnerChosePage. Tapping a
 * department stores its position, and ReadThread fetches that department's companions off the main
 * thread. ReadThread then posts run_procFinished to the handler, which shows them in a new tag-2
 * OwnerList. Tapping a companion opens an OwnerPage for it, and cancel goes back to an empty
 * OwnerPage.
 */
package asia.proxure.keepdatatab.newschedule;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.CompanionInfo;

import java.util.ArrayList;
import java.util.List;

import jp.co.zalrotia.R;

/**
 * The framework rebuilds fragments through the public no-argument constructor, which here gives a
 * department list.
 */
@SuppressLint("ValidFragment")
public class OwnerList extends Fragment{
	private ListView ownerList;
	private ArrayAdapter<String> adapter;
	private List<String> array = null;
	private OwnerChosePage chosePage;
	private Button canclebtn;
	private int tag;
	private List<CommFolderStatusHDP> mBusyoList;
	private CommPreferences sharePrefs = null;
	private CommCoreSubUser netSubUser = null;
	final Handler m_notify_handler = new Handler();
	private int clickItemTag;
	private List<CompanionInfo> companionList;
	
	public OwnerList(int num){
		this.tag = num;
		this.mBusyoList = CalendarDataManager.mBusyoList;
	}
	
	public OwnerList(){
		this(1);
	}

	/**
	 * mBusyoList is not set here; with any tag other than 1 the view lists companionList's names.
	 */
	public OwnerList(int num,List<CompanionInfo> companionList,String bool){
		this.tag = num;
		this.companionList = companionList;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 
		View view = inflater.inflate(R.layout.owner_list, container, false); 
		
		sharePrefs = new CommPreferences(getActivity().getApplicationContext());
		netSubUser = new CommCoreSubUser(getActivity().getApplicationContext());
		getActivity().getSharedPreferences("info", 0);
		// The host activity must be an OwnerChosePage, or this cast throws ClassCastException.
		chosePage = (OwnerChosePage) getActivity();
		
		array = new ArrayList<String>();
		
		//Department list
		if(tag==1){
			// A null department list leaves the list empty.
			if(mBusyoList!=null){
				for(int i = 0;i<mBusyoList.size();i++){
					CommFolderStatusHDP st = mBusyoList.get(i);
					array.add(st.getName());
				}
			}
		
		
		//Companion list
		}else{
			// For any tag other than 1, companionList must be non-null.
			for(int i = 0; i<companionList.size();i++){
				CompanionInfo com = companionList.get(i);
				array.add(com.getUser_name());
			}
		}
		adapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.list_item_1, array); 

		ownerList = (ListView) view.findViewById(R.id.ownerlist);
		ownerList.setAdapter(adapter);
		
		ownerList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

					//A companion was chosen
					if(tag==2){
						String text = chosePage.getString(R.string.word_title_owner_add);
						chosePage.resetTitle(text);
						
						// The position indexes companionList directly because array was filled
						// from it in the same order.
						OwnerPage fragment = new OwnerPage(companionList.get(position));
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						transaction.replace(R.id.fragment2,fragment);
						transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						transaction.commit();
						
					}
					//A department was chosen
					else{
						String text = chosePage.getString(R.string.nc_word_title_select_user);
						chosePage.resetTitle(text);
						// Kept in a field because ReadThread reads it later to pick the
						// department's folder id.
						clickItemTag = position;
						// The companion lookup runs on its own thread so the main thread is not
						// blocked.
						new ReadThread().start();
					}
			}
			
		});
		
		
		// Cancel swaps in a fresh OwnerPage without adding to the back stack, so Back does not
		// return to this list.
		canclebtn = (Button) view.findViewById(R.id.cancle);
		canclebtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String text = chosePage.getString(R.string.nc_word_title_select_user);
				chosePage.resetTitle(text);
				OwnerPage fragment = new OwnerPage();
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.fragment2,fragment);
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				transaction.commit(); 
			}
		});
		
		return view;
	}
	
	  private class ReadThread extends Thread {
	        public ReadThread() {
	        }
	        public void run() {
	        	companionList = new ArrayList<CompanionInfo>();
	        	// Asks for the companions of the tapped department, using the stored kigyo key and
	        	// that department's folder id.
	        	companionList = netSubUser.getCompanion(sharePrefs.getKigyoKey(), mBusyoList.get(clickItemTag).getFolderId());
	        	// m_notify_handler was created with this fragment, so run_procFinished runs on
	        	// that thread's looper, where fragment transactions belong.
	        	m_notify_handler.post(run_procFinished);	 
	        }
	    };
	      
	    /**
	     * Select a department after further acquired a list of substitute
	     */
	    final Runnable run_procFinished = new Runnable() {
	        // Replaces the department list with a companion list (tag 2) and adds it to the back
	        // stack, so Back returns to the departments. Nothing is shown once cancel or closing
	        // the screen has taken this list away; a screen in the background still gets it.
	        public void run() {
				if (!isAdded()) {
					return;
				}
				// The "1" argument is not read by that constructor; only the tag and the fetched
				// list matter.
				OwnerList fragment = new OwnerList(2,companionList,"1");
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.fragment2,fragment);
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				transaction.addToBackStack("1");
				// Unlike commit, commitAllowingStateLoss does not throw when the activity has
				// already saved its state.
				transaction.commitAllowingStateLoss();
	        } ;
	    };
}
