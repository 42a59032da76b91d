/*
 * Shows phonebook groups as an expandable list with a personal section first, one section per
 * department, and a company-wide section last, and lets the user list, edit, view or delete a
 * group. Groups and departments are loaded on worker threads, which store a status code in the
 * shared result field and post a finishing Runnable through m_notify_handler; that Runnable
 * rebuilds the list on the handler's thread. setPbgList starts a load when either list is missing,
 * and the load calls setPbgList again once both are set. The edit dialog writes its inputs into
 * the selected PhonebookGroupInfo before sending it to the server and puts the old values back if
 * the call fails. One progress dialog is shared by all server calls.
 */
package asia.proxure.keepdatatab.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import asia.proxure.keepdatatab.CommShowDialog;
import asia.proxure.keepdatatab.DialogItemBean;
import asia.proxure.keepdatatab.MyActionBar;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.CommResultInfo;
import asia.proxure.shareserver.PhonebookGroupInfo;

import java.util.ArrayList;
import java.util.List;

import jp.co.zalrotia.R;

/**
 * 電話帳グループ一覧の View
 */
public class PbGroupListView extends ExpandableListView {

	/**
	 * Must be set before setPbgList is called, or setPbgList starts a server load instead of
	 * building the sections.
	 */
	public void setBusyoList(List<CommFolderStatusHDP> busyoList) {
		this.mBusyoList = busyoList;
	}

	/**
	 * Returns null until the first load has finished, and an empty list when the function is
	 * disabled.
	 */
	public List<PhonebookGroupInfo> getPbGroupList() {
		return mPbGroupList;
	}

	private Context mContext;

	private CommPreferences mSharePrefs = null;

	private List<CommFolderStatusHDP> mBusyoList = null; // 部署リスト
	private List<PhonebookGroupInfo> mPbGroupList = null;
	private MyExpandableAdapter exAdapter = null;
	private ProgressDialog m_dlgProg = null;
	/**
	 * A Handler made with no Looper argument is bound to the constructing thread, so the finishing
	 * Runnables posted by the worker threads run there.
	 */
	final Handler m_notify_handler = new Handler();
	/**
	 * Each worker thread writes this code before posting its finishing Runnable, and that Runnable
	 * reads it; 0 means success, and the server codes 401, 404 and 409 get special handling below.
	 */
	private int result = 0; // 処理結果コード

	private OnDialogResultListener dialogResultListener = null;
	private OnPbSearchListener pbSearchListener = null;

	// エレメントダイアログ
	private Spinner spBusyo1; // 部署リスト
	private Spinner spShareRange; // 共有範囲
	private TextView tvBusyo1; // 共有先1ラベル
	private EditText etName; // 名称
	private EditText etComment; // コメント
	private CheckBox cbPermission; // 編集権限
	private Button dlgBtnDelete;
	private Button dlgBtnCancel;
	private Button dlgBtnSave;

	/**
	 * インターフェース・・・ダイアログの結果を伝える
	 */
	public interface OnDialogResultListener {
		/**
		 * ダイアログの結果伝達
		 * @param result 実行結果(0:正常、0以外:エラー)
		 */
		public void OnResultListener(int result);
	}

	/**
	 * インターフェース・・・選択されたPbGroup項目を親に伝える
	 */
	public interface OnPbSearchListener {
		/**
		 * 共有範囲が変更された時の検索時に使用する対象の初期化
		 */
		public void OnSearchKeyInitListener();

		/**
		 * 選択されたPbGroup項目を親に伝える
		 * @param groupPos		選択されたグループの位置
		 * @param pbGroupItem	選択された項目のデータオブジェクト
		 */
		public void OnSearchListener(int groupPos, PhonebookGroupInfo pbGroupItem);
	}

	/**
	 * インターフェース・・・ドロップメニューのクリックを伝える
	 */
	public interface OnMenuClickListener {
		public void onMenuClickListener(View v, int groupPos, int childPos);
	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 */
	public PbGroupListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mSharePrefs = new CommPreferences(context);


		// A cache color hint of 0 lets the list draw without a solid cache background while
		// scrolling.
		this.setCacheColorHint(0);
		this.setItemsCanFocus(true);
		// DEFAULT表示しない
		this.setGroupIndicator(null);
	}

	public void setOnDialogResultListener(OnDialogResultListener listener) {
		dialogResultListener = listener;

	}

	public void setOnPbSearchListener(OnPbSearchListener listener) {
		pbSearchListener = listener;
	}

	/**
	 *  グループの取得
	 */
	private void getPhonebookGroupList() {

		// When offline, only the network dialog is shown; no load starts and the search listener
		// is not told.
		if (!CommShowDialog.isNetworkConnected(mContext)) {
			CommShowDialog.netWorkDialog(mContext);
		} else {
			// When the phonebook/group function is disabled, an empty list is shown and the server
			// is not contacted.
			if (mSharePrefs.isFuncDisable(mSharePrefs.getFuncPBookAndGroup())) {
				// 機能が封鎖されている場合
				mPbGroupList = new ArrayList<PhonebookGroupInfo>();
				setPbgList(mPbGroupList);
			} else {
				// An already showing progress dialog is reused rather than stacked.
				if (m_dlgProg == null) {
					m_dlgProg = CommShowDialog.showProgDialog(mContext);
				}
				// グループ取得スレッド生成
				new getPhonebookGroupThread().start();
			}
			// Runs right after the load is started, so the search key is reset before the new
			// groups arrive.
			if ( pbSearchListener != null ) pbSearchListener.OnSearchKeyInitListener();
		}
	}

	/**
	 * Runs on the handler's thread after the load thread ends, in both the success and the error
	 * case. On result 0 it hands the list to the phonebook list view, reports 0, and rebuilds the
	 * sections. It then always dismisses the progress dialog and passes result to comErrorToast.
	 */
	final Runnable run_procGetPbGroupThreadFinished = new Runnable(){
		@Override
		public void run() {
			if ( result == 0 ) {
				// Requires mContext to be an Activity whose layout contains R.id.lvPhoneBook, or
				// the cast or lookup fails.
				PbListView pbLv = (PbListView)((Activity)mContext).findViewById(R.id.lvPhoneBook);
				pbLv.setPbGroupList(mPbGroupList);
				if ( dialogResultListener != null ) dialogResultListener.OnResultListener(0);

				setPbgList(mPbGroupList);
			}

			if(m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			CommShowDialog dialog = new CommShowDialog(mContext);
			dialog.comErrorToast(result);
		}
	};

	/**
	 *  PbGroup取得スレッド
	 */
	private class getPhonebookGroupThread extends Thread {
		@Override
		public void run() {

			// Cleared first because the field may still hold the code from an earlier save or
			// delete.
			result = 0;
			CommCoreSubUser netSubUser = new CommCoreSubUser(mContext);

			// PbGroup取得
			mPbGroupList = netSubUser.getPhonebookGroup();
			// 取得した情報のエラーチェック（エラーは内容物の数＝１）
			if(mPbGroupList.size() == 1 ){
				// A one-element reply with a nonzero code is an error marker, not a group. Code
				// 404 means there are no groups, so the list is emptied and loading goes on. Any
				// other code, such as 500, goes into result and the thread finishes at once, so
				// the department fetch is skipped and the list is not rebuilt.
				if(mPbGroupList.get(0).getErrorCode() != 0 ){
					if(mPbGroupList.get(0).getErrorCode() == 404 ){
						// データなし=404の場合
						mPbGroupList.clear();
					}else{
						// エラーがある場合実行結果のエラー番号をセット＆表示
						result = mPbGroupList.get(0).getErrorCode();
						m_notify_handler.post(run_procGetPbGroupThreadFinished);
						return;
					}
				}
			}

			// 試用版では部門共有のグループを除外する
			if(mSharePrefs.isFuncDisable(mSharePrefs.getFuncTrial())){
				// 試用版では部門共有不可
				List<PhonebookGroupInfo> pbgList = new ArrayList<PhonebookGroupInfo>();
				// In trial mode, groups with share range "1" (department) are dropped. The
				// department list is left empty so that no department sections are built.
				for (PhonebookGroupInfo pbgInfo : mPbGroupList) {
					if (!"1".equals(pbgInfo.getShareRange())) {
						pbgList.add(pbgInfo);
					}
				}
				mPbGroupList = pbgList;
				mBusyoList = new ArrayList<CommFolderStatusHDP>();

			}else{
				result = 0;
				// 部署リストの取得
				CommResultInfo resultInfo = netSubUser.getFolderXML( "/SHAREFOLDER/", 1 );
				if(resultInfo.getResCode() == 0 ) {
					mBusyoList = resultInfo.getFileInfoList();
				} else if(resultInfo.getResCode() == 404 ) {
					// 該当なしの場合はメッセージを出さずに正常とする
					mBusyoList = new ArrayList<CommFolderStatusHDP>();
				}else{
					result = resultInfo.getResCode();

					m_notify_handler.post(run_procGetPbGroupThreadFinished);
					return;
				}
			}

			// 画面描画更新
			m_notify_handler.post(run_procGetPbGroupThreadFinished);

		}
	}

	/**
	 * グループを表示する
	 * @param pbGroupList
	 */
	public void setPbgList(List<PhonebookGroupInfo> pbGroupList) {

        // The list passed in is not stored here. When either list is missing, this starts a load
        // whose finishing Runnable calls back with both lists set.
        if ( pbGroupList == null || mBusyoList == null ) {
			getPhonebookGroupList();
            return;
        }

		// Section layout: index 0 is personal, indexes 1 to n are the departments in mBusyoList
		// order, and the last index is company-wide. With two departments there are four sections:
		// department j sits at index j+1, and company-wide groups sit at index 3.
		List<String> groups = new ArrayList<String>();
		// childをグループの数だけ生成
		List<List<PhonebookGroupInfo>> childs = new ArrayList<List<PhonebookGroupInfo>>();

		// group 個人 [0]
		groups.add(mContext.getString(R.string.share_range_personal));
		childs.add(new ArrayList<PhonebookGroupInfo>());

		// group 部門
		for(int i = 0; i < mBusyoList.size(); i++){
			// The string resource group_name_prefix is formatted with the department name as its
			// argument.
			groups.add(mContext.getString(R.string.group_name_prefix,mBusyoList.get(i).getName()));
			childs.add(new ArrayList<PhonebookGroupInfo>());
		}

		// group 企業 [末尾]
		groups.add(mContext.getString(R.string.share_range_kigyou));
		childs.add(new ArrayList<PhonebookGroupInfo>());


		for (int i = 0; i < pbGroupList.size(); i++) {
			PhonebookGroupInfo pbgInfo = pbGroupList.get(i);
			// 0：個人
			if ( "0".equals( pbgInfo.getShareRange() ) ) {
				childs.get(0).add(pbgInfo);
			// 1：部門
			} else if ("1".equals(pbgInfo.getShareRange())) {
				// A department group is added under every department whose folder id equals its
				// shareTarget1. A group that matches no department is not shown at all, and groups
				// with a share range other than "0", "1" or "2" are also left out.
				for (int j = 0; j < mBusyoList.size(); j++) {
					if (pbgInfo.getShareTarget1().equals(mBusyoList.get(j).getFolderId())) {
						childs.get(j + 1).add(pbgInfo);
					}
				}
			// 2：全社
			} else if ("2".equals(pbgInfo.getShareRange())) {
				childs.get(childs.size() - 1).add(pbgInfo);

			}
		}

		// On later calls the existing adapter only gets the new data and is refreshed. The first
		// call creates the adapter, registers the click and menu listeners, and attaches it.
		if((getAdapter() != null && exAdapter!= null)) {
			exAdapter.setPbGroupList(groups, childs);
			exAdapter.notifyDataSetChanged();
		}else {
			exAdapter = new MyExpandableAdapter(mContext, groups, childs);
			setOnChildClickListener(new OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent,
						View v,
						int groupPosition,
						int childPosition,
						long id) {

					// Passes the tapped group object, not its position inside the section, and
					// returns true so the click is consumed.
					if ( pbSearchListener != null )
							pbSearchListener.OnSearchListener( groupPosition, exAdapter.getChild(groupPosition,  childPosition) );
					return true;
				}
			});

			// 共有範囲メニュークリック時処理
			exAdapter.setMenuClickListener( new OnMenuClickListener() {

				@Override
				public void onMenuClickListener( View v, final int groupPos, final int childPos ) {
					// ドロップメニューアイテムの作成
					final List<DialogItemBean> menuItems = new ArrayList<DialogItemBean>();
					{
						// 一覧表示
						DialogItemBean menuItem = new DialogItemBean();
						// 12, 17 and 9 are action codes read by the switch below. They are kept
						// because menu positions shift when items are left out.
						menuItem.setIndex(12);
						menuItem.setItemName(mContext.getString(R.string.popMenu_pb_list));
						menuItems.add(menuItem);

						// 編集・表示
						if(childPos != -1) {
							final PhonebookGroupInfo pbGroup = exAdapter.getChild(groupPos, childPos);
							menuItem = new DialogItemBean();
							menuItem.setIndex(17);

							// Owners and users with edit permission see an edit label; everyone
							// else sees a display label for the same action code 17.
							if(pbGroup.isowner() || pbGroup.isEditPermission()) {
								// 所有者・編集権限あり
								menuItem.setItemName(ResouceValue.popMenuEdit(mContext, false) );
							}else{
								menuItem.setItemName(ResouceValue.popMenuDisplay(mContext, false) );
							}
							menuItems.add(menuItem);

							// 削除（所有者のみ）
							if(pbGroup.isowner()) {
								// Only the owner gets the delete item.
								menuItem = new DialogItemBean();
								menuItem.setIndex(9);
								menuItem.setItemName(ResouceValue.popMenuDelete(mContext));
								menuItems.add(menuItem);
							}
						}
					}

					MyActionBar.MyPopupMenu popup = new MyActionBar.MyPopupMenu(mContext, v);
					popup.setmMenuItems(menuItems);
					popup.showPopupView(150, 16);
					popup.setOnPopupSelectionListener(new MyActionBar.MyPopupMenu.OnPopupSelectionListener() {

						@Override
						public void onSelection(int positon, long id) {

							// Maps the tapped position back to its action code. For example, a
							// non-owner without edit permission gets items [12, 17], so position 1
							// maps to 17.
							int menuIndex =  menuItems.get(positon).getIndex();

							switch (menuIndex) {
								// 一覧
								case 12:
									if ( pbSearchListener != null ) {
										if(childPos == -1) {
											pbSearchListener.OnSearchListener( groupPos, null );
										}else {
											pbSearchListener.OnSearchListener( groupPos, exAdapter.getChild(groupPos,  childPos) );
										}
									}
									break;
								// 編集・表示モード
								case 17:
									final PhonebookGroupInfo pbGroup = exAdapter.getChild(groupPos, childPos);
									// Dialog mode: 4 (read-only) whenever the phonebook/group
									// function is disabled, whatever the ownership; otherwise 2
									// for the owner, 3 for a sharer with edit permission, and 4
									// for everyone else.
									int openMode = 0;
									if(mSharePrefs.isFuncDisable(mSharePrefs.getFuncPBookAndGroup())) {
										// 機能制限
										openMode = 4;
									}else {

										if(pbGroup.isowner()) {
											// 所有者
											openMode = 2;
										}else if(pbGroup.isEditPermission()) {
											// 共有者・編集権限あり
											openMode = 3;
										}else {
											// 参照のみ
											openMode = 4;
										}
									}
									// ダイアログ
									showPbGroupEditDialog( openMode, pbGroup);
									break;
								// 削除
								case 9:
									// deletePbGroup asks for confirmation before anything is sent.
									deletePbGroup(exAdapter.getChild(groupPos, childPos));
									break;
							}
						}
					});
				}
			});
			setAdapter(exAdapter);
		}
	}

	/**
	 * groups holds the section titles and children holds one list per title at the same index; the
	 * two lists must have the same size or lookups go out of range.
	 */
	private class MyExpandableAdapter extends BaseExpandableListAdapter {
		private LayoutInflater inflater;
		private OnMenuClickListener mMenuClickListener;
		private List<String> groups;
		private List<List<PhonebookGroupInfo>> children;

		public void setMenuClickListener(OnMenuClickListener l) {
			mMenuClickListener = l;
		}

		public void setPbGroupList(List<String> groups,
				List<List<PhonebookGroupInfo>> childs) {
			this.groups = groups;
			children = childs;
		}

		public MyExpandableAdapter(Context context, List<String> groups,
				List<List<PhonebookGroupInfo>> children) {
			this.groups = groups;
			this.children = children;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		public PhonebookGroupInfo getChild(int groupPosition, int childPosition) {
			return children.get(groupPosition).get(childPosition);
		}

		/**
		 * Ids are plain positions inside a section.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public View getChildView(final int groupPos, final int childPos,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				// Inflated without a parent; a recycled row is reused as it is and all its fields
				// are set again below.
				v = inflater.inflate(R.layout.list_noicon_row, null);
			}
			final PhonebookGroupInfo child = getChild(groupPos, childPos);
			((FrameLayout)v.findViewById(R.id.flIcon)).setVisibility(View.GONE);
			// The top line shows the group detail, and the bottom line shows the group name at 20
			// sp, the unit setTextSize(float) uses.
			TextView tv = (TextView) v.findViewById(R.id.toptext);
			tv.setText( child.getGroupDetail() );
			TextView tv1 = (TextView) v.findViewById(R.id.bottomtext);
			tv1.setTextSize(20);
			tv1.setText( child.getGroupName() );

			ImageView image = (ImageView) v.findViewById( R.id.canEdit );
			// The permission icon is set only when the row layout contains it.
			if (image != null) {
				image.setVisibility(View.VISIBLE);
				image.setImageResource(getIconResId(child));

			}

			// ドロップメニュー
			LinearLayout llDropMenu = (LinearLayout) v.findViewById( R.id.llDropMenu );
			ImageView ivDropMenu = (ImageView) v.findViewById( R.id.ivDropMenu );
			ivDropMenu.setVisibility(View.VISIBLE);
			// A new listener is set on every bind, so a recycled row reports its current positions
			// and not the ones from its last use.
			llDropMenu.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if ( mMenuClickListener != null ) mMenuClickListener.onMenuClickListener(view, groupPos, childPos);
				}
			});

			return v;
		}

		public int getChildrenCount(int groupPosition) {
			return children.get(groupPosition).size();
		}

		public String getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		public int getGroupCount() {
			return groups.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = inflater.inflate(R.layout.list_group_row, null);
			}

			ImageView imageView = (ImageView) v.findViewById(R.id.ivIndicator);
			// The constructor turned off the default indicator, so the expanded and collapsed
			// icons are drawn here.
			if (isExpanded) {
				imageView.setImageResource(R.drawable.ic_expanded);
			} else {
				imageView.setImageResource(R.drawable.ic_collapsed);
			}

			TextView txtGroup = (TextView) v.findViewById(R.id.txtGroup);
			txtGroup.setText(getGroup(groupPosition));

			return v;
		}

		public boolean hasStableIds() {
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Colour by ownership and permission. A personal group the user owns is green. Another
		 * owned group is green-yellow with edit permission and green-red without it. A group the
		 * user does not own is yellow with edit permission and red otherwise.
		 */
		private int getIconResId(PhonebookGroupInfo item) {
			if("0".equals(item.getShareRange()) && item.isowner()) {
				return R.drawable.ic_green;
			}else if( item.isowner()) {
				if(item.isEditPermission()) {
					return R.drawable.ic_green_yellow;
				}
				return R.drawable.ic_green_red;
			}else{
				if(item.isEditPermission()) {
					return R.drawable.ic_yellow;
				}
			}
			return R.drawable.ic_red;
		}
	}

	/**
	 * Non-null while the edit dialog is open; showPbGroupEditDialog builds a new dialog only when
	 * this is null.
	 */
	private AlertDialog pbgEditDialog = null;
	private int mOpenMode = 0;
	/**
	 * The group being edited; saveRecord, the delete button, cancelEdit and isValueChanged all
	 * work on it.
	 */
	private PhonebookGroupInfo mPbGroupInfo;


	/**
	 * グループの編集ダイアログの表示
	 * @param mode 表示モード（新規作成/編集/参照）
	 * @param pbGroupInfo 該当グループ情報
	 */
	public void showPbGroupEditDialog(int mode, PhonebookGroupInfo pbGroupInfo) {
		// When offline, the network dialog is shown and result code 8 is reported, the same code
		// the cancel button reports.
		if (!CommShowDialog.isNetworkConnected(mContext)) {
			CommShowDialog.netWorkDialog(mContext);
			if ( dialogResultListener != null )
				dialogResultListener.OnResultListener(8);

		} else {

			View pbgEditView = LayoutInflater.from(mContext).inflate(R.layout.phonebookgroupinput, null);

			if (pbgEditDialog == null) {

				CharSequence strTitle = mContext.getString(R.string.group_edit_title);

				// Mode 3 adds the owner's name after the other-user label. Mode 4 replaces the
				// title with the read-only label and the owner's name.
				if (mode == 3) {
					// 共有者（編集権限有り）の場合はユーザー名を表示
					strTitle = strTitle + " " + mContext.getString(R.string.input_otheruser) + pbGroupInfo.getUserName();
				} else if (mode == 4) {
					strTitle = mContext.getString(R.string.input_readonly) + pbGroupInfo.getUserName();
				}

				//設定ダイアログ生成
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mContext);

		    	//アラートダイアログのアイコンを設定
				dlgBuilder.setIcon(R.drawable.titleicon);

		    	//アラートダイアログのタイトルを設定
		    	dlgBuilder.setTitle(strTitle);

		    	//アラートダイアログのビューを設定
		    	dlgBuilder.setView(pbgEditView);

		    	//設定
		    	dlgBuilder.setPositiveButton(R.string.btn_com_save,new DialogInterface.OnClickListener() {
						// The builder buttons get empty listeners on purpose. The real handlers
						// are set later on the Button views, which keeps the dialog open after a
						// click so that validation and server errors can leave it showing.
						public void onClick(DialogInterface dialog, int which) {
		            		//何もしない
						}
		    	});
				dlgBuilder.setNeutralButton(R.string.action_del, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
		            	//何もしない
					}

				});

		    	//設定
		    	dlgBuilder.setNegativeButton(R.string.btn_com_cancel,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
		    					//何もしない
					}
				});

		    	// 外側部分ではキャンセルできない
		    	dlgBuilder.setCancelable(false);
		    	//作成
		    	pbgEditDialog = dlgBuilder.create();
		    	//表示
		    	pbgEditDialog.show();

				pbgEditDialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );

			}

	    	// 各 Viewから値の取得とリスナー設定を行う

	    	// 名称
	    	etName = (EditText)pbgEditView.findViewById(R.id.etName);

	    	// Neither text field can take focus when the dialog opens; editTouchListener makes a
	    	// field focusable again on its first press.
	    	etName.setFocusable(false);

	    	etName.setOnTouchListener(editTouchListener );

            // コメント
	    	etComment = (EditText)pbgEditView.findViewById(R.id.etComment);
	    	etComment.setFocusable(false);

	    	etComment.setOnTouchListener(editTouchListener );

	    	// 共有範囲
	    	spShareRange = (Spinner)pbgEditView.findViewById(R.id.spinnerRange);

	    	// 部署1リスト
	    	spBusyo1 = (Spinner)pbgEditView.findViewById(R.id.spinnerBusyo1);

	    	// 部署ラベル
	    	tvBusyo1 = (TextView)pbgEditView.findViewById(R.id.tvBusyo1);

	    	// 編集権限
	    	cbPermission = (CheckBox)pbgEditView.findViewById(R.id.cbPermission);

	    	// ボタン類
	    	dlgBtnSave = pbgEditDialog.getButton(DialogInterface.BUTTON_POSITIVE);
	    	// AlertDialog creates its buttons only when shown, so these lookups must come after
	    	// show().
	    	dlgBtnDelete = pbgEditDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
	    	dlgBtnCancel = pbgEditDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

			// 各 Viewへ情報を設定する

	    	mOpenMode = mode;
	    	// Must be assigned before setDialogViewStatus and setSpinnerShareRange, which both
	    	// read mPbGroupInfo.
	    	mPbGroupInfo = pbGroupInfo;

	    	// Modes 0 and 1 are treated as new groups: the delete button is hidden and the fields
	    	// keep their layout defaults. pbGroupInfo must still be non-null, because its share
	    	// range and permission are read below.
	    	if(mode == 0 || mode == 1){
	    		// 新規作成の場合
	    		dlgBtnDelete.setVisibility(View.GONE);
	    	}else {
	    		etName.setText(pbGroupInfo.getGroupName());
	    		etComment.setText(pbGroupInfo.getGroupDetail());
	    	}

	    	setDialogViewStatus(mode);

	    	cbPermission.setChecked(pbGroupInfo.isEditPermission());
	    	// Snapshot of the permission, used by isValueChanged to detect a change of the check
	    	// box.
	    	initCheckEdit = pbGroupInfo.isEditPermission();

	    	// 共有範囲が所有の場合は権限チェックボックスの表示は不要
	    	if("0".equals(pbGroupInfo.getShareRange()) ) {
	    		cbPermission.setVisibility(View.GONE);
	    	}else {
	    		cbPermission.setVisibility(View.VISIBLE);
	    	}


	    	// スピナーの設定（共有範囲、部署リスト）
	    	setSpinnerShareRange();

	    	// 保存ボタンリスナーの設定
	    	dlgBtnSave.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					saveRecord();
				}
			});

	    	// 削除ボタンリスナーの設定
	    	dlgBtnDelete.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Deletes mPbGroupInfo, the group this dialog was opened for.
					deletePbGroup(mPbGroupInfo);
				}
			});

	    	// キャンセルボタンリスナー設定
	    	dlgBtnCancel.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Reports code 8 as soon as cancel is pressed, even if a confirmation then
					// lets the user keep editing.
					cancelEdit();
					if ( dialogResultListener != null )
						dialogResultListener.OnResultListener(8);

				}
			});
		}
	}

	/**
	 * グループの編集ダイアログの入力可否設定
	 * @param mode	表示モード
	 */
	private void setDialogViewStatus(int mode) {

		// Mode 1 locks the share range and department. Modes 0 and 2 leave every control enabled,
		// except the name for no-delete groups.
		if( mode == 1 ){
			// スピナー類
			spShareRange.setEnabled(false);
			spBusyo1.setEnabled(false);
		}

		// Sharers (3) and read-only viewers (4) cannot change the share range, department or
		// permission, or delete.
		if( mode == 3 ||
			mode == 4 ){

			// スピナー類
			spShareRange.setEnabled(false);
			spBusyo1.setEnabled(false);

			// 権限・・・常に入力不可
			cbPermission.setEnabled(false);

			// 削除・・・常に入力不可
			dlgBtnDelete.setEnabled(false);
		}

		// Read-only mode also locks the name, the comment and the save button. Otherwise a group
		// flagged no-delete keeps an editable comment but a fixed name.
		if ( mode == 4  ){

			// 名称・・・変更不可
			etName.setEnabled(false);
			etName.setFocusable(false);

			// コメント・・・変更不可
			etComment.setEnabled(false);
			etComment.setFocusable(false);

			// チェック
			cbPermission.setEnabled(false);

			//　保存
			dlgBtnSave.setEnabled(false);

		}else if(mPbGroupInfo.isNoDelete()){
			// 削除不可のアイテムの場合

			// 名称・・・変更不可
			etName.setEnabled(false);
			etName.setFocusable(false);
		}
	}

	/**
	 * スピナーの作成
	 */
	private void setSpinnerShareRange() {
		// The share range string is parsed as a number, so a non-numeric value throws
		// NumberFormatException. In trial mode the spinner has only [personal, company-wide], so
		// range 2 maps to position 1. Without trial mode the position equals the range.
		int srIndex = Integer.valueOf(mPbGroupInfo.getShareRange()).intValue();
		String[] shareRanges;

		// 共有範囲の設定
		if(mSharePrefs.isFuncDisable(mSharePrefs.getFuncTrial())) {
			shareRanges = new String[]{
					ResouceValue.shareRange(mContext, "0"),
					ResouceValue.shareRange(mContext, "2")
			};
			// 試用版では全社が2番目の選択肢
			if(srIndex ==2) {
				srIndex = 1;
			}
		}else {
			shareRanges = new String[]{
					ResouceValue.shareRange(mContext, "0"),
					ResouceValue.shareRange(mContext, "1"),
					ResouceValue.shareRange(mContext, "2")
			};
		}

		// アダプターの作成
		ArrayAdapter<String> srAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, shareRanges);
			srAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spShareRange.setAdapter(srAdapter);
		spShareRange.setSelection(srIndex);

		spShareRange.setOnItemSelectedListener( new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent,
										View view,
										int position,
										long id) {

				// 試用版の場合部門共有は非表示
				String shareRange = getShareRangeByIndex(position);
				// 選択によってＵＩを変更
				// 部門リスト行：部署・・・共有範囲、部門共有の時のみ表示
				if ( "1".equals(shareRange) ) {
					// The department row is shown only for department sharing ("1").
					tvBusyo1.setVisibility( View.VISIBLE );
					spBusyo1.setVisibility( View.VISIBLE );
				} else {
					tvBusyo1.setVisibility( View.GONE );
					spBusyo1.setVisibility( View.GONE );
				}

				// 所有の場合は非表示＆チェック（スピナの選択時処理）
				if ( "0".equals(shareRange) ) {
					// Personal groups hide the permission box and force it on, so saving a
					// personal group sends permission "1".
					cbPermission.setVisibility(View.GONE);
					cbPermission.setChecked(true);
				} else {
					cbPermission.setVisibility(View.VISIBLE);
					// Switching to a shared range resets the box to the stored permission,
					// dropping any manual toggle made before.
					cbPermission.setChecked(mPbGroupInfo.isEditPermission());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// 部署リストの作成
		if ( mBusyoList != null ) {
			String[] busyos;
			int selectIndex = 0;
			int busyoCnt = mBusyoList.size();
			// An empty department list gets a single "" entry; saveRecord rejects that entry when
			// department sharing is chosen.
			if ( busyoCnt == 0 ) {
				busyos =  new String[]{ "" };
			} else {
				busyos = new String[busyoCnt];
				for (int i = 0; i < busyoCnt; i++) {
					busyos[i] = mBusyoList.get(i).getName();
					// Preselects the department matching the group's shareTarget1; the last match
					// wins, and with no match the first entry is kept.
					if(mBusyoList.get(i).getFolderId().equals(mPbGroupInfo.getShareTarget1())) {
						selectIndex = i;
					}
				}
			}

			// アダプターの作成
			ArrayAdapter<String> bsAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, busyos);
				bsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spBusyo1.setAdapter(bsAdapter);
			spBusyo1.setSelection( selectIndex );
			// Remembered so that isValueChanged can tell whether the department selection moved.
			initBusyo1Index = selectIndex;
		}
	}

	/**
	 * 共有範囲の取得
	 * @param selectedIndex
	 * @return
	 */
	private String getShareRangeByIndex( int selectedIndex ) {
		// 試用版の場合の考慮
		String shareRange = String.valueOf(selectedIndex);

		// Trial mode has only two positions, so 0 gives "0" and 1 gives "2". Otherwise the
		// position itself is the code, for example 1 gives "1".
		if(mSharePrefs.isFuncDisable(mSharePrefs.getFuncTrial())) {
			// 試用版の場合　選択肢は[0],[2]の2種
			if(selectedIndex == 1){
				shareRange = "2";
			}
		}
		return shareRange;
	}

	private int initBusyo1Index = 0;

	private boolean initCheckEdit = true;

	// 保存前のグループ情報
	private String mSavedGroupName;
	/**
	 * Snapshot of the group's fields, taken by saveRecord just before it overwrites them.
	 */
	private String mSavedGroupDetail;
	private String mSavedShareRange;
	private String mSavedShareTarget1;
	private boolean mSavedEditPermission;

	/**
	 * 保存前のグループ情報に戻す
	 */
	private void restoreGroupInfo() {
		// Undoes the writes saveRecord made to mPbGroupInfo; called when validation fails after
		// the writes start and when the server call fails.
		mPbGroupInfo.setGroupName(mSavedGroupName);
		mPbGroupInfo.setGroupDetail(mSavedGroupDetail);
		mPbGroupInfo.setShareRange(mSavedShareRange);
		mPbGroupInfo.setShareTarget1(mSavedShareTarget1);
		// The permission is stored as "1" or "0", the same encoding saveRecord uses.
		mPbGroupInfo.setEditPermission(mSavedEditPermission ? "1" : "0");
	}
	/**
	 * 保存ボタンクリック時の処理
	 */
	private void saveRecord() {

		// ネットワークチェック
		if (!CommShowDialog.isNetworkConnected(mContext)) {
			// Returns before any field of mPbGroupInfo is touched, so nothing needs restoring.
			CommShowDialog.netWorkDialog(mContext);
			return;
		}

        // 入力値のチェック（名称の未入力時）
        String groupName = etName.getText().toString();
		// Only a completely empty name is rejected; a name of spaces passes.
		if ( "".equals(groupName) ) {
			final String itemName = mContext.getString(R.string.phonebookgroupinput_group);
	    	Toast.makeText( mContext, mContext.getString(R.string.err_message_empty,itemName), Toast.LENGTH_LONG ).show();
	    	return;
		}

		// Taken after the name check and before the first setter, so restoreGroupInfo brings back
		// exactly the pre-save values.
		mSavedGroupName = mPbGroupInfo.getGroupName();
		mSavedGroupDetail = mPbGroupInfo.getGroupDetail();
		mSavedShareRange = mPbGroupInfo.getShareRange();
		mSavedShareTarget1 = mPbGroupInfo.getShareTarget1();
		mSavedEditPermission = mPbGroupInfo.isEditPermission();
		// 	アイテムプロパティに入力値をセット
		mPbGroupInfo.setGroupName(groupName);
		// Edits are written into mPbGroupInfo before the server call; if the call fails, the
		// previous values are put back.
		mPbGroupInfo.setGroupDetail(etComment.getText().toString());

		// 共有範囲を変更できるモードの場合
		if((mOpenMode == 0 ||
			mOpenMode == 2)) {
			// 共有範囲・部門共有の場合の部署チェック
			String shareRange = getShareRangeByIndex( spShareRange.getSelectedItemPosition() );

			// -1 means no department is selected; "" is the placeholder for an empty department
			// list.
			int selectedIndex = spBusyo1.getSelectedItemPosition();
			if ( "1".equals(shareRange) ) {
				if ( selectedIndex == -1 || "".equals(spBusyo1.getSelectedItem()) ) {
					Toast.makeText( mContext,
							R.string.pb_input_busyo_error, Toast.LENGTH_LONG ).show();
					restoreGroupInfo();
			    	return;
				}else {
					String busyoFolderId = "";
					// Guards the index against a department list shorter than the spinner; in that
					// case an empty folder id is sent.
					if(mBusyoList != null && mBusyoList.size() > selectedIndex) {
						busyoFolderId = mBusyoList.get(selectedIndex).getFolderId();
					}
					mPbGroupInfo.setShareTarget1(busyoFolderId);
				}
			}

			// The share range is written only in modes 0 and 2. The department target changes only
			// when "1" is chosen, so leaving department sharing keeps the old shareTarget1.
			mPbGroupInfo.setShareRange(shareRange);
		}
		// 編集権限
		mPbGroupInfo.setEditPermission( (cbPermission.isChecked())?"1":"0");

		//サーバーへの接続
		if ( m_dlgProg == null ) {
			// The progress dialog stays up until run_procAddPbgFinished dismisses it.
			m_dlgProg = CommShowDialog.showProgDialog(mContext);
		}

		new PbgAddThread().start();
	}

	/**
	 * グループの追加/更新処理
	 */
	private class PbgAddThread extends Thread {
		@Override
		public void run() {
			// 通信スレッド
			CommCoreSubUser netSubUser = new CommCoreSubUser(mContext);

			// 既存グループの編集かどうか
			boolean isEditPerm = ( mOpenMode == 2 || mOpenMode == 3  )? true: false;
			// Written on this worker thread and read by run_procAddPbgFinished after the post.
			result = netSubUser.addPhoneBookGroup(mPbGroupInfo, isEditPerm);

			m_notify_handler.post(run_procAddPbgFinished);
		}
	}

	/**
	 * PhoneBookGroup更新後の処理
	 */
	final Runnable run_procAddPbgFinished = new Runnable() {
		@Override
		public void run() {
			// On success the dialog closes and the list reloads from the server. On any failure
			// the edits are rolled back and comErrorToast gets the code. A 401 (session timeout)
			// is also reported to the result listener and closes the dialog.
			if(m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			// 一覧の再表示＆ダイアログを閉じる
			if(result == 0) {
				dialogFinish();
				getPhonebookGroupList();
			}else {
				restoreGroupInfo();
				// セッションタイムアウト
				if(result == 401){
					if ( dialogResultListener != null )
						dialogResultListener.OnResultListener(result);
					dialogFinish();
				}
				CommShowDialog dialog = new CommShowDialog(mContext);
				dialog.comErrorToast(result);
			}
		}
	};

	private PhonebookGroupInfo delPbGroupItem = null;
	/**
	 * 削除処理
	 * @param pbGroupItem
	 */
	private void deletePbGroup(PhonebookGroupInfo pbGroupItem) {
		// ネットワークチェック
		if (!CommShowDialog.isNetworkConnected(mContext)) {
			CommShowDialog.netWorkDialog(mContext);
		} else {
			// Kept in a field because deletePbGroupThread reads the group when it runs.
			delPbGroupItem = pbGroupItem;

			CommShowDialog dialog = new CommShowDialog(mContext);
			dialog.setOnDialogClickListener(new CommShowDialog.OnDialogClickListener() {
		    					//OKが選択された
				@Override
				public void OnClickListener(int iVal) {
					if (m_dlgProg == null) {
						m_dlgProg = CommShowDialog.showProgDialog(mContext);
					}
		    		// グループの削除スレッドを起動
					new deletePbGroupThread().start();
		    		}
		    });
		    // The delete thread starts only from the confirmation's OK callback; declining does
		    // nothing.
		    dialog.deleteDialog(pbGroupItem.getGroupName(), CommShowDialog.VIEW_PBGROUP);
		}
	}

	/**
	 *  グループ削除スレッド
	 */
	private class deletePbGroupThread extends Thread {
		@Override
		public void run() {
			CommCoreSubUser netSubUser = new CommCoreSubUser(mContext);
			// The server call takes the group's key id and the record type "PHONEBOOKGROUP".
			result = netSubUser.deletePhoneBook(delPbGroupItem.getKeyID(),"PHONEBOOKGROUP");
			m_notify_handler.post(run_procDeletePbgFinished);
		}
	}

	/**
	 * グループ削除スレッド後の処理
	 */
	final Runnable run_procDeletePbgFinished = new Runnable() {
		@Override
		public void run() {
			if(m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			// 0 closes the dialog and reloads the list. 409 shows an explanation dialog and leaves
			// the edit dialog open. A 401 closes the dialog, and every code other than 0 and 409
			// goes to comErrorToast.
			if(result == 0) {
				// 正常→一覧再表示＆ダイアログを閉じる
				dialogFinish();
				getPhonebookGroupList();
			} else if(result == 409) {
				// 該当グループを割り当てたアドレス帳があるためグループの削除を禁止します
				AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
				dlg.setTitle(R.string.group_del_title);
				dlg.setMessage(R.string.group_del_msg);
				dlg.setPositiveButton(R.string.btn_com_ok, null);
				dlg.show();
			}else {
				// セッションタイムアウト
				if(result == 401){
					dialogFinish();
				}
				CommShowDialog dialog = new CommShowDialog(mContext);
				dialog.comErrorToast(result);
			}
		}
	};

	/**
	 * キャンセル処理
	 * 		アイテムの変更有無の判断・キャンセル処理
	 */
	private void cancelEdit(){
		// Read-only dialogs close at once; other modes ask for confirmation only when
		// isValueChanged finds an edit.
		if (mOpenMode == 4 ) {
			dialogFinish();
		} else {
			if (isValueChanged()) {
				CommShowDialog dialog = new CommShowDialog(mContext);
				dialog.setOnDialogClickListener(new CommShowDialog.OnDialogClickListener() {
					//OKが選択された
					@Override
					public void OnClickListener(int iVal) {
						dialogFinish();
					}
				});
				dialog.disposeDialog(CommShowDialog.VIEW_PBGROUP);
			} else {
				dialogFinish();
			}
		}
	}

	/**
	 * ダイアログを閉じる
	 */
	private void dialogFinish() {
		// Clearing the field lets the next showPbGroupEditDialog build a new dialog.
		if(pbgEditDialog != null) {
			pbgEditDialog.dismiss();
			pbgEditDialog = null;
		}
	}

	/**
	 * グループ値の変更有無をチェック
	 */
	private boolean isValueChanged(){

		// Compares against mPbGroupInfo, which still holds the stored values because failed saves
		// are rolled back. Name and detail are checked in every mode; share range, department
		// (outside trial mode) and permission are checked only in modes 0 and 2.
		if(!mPbGroupInfo.getGroupName().equals(etName.getText().toString())
				|| !mPbGroupInfo.getGroupDetail().equals(etComment.getText().toString())) {
			// 名称または詳細に変更あり
			return true;
		}else if((mOpenMode == 0 ||
					mOpenMode == 2)) {

			 String wkShareRange = getShareRangeByIndex(spShareRange.getSelectedItemPosition());

			if(!mPbGroupInfo.getShareRange().equals(wkShareRange)){
				// 共有範囲の変更有り
				return true;
			} else if ( !mSharePrefs.isFuncDisable(mSharePrefs.getFuncTrial()) ) {
				// 部署の変更有り
				if ( initBusyo1Index != spBusyo1.getSelectedItemPosition() ) return true;
			}
			// Position 0 is personal in both spinner layouts; there the box is hidden and forced
			// on, so its state is not counted as a change.
			if((spShareRange.getSelectedItemPosition() != 0) && (initCheckEdit != cbPermission.isChecked())) {
				return true;
			}
		}
		return false;
	}

	private View.OnTouchListener editTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View etView, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				etView.setFocusable(true);
				etView.setFocusableInTouchMode(true);
			}
			// Returns false so the EditText still handles the press normally, taking focus and
			// placing the cursor now that it is focusable.
			return false;
		}
	};



}
