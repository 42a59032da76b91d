/*
 * Shows the users of one department folder with checkboxes and collects the checked ones.
 * onCreateView builds an empty adapter. ReadThread then fetches companions for folderId off the UI
 * thread and posts run_procFinished to the handler, which copies them into the adapter's list on
 * the UI thread. Row taps toggle a checkbox and add or remove that companion in selectCompanion.
 * Append passes the picks to a new DoppePage, while cancel returns to a DoppePage seeded from the
 * current schedule.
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
import android.widget.Button;
import android.widget.ListView;

import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CompanionInfo;

import java.util.ArrayList;
import java.util.List;

import jp.co.zalrotia.R;

@SuppressLint("ValidFragment")
public class Doppelganer extends Fragment {
	
	private ListView doppeList;
	private Button cancle;
	private Button appendBtn;
	
	private DoppelganerAdapter adapter;
	/**
	 * Result of the network read, written by ReadThread and read by run_procFinished.
	 */
	private List<CompanionInfo> companionList;
	/**
	 * Backing list of the adapter, filled only through run_procFinished.
	 */
	private List<CompanionInfo> companionInfos;
	private List<CompanionInfo> selectCompanion;

	private CommPreferences sharePrefs = null;
	private CommCoreSubUser netSubUser = null;
	
	/**
	 * Department folder whose users are fetched; it is set only by the one-argument constructor.
	 */
	private String folderId;
	
	public Doppelganer(String folderId) {
		this.folderId = folderId;
	}

	public Doppelganer() {
		super();
	}
	
	/**
	 * Created when the fragment is constructed, so posted runnables run on the thread that built
	 * the fragment.
	 */
	final Handler m_notify_handler = new Handler(); 
 
	  /**
	  * イベント用
	  */
	final Runnable run_procFinished = new Runnable() {

	     public void run() {
	    	 // Copies into companionInfos because the adapter holds that list;
	    	 // notifyDataSetChanged then redraws the rows.
	    	 for (CompanionInfo companion : companionList) {
	    		 companionInfos.add(companion);
			}
	    	 adapter.notifyDataSetChanged();
	     }
	  };
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
            Bundle savedInstanceState) {
    	
        View view  = inflater.inflate(R.layout.owner_list, container, false); 
     	sharePrefs = new CommPreferences(getActivity().getApplicationContext());
    	netSubUser = new CommCoreSubUser(getActivity().getApplicationContext());
        
    	companionInfos = new ArrayList<CompanionInfo>();
    	// The selection starts empty each time the view is created.
    	selectCompanion = new ArrayList<CompanionInfo>();
    	
        cancle = (Button)view.findViewById(R.id.cancle);
        appendBtn = (Button) view.findViewById(R.id.infoappend);
        
        doppeList = (ListView)view.findViewById(R.id.ownerlist);
        adapter = new DoppelganerAdapter(companionInfos, getActivity().getApplicationContext());
        doppeList.setAdapter(adapter);
        
        cancle.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		        DoppeChosePage d_page = (DoppeChosePage) getActivity();
		        String title = d_page.getString(R.string.word_title_companion_add);
		        d_page.resetTitle(title);
		        // Cancel discards the checked users: the new DoppePage builds its list from the
		        // current schedule, not from selectCompanion.
		        DoppePage fragment = new DoppePage();
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.fragment2, fragment);
				transaction.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				transaction.commit();
			}
    	});
        
        appendBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
		        DoppeChosePage d_page = (DoppeChosePage) getActivity();
		        String title = d_page.getString(R.string.word_title_companion_add);
		        d_page.resetTitle(title);
		        // Passing selectCompanion lets DoppePage merge these picks into
		        // DoppeChosePage.copyCompanion.
		        DoppePage fragment = new DoppePage(selectCompanion);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.fragment2, fragment);
				transaction.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				transaction.commit();
			}
        });
        
        doppeList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The row view's tag is cast to ViewHolder to reach its checkbox cb.
				ViewHolder holder = (ViewHolder) arg1.getTag();
				holder.cb.toggle();
				/*记录各行的选中状态*/
				DoppelganerAdapter.getIsSelected().put(arg2, holder.cb.isChecked());
				//记录选中的是哪条数据
				if(holder.cb.isChecked()){
					// arg2 indexes companionInfos directly, since the adapter was built on that
					// list.
					selectCompanion.add(companionInfos.get(arg2));
				}else{
					selectCompanion.remove(companionInfos.get(arg2));
				}
			}
        });
        
        new ReadThread().start();
        
    	return view;
    }

	
  	private class ReadThread extends Thread{
  		public void run(){
  			companionList = new ArrayList<CompanionInfo>();
  			// getCompanion runs on this worker thread rather than on the UI thread, and its result
  			// replaces the empty list.
  			companionList = netSubUser.getCompanion(sharePrefs.getKigyoKey(), folderId);
  			// The adapter list is changed only through the handler, so the update happens on the
  			// handler's thread, not this worker.
  			m_notify_handler.post(run_procFinished);
  		}
  	}

}
