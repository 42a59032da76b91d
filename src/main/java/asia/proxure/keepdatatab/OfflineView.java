/*
 * Shows the offline-sync screen with two lists, one for personal folders and one for shared
 * folders, each backed by a static adapter over OfflineService's item lists. A static Handler is
 * handed to OfflineService so background work can post codes. Code 0 reloads both adapters, and
 * the error codes show a dialog on the current activity or a Toast on the service. Each load
 * button checks the network and then queues every item marked offline for download. onCreate must
 * run before a refresh has any effect, because the adapters stay null until then.
 */
package asia.proxure.keepdatatab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.zalrotia.R;

public class OfflineView extends Activity {
	
	/** マイフォルダのリストアダプタ */
	private static OfflineListAdapter adapter = null;
	/** 共有フォルダのリストアダプタ */
	private static OfflineListAdapter shareAdapter = null;
	
	/**
	 * メッセージ処理Handler
	 * 
	 */
	static Handler handler = new Handler()
	{
		@Override
		public void handleMessage( Message msg )
		{
			// A what of 1 forces a null context, so such messages take the Toast path; any other
			// code uses the activity ActivityManager currently holds, if there is one.
			Context showContext = (msg.what != 1 && ActivityManager.currentActivity != null ) ? ActivityManager.currentActivity : null;
			
			// 4093 is rewritten to 409 before the switch so both codes show the same outdated-file
			// message.
			if(msg.what== 4093){
				msg.what = 409;
			}
			switch( msg.what )
			{
				// Re-points each adapter at the service's current lists before notifying; an
				// adapter that was never created is skipped.
				case 0:
					if(adapter != null){
						adapter.setOfflineList(OfflineService.offlineItems);
						adapter.notifyDataSetChanged();
					}
					if(shareAdapter != null){
						shareAdapter.setOfflineList(OfflineService.offlineShareItems);
						shareAdapter.notifyDataSetChanged();
					}
					break;
				case 99:
					// With no activity context the service itself serves as the Toast context; if
					// the service is also null, the message is dropped without output.
					if(showContext != null){
						new AlertDialog.Builder( showContext )
								.setTitle( R.string.offline_dialog_title_error )
								.setMessage( R.string.offline_dialog_message_networkerror )
								.setPositiveButton( R.string.btn_com_ok, null )
								.show();
					} else if (OfflineService.offlineService != null){
						Toast.makeText(OfflineService.offlineService, R.string.offline_dialog_message_networkerror
								, Toast.LENGTH_LONG).show();
					}
					break;
					
				case 404:
					int msgId = R.string.offline_dialog_message_foldernotexist;
					// arg1 == 1 selects the file-not-found text; any other arg1 keeps the
					// folder-not-found text.
					if (msg.arg1 == 1) msgId = R.string.offline_dialog_message_filenotexist;
					if(showContext != null){
						new AlertDialog.Builder( showContext )
								.setTitle( R.string.offline_dialog_title_error )
								.setMessage( msgId )
								.setPositiveButton( R.string.btn_com_ok, null )
								.show();
					} else if (OfflineService.offlineService != null){
						Toast.makeText(OfflineService.offlineService, msgId
								, Toast.LENGTH_LONG).show();
					}
					break;
					
				case 409:
					if(showContext != null){
						new AlertDialog.Builder( showContext )
								.setTitle( R.string.offline_dialog_title_error )
								.setMessage( R.string.offline_dialog_message_fileold )
								.setPositiveButton( R.string.btn_com_ok, null )
								.show();
					} else if (OfflineService.offlineService != null){
						Toast.makeText(OfflineService.offlineService, R.string.offline_dialog_message_fileold
								, Toast.LENGTH_LONG).show();
					}
					break;
					
				case 14:
					if(showContext != null){
						new AlertDialog.Builder( showContext )
								.setTitle( R.string.offline_dialog_title_error )
								.setMessage( R.string.no_sdcard_msg )
								.setPositiveButton( R.string.btn_com_ok, null )
								.show();
					} else if (OfflineService.offlineService != null){
						Toast.makeText(OfflineService.offlineService, R.string.no_sdcard_msg
								, Toast.LENGTH_LONG).show();
					}
					break;
					
				case 13:
					if(showContext != null){
						new AlertDialog.Builder( showContext )
								.setTitle( R.string.offline_dialog_title_error )
								.setMessage( R.string.offline_dialog_message_lotofdata )
								.setPositiveButton( R.string.btn_com_ok, null )
								.show();
					} else if (OfflineService.offlineService != null){
						Toast.makeText(OfflineService.offlineService, R.string.offline_dialog_message_lotofdata
								, Toast.LENGTH_LONG).show();
					}
					break;
				// Unknown codes, including 1, are ignored.
				default:break;
			}
		}
	};

	private Button btnMyFolderLoad;
	private Button btnShareFolderLoad;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.offlinelist);
		
		// Routes the service's refresh and error messages to this class's handler. Being static,
		// the handler outlives this activity instance.
		OfflineService.refreshHandler = handler;
		// Registered under the simple class name; onDestroy removes it under the same key.
		ActivityManager.addActivty(this.getClass().getSimpleName(), this);
		
		if( CommHandler.getActionBar() != null )
		{
			CommHandler.getActionBar().setFolderPath( getString(R.string.top_offline), "offline", false );
		}
		
		TextView txtCheck = (TextView)findViewById(R.id.textCheckIsOver);
		if(!txtCheck.getPaint().isFakeBoldText()){
			txtCheck.getPaint().setFakeBoldText(true);
		}
		
		CheckBox checkBoxCheck = (CheckBox)findViewById(R.id.checkboxCheckIsOver);
		// The checkbox mirrors the stored setting and defaults to checked when the service has no
		// config.
		if (OfflineService.getOfflineConfig() != null) {
			checkBoxCheck.setChecked(
					OfflineService.getOfflineConfig().isShowCheckOverDialog());
		} else {
			checkBoxCheck.setChecked(true);
		}
		checkBoxCheck.setOnClickListener(new View.OnClickListener() {
			// 確認ダイアログ表示設定の切替時
			public void onClick(View v) {
				CheckBox cBox = (CheckBox)v;
				// Each toggle writes straight into the service's shared config object.
				OfflineService.getOfflineConfig().setShowCheckOverDialog(cBox.isChecked());
			}
			
		});

		TextView txtMyFolderLoad = (TextView)findViewById(R.id.txtMyFolderLoad);
		if(!txtMyFolderLoad.getPaint().isFakeBoldText()){
			txtMyFolderLoad.getPaint().setFakeBoldText(true);
		}
		
		TextView txtShareFolderLoad = (TextView)findViewById(R.id.txtShareFolderLoad);
		if(!txtShareFolderLoad.getPaint().isFakeBoldText()){
			txtShareFolderLoad.getPaint().setFakeBoldText(true);
		}
		
		btnMyFolderLoad = (Button)findViewById(R.id.btnMyFolderLoad);
		btnMyFolderLoad.setEnabled(OfflineService.getOfflineConfig().isDisableOfflineMyFolder());
		if(!btnMyFolderLoad.getPaint().isFakeBoldText()){
			btnMyFolderLoad.getPaint().setFakeBoldText(true);
		}
		btnMyFolderLoad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a connection a dialog is shown and nothing is queued.
				if (!CommShowDialog.isNetworkConnected(OfflineView.this)) {
					new AlertDialog.Builder(OfflineView.this)
					.setTitle(R.string.offline_dialog_title_error)
					.setMessage(R.string.offline_dialog_message_networkerror)
					.setPositiveButton(R.string.btn_com_ok, null)
					.show();
					return;
				}
				// Only items whose isOffline() is true are queued; the others are skipped.
				for (OfflineFolderItem item : OfflineService.offlineItems) {
					if (item.isOffline()) {
						OfflineService.pushDownloadItemToQueue(item);
					}
				}
			}
		});
		
		btnShareFolderLoad = (Button)findViewById(R.id.btnShareFolderLoad);
		btnShareFolderLoad.setEnabled(OfflineService.getOfflineConfig().isDisableOfflineShareFolder());
		if(!btnShareFolderLoad.getPaint().isFakeBoldText()){
			btnShareFolderLoad.getPaint().setFakeBoldText(true);
		}
		btnShareFolderLoad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!CommShowDialog.isNetworkConnected(OfflineView.this)) {
					new AlertDialog.Builder(OfflineView.this)
					.setTitle(R.string.offline_dialog_title_error)
					.setMessage(R.string.offline_dialog_message_networkerror)
					.setPositiveButton(R.string.btn_com_ok, null)
					.show();
					return;
				}
				for (OfflineFolderItem item : OfflineService.offlineShareItems) {
					if (item.isOffline()) {
						OfflineService.pushDownloadItemToQueue(item);
					}
				}
			}
		});
		
		ListView lvMyFloder = (ListView)findViewById(R.id.myfolderlist);
		adapter =
			new OfflineListAdapter(this, OfflineService.offlineItems);
		lvMyFloder.setAdapter(adapter);
		
        LinearLayout llMyfolder = (LinearLayout)findViewById(R.id.myfolderLayout);
        // The container height is the sum of each row's measured height plus 1 gap per row. For
        // example, 3 rows of 48 give 3 × 49 = 147, and an empty list gives 0.
        int totalHeight = 0;
        int i = 0;
        int len = adapter.getCount(); 
        for(; i < len; i++) {
            View listItem = adapter.getView(i, null, lvMyFloder);
            // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height
            // regardless of the parent.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight()+1; //1はリストア間の隙間
        }
        // Fixes the container at the summed height so it is tall enough for every row.
        LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, totalHeight);
        llMyfolder.setLayoutParams(pm);
		
		ListView lvShareFloder = (ListView)findViewById(R.id.sharefolderlist);
		shareAdapter =
			new OfflineListAdapter(this, OfflineService.offlineShareItems);
		lvShareFloder.setAdapter(shareAdapter);
		
        LinearLayout llShareffolder = (LinearLayout)findViewById(R.id.sharefolderLayout);
        // Counters from the personal-folder pass are reset and reused for the shared list.
        totalHeight = 0;
        i = 0;
        len = shareAdapter.getCount(); 
        for(; i < len; i++) {
        	View listItem = shareAdapter.getView(i, null, lvShareFloder);
        	listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight()+1; //1はリストア間の隙間
        }
        pm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, totalHeight);
        llShareffolder.setLayoutParams(pm);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Static call made on every resume, including on return from other screens.
		OfflineListAdapter.isTurnOffFromTime();
	}
	
	@Override
	public void onDestroy() {
		// Unregisters with the same key used in onCreate.
		ActivityManager.removeActivty(this.getClass().getSimpleName());
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			// Back clears every activity registered in ActivityManager. It then returns false
			// without calling the superclass, which reports the key as not handled.
			ActivityManager.clearActivty();
			result = false;
		}
 		else
		{
			result = super.onKeyDown( keyCode,event );
		}

		return result;
	}
}
