/*
 * Shows the chosen companions by user name and offers three actions: append opens DoppeList to
 * pick a department, close hands the selection to DoppeChosePage.closeActivity, and clear empties
 * everything. The no-argument constructor seeds the selection from the current schedule. The list
 * constructor is used after Doppelganer and merges the new picks with the static
 * DoppeChosePage.copyCompanion, so repeated append rounds accumulate. Close and clear both reset
 * copyCompanion.
 */
package asia.proxure.keepdatatab.newschedule;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import asia.proxure.shareserver.CompanionInfo;

import java.util.ArrayList;
import java.util.List;

import jp.co.zalrotia.R;

@SuppressLint("ValidFragment")
public class DoppePage extends Fragment {
	
	private ListView doppeList;
	private Button appendBtn;
	private Button closeBtn;
	private Button cleanBtn;
	
	private List<String> list;
	
	/**
	 * Static, so every instance shares the adapter from the most recently created view.
	 */
	private static ArrayAdapter<String> adapter;
	
	private List<CompanionInfo> selectCompanion = new ArrayList<CompanionInfo>();
	
	/**
	 * Scratch list of the picks whose user name is not yet in copyCompanion.
	 */
	private List<CompanionInfo> addCompanion = new ArrayList<CompanionInfo>();
	
	public DoppePage(List<CompanionInfo> selectCompanion){
		super();
		if(selectCompanion != null){
			for (CompanionInfo companion : selectCompanion) {
				this.selectCompanion.add(companion);
			}
			// First round: copyCompanion is empty, so the picks are taken as they are and become
			// the accumulated set.
			if(DoppeChosePage.copyCompanion.size() == 0){
				for (CompanionInfo companion : this.selectCompanion) {
					DoppeChosePage.copyCompanion.add(companion);
				}
			}else{
				for (CompanionInfo companion_a : this.selectCompanion) {
					addCompanion.add(companion_a);
				}
				// Drops every pick whose user name already appears in copyCompanion; for example,
				// picks A and B against a copy holding A and C leave addCompanion holding only B.
				for (CompanionInfo companion_a : this.selectCompanion) {
					for (CompanionInfo copions : DoppeChosePage.copyCompanion) {
						if(companion_a.getUser_name().equals(copions.getUser_name())){
							addCompanion.remove(companion_a);
						}
					}
				}
				if(addCompanion.size() != 0){
					for (CompanionInfo copanion : addCompanion) {
						DoppeChosePage.copyCompanion.add(copanion);
					}
				}
				// selectCompanion is rebuilt from copyCompanion, so in the example above it
				// becomes A, C, B.
				this.selectCompanion.clear();
				for (CompanionInfo copanion : DoppeChosePage.copyCompanion) {
					this.selectCompanion.add(copanion);
				}
				
			}
		}
	}
	
	public DoppePage(){
		super();
		this.selectCompanion = CalendarDataManager.currentScheduleInfo.getSelectCompanion();
	}
	
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
            Bundle savedInstanceState) { 
    	
    	View view = inflater.inflate(R.layout.doppelganger, container, false);
    	
    	doppeList = (ListView) view.findViewById(R.id.doppe);
    	appendBtn = (Button) view.findViewById(R.id.append);
    	closeBtn = (Button) view.findViewById(R.id.closes);
    	cleanBtn = (Button) view.findViewById(R.id.cleans);
    	
    	list = new ArrayList<String>();
    	// A null selection shows an empty list.
    	if(selectCompanion != null){
	    	for (int i = 0; i < selectCompanion.size(); i++) {
	    		list.add(selectCompanion.get(i).getUser_name());
			}
    	}
    	
    	adapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.list_item_1, list);
    	doppeList.setAdapter(adapter);
    	
    	appendBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		        DoppeChosePage d_page = (DoppeChosePage) getActivity();
		        String title = d_page.getString(R.string.nc_word_title_select_busyo);
		        d_page.resetTitle(title);
		        DoppeList doppeList = new DoppeList(1);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.fragment2, doppeList);
				transaction.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				// The back stack entry lets DoppeList's cancel pop straight back to this page.
				transaction.addToBackStack("1");
				transaction.commit();
			}
    		
    	});
    	
    	
    	closeBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// copyCompanion is cleared before handing off, so the next session starts a fresh
				// accumulation.
				DoppeChosePage.copyCompanion.clear();
				DoppeChosePage d_page = (DoppeChosePage) getActivity();
				d_page.closeActivity(selectCompanion);
			}
    	});
    	
    	cleanBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clears the displayed names, the selection passed on close and the accumulated
				// set, so a later close returns an empty list.
				list.clear();
				adapter.notifyDataSetChanged();
				if(selectCompanion != null){
					selectCompanion.clear();
				}
				DoppeChosePage.copyCompanion.clear();
			}
    	});
    	
    	return view;
    }
}
