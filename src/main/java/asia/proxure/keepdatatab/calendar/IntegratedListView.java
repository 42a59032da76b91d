/*
 * Shows a mixed activity log (files, folders, schedules, phonebook cards and groups, calls) as a
 * list and opens file entries when tapped. setList wraps the given entries in IntegratedAdapter
 * and installs the click handler, so nothing is shown or clickable until it has been called. The
 * adapter fills a top, middle and bottom text line plus an icon for each entry, switching to
 * call-record fields when fromPbView is true. A tapped picture opens AlbumPageView over all
 * pictures in the same list, while other files go through the shared FilesDownLoadThread, with
 * shortcuts resolved first and their target downloaded afterwards.
 */
package asia.proxure.keepdatatab.calendar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import asia.proxure.keepdatatab.AlbumPageView;
import asia.proxure.keepdatatab.AppBean;
import asia.proxure.keepdatatab.FileInfoListWrapper;
import asia.proxure.keepdatatab.FilesDownLoadThread;
import asia.proxure.keepdatatab.PictureFolderStatus;
import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.FileTypeAnalyzer;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.CommLogStatus;
import asia.proxure.shareserver.CommResultInfo;

import java.util.ArrayList;
import java.util.List;

import jp.co.zalrotia.R;

public class IntegratedListView extends ListView {

	private Context mContext;
	/**
	 * One download helper per view, reused by every click; each click registers its end listener
	 * on this same object.
	 */
	private FilesDownLoadThread fileDownLoad = null;
	/**
	 * Kept alongside the adapter's copy so a picture tap can build the album from every entry, not
	 * just the tapped one.
	 */
	private List<CommLogStatus> mLogList = null;
	private IntegratedAdapter logAdapter = null;
	private AppBean bean;
	
	public IntegratedListView(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
		mContext = _context;
		setItemsCanFocus(true);
		// Requires the application object to be an AppBean; any other application class makes this
		// cast throw.
		bean = (AppBean)mContext.getApplicationContext();
		if (fileDownLoad == null)
			fileDownLoad = new FilesDownLoadThread(_context, bean);
	}
	
	/**
	 * 他用途リスト追加
	 * @param _logList ログステータスリスト
	 */
	public void setList(List<CommLogStatus> _logList, final boolean fromPbView){

		// A null list becomes an empty one, so getCount returns 0 instead of failing.
		if (_logList == null) _logList = new ArrayList<CommLogStatus>();
		mLogList = _logList;

		// Each call builds a new adapter and click listener, replacing whatever a previous call
		// installed.
		logAdapter = new IntegratedAdapter(mContext, _logList);
		logAdapter.setFromPbView(fromPbView);
		setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				CommLogStatus logItem = logAdapter.getItem(position);
				// Only FILE entries whose action is neither "del" nor "move" react to a tap; every
				// other entry is ignored.
				if(logItem.getLogType() != CommLogStatus.Type.FILE
				|| "del".equals(logItem.getAct()) 
				|| "move".equals(logItem.getAct())){
					return;
				}
				
				String fileName = logItem.getName();
				if(FileTypeAnalyzer.isShortCutFolder(fileName)) return; // ショートカットフォルダには未対応
				// A shortcut name such as "photo.jpg.fvrt" becomes "photo.jpg", so the type checks
				// below look at the target's extension.
				if(FileTypeAnalyzer.isShortCut(fileName)){
					// ファイル名取得
					fileName = fileName.replace(".fvrt", "");
				}
				if(FileTypeAnalyzer.isPicture(fileName)){
					// 画像ダウンロード(直接表示)
					FileInfoListWrapper albumWrapper = new FileInfoListWrapper();
					// The returned index is the album page that opens first.
					int pos = albumWrapper.setLogAlbumDatas(mLogList, fileName);
					Intent intent = new Intent(mContext, AlbumPageView.class);
					intent.putExtra("POSITION",pos);
					intent.putExtra("SDCARD", false);
					intent.putExtra("ALBUM_DATALIST",albumWrapper);
					mContext.startActivity(intent);
				}else{
					// Non-picture files are described from the log fields alone, using the
					// resource name as the folder id and marking the user read-only.
					PictureFolderStatus selectItem = new PictureFolderStatus();
					selectItem.setName(logItem.getName());
					selectItem.setFolderId(logItem.getResourceName());
					selectItem.setFileSize4Req(logItem.getSize());
					selectItem.setTimeStamp(logItem.getTimeStamp());
					selectItem.setReadOnlyUser(true);
					if (fileDownLoad == null) {
						fileDownLoad = new FilesDownLoadThread(mContext, bean);	}
					// Checks the original name, not the stripped fileName, to decide whether a
					// shortcut must be resolved first.
					if(logItem.getName().endsWith(".fvrt")){
						fileDownLoad.commShortCutDownLoad(selectItem, 0);
					}else{
						fileDownLoad.commFileDownLoad(selectItem, 0);
					}
					fileDownLoad.setThreadEndListener(new FilesDownLoadThread.OnThreadEndListener(){

						@Override
						public void onThreadEndListener(CommResultInfo resultInfo) {
							// Result code 0 means the shortcut was resolved; the first file info
							// plus the shortcut's full path then identify the real file, which is
							// downloaded with the same helper. Any other code does nothing here.
							if( resultInfo.getResCode() == 0){
								
								PictureFolderStatus item = new PictureFolderStatus();
								item.setFileValues(resultInfo.getFileInfoList().get(0),
										resultInfo.getShortCutFileInfo().getFullPath());
								item.setReadOnlyUser(true);
								fileDownLoad.commFileDownLoad(item, 0);
							}
						}
						// The path-based completion callback is not used by this view.
						@Override
						public void onThreadEndListener(int result,String filePath) {}	
					});	
				}
			}
		});
		setAdapter(logAdapter);
	}

	
	/**
	 * Supplies one row per log entry and decides its texts and icon from log type, action and
	 * resource path.
	 */
	public class IntegratedAdapter extends BaseAdapter  {

		private Context context;
		private LayoutInflater inflater;
		private List<CommLogStatus> logList;
		/**
		 * When true, rows show call-record fields (date, name, number) instead of log action
		 * fields.
		 */
		private boolean fromPbView = false;

		public IntegratedAdapter(Context _context, List<CommLogStatus> _logList) {
			super();
			context = _context;
			logList = _logList;
			inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}


		public void setFromPbView(boolean fromPbView) {
			this.fromPbView = fromPbView;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			
			// A recycled row keeps its old views; every text, the middle line's visibility and the
			// icon are set again below, so no stale content survives.
			if (row == null) {
				row = inflater.inflate(R.layout.list_log_row, null);
			}
			
			CommLogStatus item = getItem(position);
			if (item != null) {
				TextView tv = (TextView)row.findViewById(R.id.toptext);
				tv.setTypeface(Typeface.DEFAULT_BOLD);
				if(fromPbView){
					// An empty format string is passed to convDate for call-record dates.
					tv.setText(Utility.convDate((item).getTelDate(),""));
				}else{
					tv.setText(item.getDispMiddName());

					// The favorites root gets the localized root label instead of its display
					// name.
					if ("/FOLDER/.Favorite.".equals(item.getResourceName())) {
						tv.setText(ResouceValue.rootFavorite(context));
						
					} else if(FileTypeAnalyzer.isShortCut((item.getName()))){
						// Strips the shortcut suffix and then the last extension, e.g.
						// "memo.txt.fvrt" → "memo.txt" → "memo"; a name with no dot left stays as
						// is.
						String name = item.getName().replace(".fvrt", "");
						int pointIdx = name.lastIndexOf(".");
						if(pointIdx != -1){
							name = name.substring(0,pointIdx);
						}
						tv.setText(name);
					}
				}
				
				tv = (TextView)row.findViewById(R.id.middletext);
				tv.setVisibility(View.VISIBLE);
				if(fromPbView){
					tv.setText(item.getTelName());
				}else{
					// The action time is formatted with the log timestamp pattern and shown alone
					// unless the entry is a shared-folder upload.
					final String strActTime = Utility.convDate((item).getActTime(),
							mContext.getString(R.string.timestamp_calendar_log));
					if((item).getResourceName().startsWith("/SHAREFILE/")
							&& (item).getLogType() == CommLogStatus.Type.FILE
							&& "upload".equals(item.getAct())){
						// 共有フォルダのアップロードの場合
						if(AppCommon.getUserId().equals((item).getOwnerID())){
							tv.setText(String.format("%s %s", 
									strActTime, 
									mContext.getString(R.string.upload_sharefile_me)));
						}else{
							tv.setText(String.format("%s %s", strActTime, item.getAuthorName()));	
						}
					}else{
						tv.setText(strActTime);
					}
				}

				tv = (TextView)row.findViewById(R.id.bottomtext);
				if(fromPbView){
					tv.setText(item.getTelNumber());
				}else{
					// Starts from the generic action label; schedules append their position and
					// phonebook cards their first phone number.
					String actionName = getActName((item).getLogType(), (item).getAct());
					if((item).getLogType() == CommLogStatus.Type.SCHEDULE){
						actionName += " " + item.getPosition();
					}else if((item).getLogType() == CommLogStatus.Type.PHONEBOOK){
						actionName += " " + item.getPhoneNumber1();
					}else if((item).getResourceName().startsWith("/SHAREFILE/")
							&& (item).getLogType() == CommLogStatus.Type.FILE
							&& "upload".equals(item.getAct())){
						// 共有フォルダのアップロードの場合
						String[] folderNames = item.getFullPath().split("/");
						if(folderNames.length > 1){
							actionName = String.format(mContext.getString(R.string.log_upload_sharefile), 
									folderNames[1]);
						}
					}
					tv.setText(actionName);
				}
				
				ImageView iv = (ImageView)row.findViewById(R.id.ivFileIcon);
				setLogIcon(iv, item);
			}		

			return row;
		}
		
		@Override
		public int getCount() {
			return logList.size();
		}

		@Override
		public CommLogStatus getItem(int _location) {
			return logList.get(_location);
		}

		@Override
		public long getItemId(int _location) {
			// The id is simply the row position, matching how the click handler looks entries up.
			return _location;
		}

		/**
		 * ログアイコン設定
		 * @param _iv
		 */
		private void setLogIcon(ImageView _iv, CommLogStatus _log) {

			// Each known log type has its own icon; any other type, including ones added later,
			// falls back to icon_unknown.
			if (_log.getLogType() == CommLogStatus.Type.SCHEDULE) {
				_iv.setImageResource(R.drawable.icon_schedule);

			} else if (_log.getLogType() == CommLogStatus.Type.PHONEBOOK) {
				_iv.setImageResource(R.drawable.icon_phonebook);

			} else if (_log.getLogType() == CommLogStatus.Type.PBGROUP) {
				_iv.setImageResource(R.drawable.icon_pbgroup);
				
			} else if (_log.getLogType() == CommLogStatus.Type.CALLOUT) {
				_iv.setImageResource(R.drawable.icon_call);
			
			} else if (_log.getLogType() == CommLogStatus.Type.CALLIN) {
				_iv.setImageResource(R.drawable.icon_incoming);
				
			} else if (_log.getLogType() == CommLogStatus.Type.FOLDER) {
				_iv.setImageResource(R.drawable.icon_folder_log);
				
			} else if (_log.getLogType() == CommLogStatus.Type.FILE) {
				_iv.setImageResource(R.drawable.icon_file_log);
				
			} else {
				_iv.setImageResource(R.drawable.icon_unknown);
			}

		}
		

		/**
		 * アクション名の取得
		 * @param _logType ログタイプ
		 * @param _act アクション
		 * @return アクション名
		 */
		private String getActName(CommLogStatus.Type _logType, String _act) {
			
			// Looks up a label by log type, then action. An unmatched action falls through the
			// later type checks and ends at log_unknown, e.g. FILE with "add" yields the unknown
			// label.
			if (_logType == CommLogStatus.Type.FILE) {
				if ("upload".equals(_act)) {
					return context.getString(R.string.log_upload);
				} else if ("webupload".equals(_act)) {
					return context.getString(R.string.log_webupload);
				} else if ("mod".equals(_act)) {
					return context.getString(R.string.log_modify);
				} else if ("download".equals(_act)) {
					return context.getString(R.string.log_download);
				} else if ("webdownload".equals(_act)) {
					return context.getString(R.string.log_webdownload);
				} else if ("del".equals(_act)) {
					return context.getString(R.string.log_delete);
				} else if ("rename".equals(_act)) {
					return context.getString(R.string.log_rename);
				} else if ("copy".equals(_act)) {
					return context.getString(R.string.log_copy);
				} else if ("move".equals(_act)) {
					return context.getString(R.string.log_move);
				} else if ("mode".equals(_act)) {
					return context.getString(R.string.log_change_permission);
				} else if ("weblink".equals(_act)) {
					return context.getString(R.string.log_share_link);
				} else if ("lock".equals(_act)) {
					return context.getString(R.string.log_lock);
				} else if ("unlock".equals(_act)) {
					return context.getString(R.string.log_unlock);
				} else if ("netprint".equals(_act)) {
					return context.getString(R.string.log_netprint);
				}
			}
			
			if (_logType == CommLogStatus.Type.FOLDER) {
				if ("add".equals(_act)) {
					return context.getString(R.string.log_create);
				} else if ("del".equals(_act)) {
					return context.getString(R.string.log_delete);
				} else if ("rename".equals(_act)) {
					return context.getString(R.string.log_rename);
				} else if ("webuplink".equals(_act)) {
					return context.getString(R.string.log_webuplink);
				} 
			}

			if (_logType == CommLogStatus.Type.SCHEDULE) {
				if ("add".equals(_act)) {
					return context.getString(R.string.log_add_event);
				} else if ("mod".equals(_act)) {
					return context.getString(R.string.log_mod_event);
				} else if ("del".equals(_act)) {
					return context.getString(R.string.log_del_event);
				}
			}
			
			if (_logType == CommLogStatus.Type.PHONEBOOK) {
				if ("add".equals(_act)) {
					return context.getString(R.string.log_add_card);
				} else if ("mod".equals(_act)) {
					return context.getString(R.string.log_mod_card);
				} else if ("del".equals(_act)) {
					return context.getString(R.string.log_del_card);
				}
			}
			
			if (_logType == CommLogStatus.Type.PBGROUP) {
				if ("add".equals(_act)) {
					return context.getString(R.string.log_add_group);
				} else if ("mod".equals(_act)) {
					return context.getString(R.string.log_mod_group);
				} else if ("del".equals(_act)) {
					return context.getString(R.string.log_del_group);
				}
			}

			// Call entries get their label from the type alone; the action string is not
			// consulted.
			if (_logType == CommLogStatus.Type.CALLOUT) {
				return context.getString(R.string.log_outgoing_call);
			} else if (_logType == CommLogStatus.Type.CALLIN) {
				return context.getString(R.string.log_incoming_call);
			}
			
			return context.getString(R.string.log_unknown);
			
		}

	}


}
