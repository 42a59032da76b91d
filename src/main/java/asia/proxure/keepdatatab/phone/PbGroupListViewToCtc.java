/*
 * Shows a selectable list of phonebook share ranges and passes the tapped entry to a registered
 * OnPbSearchListener. Calling setShareRangeList with null starts a background fetch of the folders
 * under /SHAREFOLDER/. The worker thread builds two fixed entries plus one group entry per folder,
 * then posts a runnable to the handler, which feeds the built list back into setShareRangeList. A
 * non-null list is bound to an internal adapter; the adapter is created once and afterwards only
 * given the new list and refreshed. The result code and the built list are fields shared between
 * the worker and the posted runnable.
 */
package asia.proxure.keepdatatab.phone;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import asia.proxure.keepdatatab.CommShowDialog;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.CommResultInfo;
import asia.proxure.shareserver.PhonebookGroupInfo;

import java.util.ArrayList;
import java.util.List;

import jp.co.zalrotia.R;

public class PbGroupListViewToCtc extends ListView {

	private Context mContext;
	private List<CommFolderStatusHDP> mBusyoList = null;
	private List<PhonebookGroupInfo>mPbGroupList = null;
	private ShareRangeAdapter srAdapter = null;
	private ProgressDialog m_dlgProg = null;
	/**
	 * Created with the view, so runnables posted from the worker thread run on the thread that
	 * constructed this view rather than on the worker.
	 */
	final Handler m_notify_handler= new Handler();
	/**
	 * 0 means success; otherwise it holds the server response code, written by the worker and read
	 * by the finish runnable.
	 */
	private int result = 0;
	private OnPbSearchListener pbSearchListener = null;

	public PbGroupListViewToCtc(Context context, AttributeSet attrs) {
		super(context,attrs);
		mContext = context;
		setCacheColorHint(Color.TRANSPARENT);
		setItemsCanFocus(true);
	}

	public List<PhonebookGroupInfo> getPbGroupList(){
		return mPbGroupList;
	}

	public void setOnPbSearchListener(OnPbSearchListener l) {
		pbSearchListener = l;
	}
	
	/**
	 * With no network only the network dialog appears and nothing is fetched, so the list stays as
	 * it was. A progress dialog that is already open is reused, and the finish runnable dismisses
	 * it.
	 */
	private void getBusyoList() {
		if (!CommShowDialog.isNetworkConnected(mContext)) {
			CommShowDialog.netWorkDialog(mContext);
		}else{
			if (m_dlgProg == null) {
				m_dlgProg = CommShowDialog.showProgDialog(mContext);
			}
			new GetBusyoThread().start();
		}
	}

	/**
	 * Runnable:グループの一覧を取得完了後の処理
	 */
	final Runnable run_procGetBusyoThreadFinished = new Runnable(){
        @Override
		public void run() {
			// 部署一覧取得成功時
			if (result == 0) {
				// The worker always sets mPbGroupList before posting with result 0, so this call
				// binds the list instead of starting another fetch.
				setShareRangeList(mPbGroupList);
		    }
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			// エラー表示
			CommShowDialog dialog = new CommShowDialog(mContext);
			// Also reached on success, with a result of 0.
			dialog.comErrorToast(result);
    	}
	};

    // ///////////////////////////////////////////////////////////////////
    /**
     * thread:部署一覧ヲ取得
     */
    private class GetBusyoThread extends Thread {
    	@Override
		public void run() {
    		
    		CommResultInfo pResultInfo = null;
    		
    		result = 0;
    		CommCoreSubUser netSubUser = new CommCoreSubUser(mContext);
    		result = 0;
    		pResultInfo = netSubUser.getFolderXML("/SHAREFOLDER/", 1 );
    		

    		// A 404 is treated as an empty folder list, so the two fixed entries are still shown.
    		// Any other non-zero code ends the fetch with that code and leaves mPbGroupList as it
    		// was.
    		if (pResultInfo.getResCode() != 0) {
                if (pResultInfo.getResCode() == 404) {
                	mBusyoList = new ArrayList<CommFolderStatusHDP>();
                } else {
                	result = pResultInfo.getResCode();
                    m_notify_handler.post(run_procGetBusyoThreadFinished);
                    return;
                }
            } else {
    			mBusyoList = pResultInfo.getFileInfoList();
    		}
    		
            mPbGroupList = new ArrayList<PhonebookGroupInfo>();
            PhonebookGroupInfo item;

            // The first two entries are fixed: key and share range "2", then key and share range
            // "0". Folder entries follow in server order with share range "1", so three folders
            // give five rows.
            item = new PhonebookGroupInfo();
    		item.setGroupName(mContext.getString(R.string.share_range_kigyou));
    		item.setGroupDetail("");
    		item.setKeyID("2");
    		item.setShareRange("2");
    		mPbGroupList.add(item);

    		item = new PhonebookGroupInfo();
    		item.setGroupName(mContext.getString(R.string.share_range_personal));
    		item.setGroupDetail("");
    		item.setKeyID("0");
    		item.setShareRange("0");
    		mPbGroupList.add(item);
    		
            for(int i=0;i < mBusyoList.size();i++){
            	item = new PhonebookGroupInfo();
        		item.setGroupName(mContext.getString(R.string.group_name_prefix, mBusyoList.get(i).getName()));
        		item.setGroupDetail("");
        		item.setKeyID(mBusyoList.get(i).getFolderId());
        		item.setShareRange("1");
        		// The folder id serves as both key and share target, so a selected group entry
        		// identifies its folder.
        		item.setShareTarget1(mBusyoList.get(i).getFolderId());
        		mPbGroupList.add(item);

            }

            m_notify_handler.post(run_procGetBusyoThreadFinished);
            
    	}

    }

    public void setShareRangeList(List<PhonebookGroupInfo> shareRangeList){
		if(shareRangeList == null){
			getBusyoList();
		}else{
	        // The adapter is reused only when it exists and this view already has an adapter set.
	        // Otherwise a fresh adapter and click listener are installed.
	        if(getAdapter() != null && srAdapter != null){
	    		srAdapter.setPbGroupList(shareRangeList);
	    		srAdapter.notifyDataSetChanged();
	        } else {
		        srAdapter = new ShareRangeAdapter(mContext, shareRangeList);
		        this.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		        @Override
				public void onItemClick(AdapterView<?> parent, View v,
		                        int position, long id) {

		                if (pbSearchListener != null) {
		            			// Reads srAdapter at click time, so after a later reuse the item
		            			// comes from the list most recently passed in.
		            			pbSearchListener.OnSearchListener(srAdapter.getItem(position));
		                }
		            }
		        });
		        setAdapter(srAdapter);
	        }
			
		}
    }

	
	public interface OnPbSearchListener {
		public void OnSearchListener(PhonebookGroupInfo group);
	};


    private class ShareRangeAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<PhonebookGroupInfo> listItems ;

        public void setPbGroupList(List<PhonebookGroupInfo> shareRangeList){
        	// Keeps the caller's list by reference; notifyDataSetChanged must follow, as
        	// setShareRangeList does.
        	listItems = shareRangeList;
        }
        
        public ShareRangeAdapter(Context context,
                List<PhonebookGroupInfo> shareRangeList) {
        	listItems = shareRangeList;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are; each call resets the icon, the top text and
            // the bottom text, so a recycled row shows no stale content.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_noicon_row, null);
            }
            
            FrameLayout flIcon = (FrameLayout)convertView.findViewById(R.id.flIcon);
            flIcon.setVisibility(View.GONE);

            TextView tv = (TextView)convertView.findViewById(R.id.toptext);
            tv.setVisibility(View.GONE);
            
            TextView tv1 = (TextView)convertView.findViewById(R.id.bottomtext);
            tv1.setTypeface(Typeface.DEFAULT_BOLD);
            tv1.setTextSize(16);
            tv1.setText(getItem(position).getGroupName());

            return convertView;
        }

        @Override
		public int getCount() {
            return listItems.size();
        }

        @Override
		public PhonebookGroupInfo getItem(int position) {
            return listItems.get(position);
        }

        @Override
		public long getItemId(int position) {
            // The row position doubles as the id; each item carries its own key separately.
            return position;
        }

    }
}
