/*
 * Shows one memo's text in an editor, either as a new blank memo or loaded from a local file for
 * an existing one, and saves it by writing a local file that is then uploaded to the share server.
 * Loading and saving each run on a worker thread that fills shared fields (m_strText, errorReason,
 * readingFile) and posts a runnable to m_notify_handler, so the result is applied on the main
 * thread; readingFile tells the shared completion runnable which of the two finished. After a save
 * or a delete, the screen marks the calling list screens for refresh, closes, and sends message 0
 * to the static refreshHandler. Static fields carry state to and from other screens: the binder
 * name, a path string to insert, and the caller's class name.
 */
package asia.proxure.keepdatatab.memo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import asia.proxure.keepdatatab.ActivityManager;
import asia.proxure.keepdatatab.AppBean;
import asia.proxure.keepdatatab.BaseActivity;
import asia.proxure.keepdatatab.CommShowDialog;
import asia.proxure.keepdatatab.DialogItemBean;
import asia.proxure.keepdatatab.MyActionBar;
import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.ConstUtils;
import asia.proxure.keepdatatab.util.Log;
import asia.proxure.keepdatatab.util.ProcFile;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.UploadFile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.zalrotia.R;

public class BinderMemoViewActivity extends BaseActivity implements TextWatcher {

	private MyActionBar actionBar;
	/**
	 * Binder name shown on the selector label and used as a folder level in the cloud path of a
	 * new or renamed memo; this class only reads it.
	 */
	public static String currentBinder = "";
	/**
	 * Text another screen leaves here, inserted at the cursor on the next onResume, which then
	 * clears it so it goes in only once.
	 */
	public static String addPathString = null;
	/**
	 * Receives message 0 whenever this screen closes after a save or a delete, or after a close
	 * while BinderListActivity.isNeedRefresh is set; it must already be assigned before any of
	 * those paths run.
	 */
	public static Handler refreshHandler = null;
	/** ClassName **/
	private String mClassName = "BinderMemoViewActivity";
	/** ProgressDialog **/
	private ProgressDialog m_dlgProg;
	/**
	 * Created on the main thread, so runnables posted to it from the read, write and delete
	 * threads run on the UI thread, where views and dialogs may be touched.
	 */
	final Handler m_notify_handler = new Handler();
	/**
	 * Result code of the last file write; 14 selects the no_sdcard_msg toast in run_file_acc_err,
	 * and any other non-zero value selects the generic access-error toast.
	 */
	private int errorReason = 0;
	/**
	 * 0 sends saves through the branch that uploads under a generated name; any other value loads
	 * the memo from LOCAL_PATH, starts it read-only and renames it on save.
	 */
	private int openMode = 0;// 　0:新規作成 、1:既存編集
	/** クライアント **/
	private CommCoreSubUser netSubUser;
	/** Bean **/
	private AppBean bean;
	/**
	 * Set by whichever worker thread runs, so run_procFinished knows whether to show loaded text
	 * or to finish after a save.
	 */
	private boolean readingFile = true;
	private EditText m_edtTxt;
	/**
	 * Text handed between the UI and worker threads: filled by the read thread for display, and
	 * copied from the editor before the write thread starts.
	 */
	private String m_strText = "";
	/** Data変更 **/
	private boolean isEditChange = false;
	/** FileName **/
	private String m_strFileName = "";
	/**
	 * Name of the local file written on save, made from the current time in milliseconds when the
	 * screen is created.
	 */
	private String m_localFileName = "";
	/** PATH **/
	private String m_localPath = "";
	/** SharePath **/
	private String strFolderID = "";
	/** 権限 **/
	private boolean permission = false;

	private String parentFolderId = "";
	/**
	 * Set before a picker screen opens, so the keyboard-hidden event caused by leaving this screen
	 * reopens the keyboard instead of counting as a user dismissal.
	 */
	private boolean isOpenFolderList = false;
	/**
	 * Enables the save menu item; it is true for a new memo and false for an existing one until
	 * the edit button is pressed.
	 */
	private boolean canSave = false;
	/**
	 * Class name of the list screen that opened this one; compared on completion to choose which
	 * list's isNeedRefresh flag to set.
	 */
	public static String callingActivityString;
	/**
	 * Tracks whether the soft keyboard is up, so a hidden event can tell a real dismissal from one
	 * arriving while it was already down.
	 */
	private boolean isKeyBoardShowing = false;
	/**
	 * Stays true until the first keyboard-hidden event that follows a shown keyboard with no
	 * edits; that event is swallowed, and later ones close the screen.
	 */
	private boolean isKeyBoardHideEventCancel = true;

	/**
	 * Reads the extras, builds the action bar and every button handler, and for an existing memo
	 * starts the background read; with no extras the screen is finished at once and nothing else
	 * is set up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		netSubUser = new CommCoreSubUser(this);
		Window window = getWindow();
		window.requestFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.bindermemoview);

		Bundle extras = getIntent().getExtras();
		if (null == extras) {
			ActivityManager.finishActivty(mClassName, this);
		} else {

			// getInt returns 0 when OPEN_MODE is absent, so a missing extra opens the screen as a
			// new memo.
			openMode = extras.getInt("OPEN_MODE");
			actionBar = new MyActionBar(window);

			if (openMode != 0) {
				canSave = false;
				actionBar.dispActionBar(R.string.bindermemo_title_edit_memo,
						true);
				actionBar.setTitle("");
			} else {
				canSave = true;
				actionBar.dispActionBar(R.string.binder_new_note, true);
			}

			actionBar.setOnMenuClickListener(new MyActionBar.MenuClickListener() {
				@Override
				public void OnClick(View v) {
					displayOptionsMenu(v);
				}
			});

			final TextView tv = (TextView) findViewById(R.id.btnSelectBinder);
			tv.setText(currentBinder + " "
					+ getString(R.string.greater_than));
			tv.setTextColor(Color.argb(255, 0, 191, 255));
			tv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					isOpenFolderList = true;
					Intent intent = new Intent(BinderMemoViewActivity.this,
							BinderSelectListActivity.class);
					intent.putExtra("MODE_TYPE", ConstUtils.MEMO_LIST_ID);
					BinderMemoViewActivity.this.startActivity(intent);
				}
			});

			// The binder selector applies only to a new memo; for an existing one it is disabled
			// and greyed.
			if (openMode != 0) {
				tv.setEnabled(false);
				tv.setTextColor(Color.GRAY);
			}

			bean = (AppBean) getApplication();
			mClassName = this.getClass().getSimpleName();
			// A list that opens a new memo names itself in the extra; an opened memo keeps the
			// name its list set.
			callingActivityString = extras.getString("callingActivityString", callingActivityString);

			/* ファイル名の場合 */
			m_strFileName = extras.getString("FILE_NAME");
			/* 新規作成ローカル文件名 */
			if (m_localFileName == null || m_localFileName.equals("")) {
				// The field starts as an empty string, so on creation this assigns a name such as
				// String.valueOf(t) for a creation time of t milliseconds.
				m_localFileName = String.valueOf(new Date().getTime());
			}

			if (openMode != 0) {
				/* フォルダパスの場合 */
				m_localPath = extras.getString("LOCAL_PATH");
				/* SharePath */
				strFolderID = extras.getString("FOLDERID");
				/* 権限 */
				permission = extras.getBoolean("PERMISSION");
				parentFolderId = extras.getString("PARENT_FOLDER");
			}

			m_edtTxt = (EditText) findViewById(R.id.textView);
			// An existing memo opens read-only until the edit or duplicate button makes the editor
			// focusable.
			if (openMode != 0) {
				m_edtTxt.setFocusable(false);
				m_edtTxt.clearFocus();
			}

			// キーボード監視
			final LinearLayout viewKeyBoardUp = (LinearLayout) findViewById(R.id.viewKeyBoardUp);
			// The initial state assumes the keyboard is down: the lower bar shows and the upper
			// bar is hidden.
			viewKeyBoardUp.setVisibility(View.GONE);
			final LinearLayout viewKeyBoardDown = (LinearLayout) findViewById(R.id.viewKeyBoardDown);
			viewKeyBoardDown.setVisibility(View.VISIBLE);
			DetectableKeyboardEventLayout root = (DetectableKeyboardEventLayout) findViewById(R.id.keyBoardLayout);
			root.setKeyboardListener(new DetectableKeyboardEventLayout.KeyboardListener() {
				@Override
				public void onKeyboardShown() {
					isKeyBoardShowing = true;
					System.out.println("keyboard shown");
					viewKeyBoardUp.setVisibility(View.VISIBLE);
					viewKeyBoardDown.setVisibility(View.GONE);
				}

				@Override
				public void onKeyboardHidden() {
					// Returning from a picker while the keyboard was up: the flag is cleared and
					// the keyboard raised again, since the hide came from leaving the screen.
					if (isKeyBoardShowing && isOpenFolderList) {
						isOpenFolderList = false;
						openKeyboard();
					} else {

						if (isKeyBoardShowing) {
							// Keyboard dismissed with unsaved edits: it is raised again and the
							// user is asked whether to discard them.
							if (isEditChange) {
								// 取消
								openKeyboard();
								confCancelEdit(5);
								return;
							} else {
								// With no edits, the first such dismissal only clears
								// isKeyBoardHideEventCancel; any later one closes the screen like
								// the back key.
								if (!isKeyBoardHideEventCancel) {
									finish();
									if (BinderListActivity.isNeedRefresh) {
										Message msg = new Message();
										msg.what = 0;
										refreshHandler.sendMessage(msg);
									}
									return;
								} else {
									isKeyBoardHideEventCancel = false;
								}
							}
						}

						isKeyBoardShowing = false;

						System.out.println("keyboard hidden");
						viewKeyBoardUp.setVisibility(View.GONE);
						// For a new memo the editor is refocused and the keyboard raised again; an
						// existing memo shows the lower button bar instead.
						if (openMode == 0) {
							viewKeyBoardDown.setVisibility(View.GONE);
							System.out.println("keyboard up");
							m_edtTxt.setFocusable(true);
							m_edtTxt.setFocusableInTouchMode(true);
							m_edtTxt.requestFocus();
							openKeyboard();
						} else {
							viewKeyBoardDown.setVisibility(View.VISIBLE);
						}
					}
				}
			});

			InputFilter[] filterArray = new InputFilter[1];
			// Caps typed or pasted text at 100000 characters, the same limit run_procFinished
			// applies to loaded text.
			filterArray[0] = new InputFilter.LengthFilter(100000);
			m_edtTxt.setFilters(filterArray);

			// From here on any change sets isEditChange, which the close paths check;
			// run_procFinished clears it after loading, because setText also fires the watcher.
			m_edtTxt.addTextChangedListener(this);

			Button btnDate = (Button) findViewById(R.id.btnDateDay);
			btnDate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String currentDate = Utility.getSystemCurrentDate(BinderMemoViewActivity.this);
					// Inserts at the start of the selection without replacing it; with text
					// selected, the date goes in front of the selection.
					int index = m_edtTxt.getSelectionStart();
					Editable editable = m_edtTxt.getText();
					editable.insert(index, currentDate);

				}
			});

			Button btnTime = (Button) findViewById(R.id.btnTime);
			btnTime.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String currentDate = Utility.getSystemCurrentTime(BinderMemoViewActivity.this);
					int index = m_edtTxt.getSelectionStart();
					Editable editable = m_edtTxt.getText();
					editable.insert(index, currentDate);

				}
			});

			Button btnFile = (Button) findViewById(R.id.btnFile);
			btnFile.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Flags the picker launch so the keyboard-hidden event it causes reopens the
					// keyboard.
					isOpenFolderList = true;

					Intent intent = new Intent(BinderMemoViewActivity.this,
							BinderMemoShareFolderView.class);
					BinderMemoViewActivity.this.startActivity(intent);

				}
			});

			Button btnEdit = (Button) findViewById(R.id.btnEdit);
			btnEdit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Makes an existing memo editable, enables the save item and moves the cursor
					// to the end; toggleSoftInput flips the keyboard's current state.
					canSave = true;
					m_edtTxt.setFocusable(true);
					m_edtTxt.setFocusableInTouchMode(true);
					m_edtTxt.requestFocus();
					m_edtTxt.setSelection(m_edtTxt.getText().length());
					InputMethodManager inputMgr = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					inputMgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			});

			Button btnDelete = (Button) findViewById(R.id.btnDelete);
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder dBuilder = new AlertDialog.Builder(BinderMemoViewActivity.this);
					dBuilder.setTitle(ResouceValue.confrimTitle());
					dBuilder.setMessage(R.string.bindermemo_memo_delete);
					dBuilder.setPositiveButton(ResouceValue.btnComOK(),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									deleteCurrentFile();
									dialog.dismiss();
								}
							});
					dBuilder.setNegativeButton(ResouceValue.btnComCancel(), null);
					dBuilder.create().show();
				}
			});

			Button btnFukuSei = (Button) findViewById(R.id.btnFukuSei);
			btnFukuSei.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder dBuilder = new AlertDialog.Builder(BinderMemoViewActivity.this);
					dBuilder.setTitle(ResouceValue.confrimTitle());
					dBuilder.setMessage(R.string.bindermemo_memo_fukusei);
					dBuilder.setPositiveButton(ResouceValue.btnComOK(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// openMode 0 sends the next save through the new-memo branch,
									// uploading under a freshly generated name instead of renaming
									// the existing file.
									openMode = 0;
									m_edtTxt.setFocusable(true);
									m_edtTxt.setFocusableInTouchMode(true);
									m_edtTxt.requestFocus();
									InputMethodManager inputMgr = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
									inputMgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
									dialog.dismiss();
								}
							});
					dBuilder.setNegativeButton(ResouceValue.btnComCancel(), null);
					dBuilder.create().show();
				}
			});

			Button btnCopy = (Button) findViewById(R.id.btnCopy);
			btnCopy.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					AlertDialog.Builder dBuilder = new AlertDialog.Builder(BinderMemoViewActivity.this);
					dBuilder.setTitle(ResouceValue.confrimTitle());
					dBuilder.setMessage(R.string.bindermemo_memo_copy);
					dBuilder.setPositiveButton(ResouceValue.btnComOK(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

									ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
									// Copies the whole editor text, not only the selection.
									clip.setText(m_edtTxt.getText());

									dialog.dismiss();
								}
							});
					dBuilder.setNegativeButton(ResouceValue.btnComCancel(), null);
					dBuilder.create().show();
				}
			});

			if (openMode != 0) {

				// Files over the size limit are refused before reading; otherwise a non-cancelable
				// progress dialog stays up until run_procFinished or run_file_acc_err dismisses
				// it.
				if (ProcFile.isOverSize(m_localPath)) {
					Toast.makeText(BinderMemoViewActivity.this,
							R.string.fileOverSize, Toast.LENGTH_LONG).show();
					ActivityManager.finishActivty(mClassName, this);
				} else {
					m_dlgProg = ProgressDialog.show(this, null,
							getString(R.string.proc_open), true, false);
					errorReason = 0;
					new FileReadThread().start();
				}
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		Log.d("BizCube", "Before : " + s.toString());
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		Log.d("BizCube", s.toString());
		// Any change, including the setText of loaded content, marks the memo as edited.
		isEditChange = true;
	}

	@Override
	public void afterTextChanged(Editable s) {

		Log.d("BizCube", "After : " + s.toString());
	}

	/**
	 * Builds the popup from items 16 (save) and 5 (close) and maps the chosen row back to its
	 * index; the items are rebuilt on each opening, so the save item's enabled state reflects
	 * canSave at that moment.
	 */
	private void displayOptionsMenu(View v) {

		final List<DialogItemBean> menuItems = new ArrayList<DialogItemBean>();

		menuItems.add(getMenuItem(16));
		menuItems.add(getMenuItem(5));

		MyActionBar.MyPopupMenu popup = new MyActionBar.MyPopupMenu(this, v);
		popup.setmMenuItems(menuItems);
		popup.showPopupView();
		popup.setOnPopupSelectionListener(new MyActionBar.MyPopupMenu.OnPopupSelectionListener() {
			@Override
			public void onSelection(int positon, long id) {
				int menuIndex = menuItems.get(positon).getIndex();
				menuItemSelected(menuIndex);
			}
		});
	}

	private DialogItemBean getMenuItem(int menuIndex) {
		DialogItemBean menuItem = new DialogItemBean();
		menuItem.setIndex(menuIndex);
		switch (menuIndex) {
		case 5:
			// For the ENET provider the icon is left out and only the label is shown.
			if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
				menuItem.setItemIcon(getResources().getDrawable(
						android.R.drawable.ic_menu_revert));
			}
			menuItem.setItemName(getString(R.string.btn_com_close));
			break;
		case 16:
			if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
				menuItem.setItemIcon(getResources().getDrawable(
						android.R.drawable.ic_menu_save));
			}
			menuItem.setItemName(getString(R.string.btn_com_save));

			// Building the save item also copies the editor text into m_strText.
			m_strText = m_edtTxt.getText().toString();

			if (canSave) {
				menuItem.setEnabled(true);
			} else {
				menuItem.setEnabled(false);
			}
			break;
		default:
			break;
		}

		return menuItem;
	}

	/**
	 * メニューボタン選択時の処理を行う
	 *
	 * @param menuIndex
	 */
	private void menuItemSelected(int menuIndex) {

		switch (menuIndex) {
		case 16:
			String textEdited = m_edtTxt.getText().toString();
			// A save with empty text is refused with a toast.
			if (textEdited == null || textEdited.equals("")) {
				Toast.makeText(BinderMemoViewActivity.this,
						R.string.bindermemo_memo_null, Toast.LENGTH_SHORT)
						.show();
				return;
			} else {

				// A new memo's name is a generated id with the prefix mem, followed by the encoded
				// first 256 characters of the text; for example, 300 characters of text keep only
				// the first 256 before encoding.
				if (openMode == 0) {
					String str = Utility.createUUID("mem");

					String text = m_edtTxt.getText().toString();
					if (text.length() > 256) {
						text = text.substring(0, 256);
					}

					text = Utility.encodeALLString(text);

					m_strFileName = str + text;
				}

				// For an existing memo the name comes from the FILE_NAME extra; the write starts
				// only when the name is non-empty.
				if (!m_strFileName.equals("")) {
					m_dlgProg = ProgressDialog.show(this, null,
							getString(R.string.proc_save), true, false);
					errorReason = 0;
					m_strText = m_edtTxt.getText().toString();
					new FileWriteThread().start();

				}
			}
			break;
		case 5:
			// Close asks for confirmation when there are unsaved edits; otherwise it finishes and,
			// if the binder list awaits a refresh, notifies refreshHandler.
			if (isEditChange) {
				// 取消
				confCancelEdit(5);
			} else {
				finish();

				if (BinderListActivity.isNeedRefresh) {
					Message msg = new Message();
					msg.what = 0;
					refreshHandler.sendMessage(msg);
				}

			}
			break;
		default:
			break;
		}
	}

	/**
	 * Dialog設定後処理
	 *
	 * @param menuId
	 *            メニュー選択ＩＤ
	 */
	private void confCancelEdit(final int menuId) {

		// Shows the shared discard-changes dialog; a click with menuId 15 starts a new memo, and
		// any other id closes the screen. Every call here passes 5, so the close branch is the one
		// taken.
		CommShowDialog dialog = new CommShowDialog(this);
		dialog.setOnDialogClickListener(new CommShowDialog.OnDialogClickListener() {
			@Override
			public void OnClickListener(int buttonId) {

				// 新規作成の場合はファイル名入力へ、それ以外は画面を閉じる
				if (menuId == 15) {
					newFile();
				} else {
					finish();
					if (BinderListActivity.isNeedRefresh) {
						Message msg = new Message();
						msg.what = 0;
						refreshHandler.sendMessage(msg);
					}
				}
			}
		});
		dialog.disposeDialog(CommShowDialog.VIEW_BINDER_MEMO);

	}

	/**
	 * ＜処理＞ 新規追加場合ファイル名を編集画面で作成します。そしてファイル名を作成します。
	 */
	private void newFile() {

		// Asks for a file name prefilled from Utility.makeFileName with a .txt suffix; on confirm
		// the editor is cleared, the name becomes the title and m_strFileName, and openMode
		// switches to 0.
		CommShowDialog dialog = new CommShowDialog(this);
		final AlertDialog inputDialog = dialog.fnInputDialog(
				Utility.makeFileName("", ".txt"),
				CommShowDialog.AlertShowId.NEW_MEMO);

		dialog.setOnDialogConfListener(new CommShowDialog.OnDialogConfListener() {

			@Override
			public void OnClickListener(String fileName, boolean isFName,
					TextView txtErrMsg) {
				m_edtTxt.setText("");

				m_strFileName = fileName;
				actionBar.setTitle(fileName);
				openMode = 0;

				inputDialog.dismiss();
			}

			@Override
			public void OnClickListener(int pos, boolean isChecked) {
			}

			@Override
			public void OnClickListener(AlertDialog alertDlg, int chkCnt) {
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		// Back acts like the close menu item; returning true consumes the key, so the default
		// finish does not also run.
		case KeyEvent.KEYCODE_BACK: {
			if (isEditChange) {
				// 取消
				confCancelEdit(5);
			} else {
				finish();
				if (BinderListActivity.isNeedRefresh) {
					Message msg = new Message();
					msg.what = 0;
					refreshHandler.sendMessage(msg);
				}
			}
			break;
		}
		default:
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onDestroy() {
		m_strText = null;
		// Empties the app's temporary folder when the screen is destroyed.
		Utility.deleteDirOrFiles(bean.getPathTemp());
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the binder label because a picker screen may have changed currentBinder while
		// this screen was paused.
		final TextView tv = (TextView) findViewById(R.id.btnSelectBinder);
		tv.setText(currentBinder + " >");

		if (addPathString != null) {
			int index = m_edtTxt.getSelectionStart();
			Editable editable = m_edtTxt.getText();
			editable.insert(index, addPathString);
			addPathString = null;
		}
	}
	
	private void openKeyboard() {
        // Raises the keyboard after a 300 ms delay on a one-shot timer thread that cancels itself
        // after the single run; toggleSoftInput flips the current state, so the keyboard comes up
        // only if it is down at that moment.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputMgr = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		        inputMgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		        timer.cancel();
            }

        }, 300);
	}

	/**
	 * 読み込み・保存完了時の処理
	 *
	 */
	final Runnable run_procFinished = new Runnable() {
		// Runs on the main thread after either worker finishes, and readingFile picks the branch.
		public void run() {
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			if (readingFile) {

				// Loaded text over 100000 characters closes the screen, matching the editor's
				// length filter.
				if (m_strText.length() > 100000) {
					Toast.makeText(BinderMemoViewActivity.this,
							R.string.fileOverSize, Toast.LENGTH_LONG).show();
					ActivityManager.finishActivty(mClassName,
							BinderMemoViewActivity.this);
				} else {
					m_edtTxt.setText(m_strText);
					isEditChange = false;
				}

			} else {
				// After a save, the calling list (chosen by class name) and the binder list are
				// flagged for refresh, the screen closes and refreshHandler gets message 0.
				isEditChange = false;

				if (callingActivityString != null) {
					if (callingActivityString
							.equals("asia.proxure.keepdatatab.memo.BinderMemoListActivity")) {
						BinderMemoListActivity.isNeedRefresh = true;
					} else if (callingActivityString
							.equals("asia.proxure.keepdatatab.memo.BinderMemoListDayActivity")) {
						BinderMemoListDayActivity.isNeedRefresh = true;
					}
				}

				BinderListActivity.isNeedRefresh = true;
				finish();
				Message msg = new Message();
				msg.what = 0;
				refreshHandler.sendMessage(msg);

			}
		}
	};

	final Runnable run_file_acc_err = new Runnable() {
		// Dismisses the progress dialog and shows a toast; the screen stays open with its text, so
		// the action can be retried.
		public void run() {
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			if (errorReason == 14) {
				Toast.makeText(BinderMemoViewActivity.this,
						R.string.no_sdcard_msg, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(BinderMemoViewActivity.this,
						R.string.file_access_error, Toast.LENGTH_SHORT).show();
			}
		}
	};

	private class FileReadThread extends Thread {
		@Override
		public void run() {
			// readingFile is set on this thread before the result is posted, so run_procFinished
			// sees the read branch.
			readingFile = true;
			try {
				// Any exception from the read leads to the error toast instead of showing text.
				m_strText = ProcFile.readTextFile(m_localPath);
				m_notify_handler.post(run_procFinished);
			} catch (Exception e) {
				m_notify_handler.post(run_file_acc_err);
			}
		}
	}

	private class FileWriteThread extends Thread {
		@Override
		public void run() {
			readingFile = false;
			try {
				// The local copy goes to the upload folder under the timestamp name; for an
				// existing memo this replaces the path taken from LOCAL_PATH.
				m_localPath = bean.getPathUpload() + "/" + m_localFileName;
				errorReason = ProcFile.writeFile(bean.getPathUpload(),
						m_localFileName, m_strText);
				// A non-zero code from writeFile stops the save before any upload.
				if (errorReason != 0) {
					m_notify_handler.post(run_file_acc_err);
				} else {
					DataBaseConfig dbConfig = new DataBaseConfig(
							BinderMemoViewActivity.this);
					try {
					if (openMode == 0) {

						// New memo: uploaded to /MEMOFILE/.MEMO./ followed by the binder, the date
						// path and the generated name.
						final String cloudPath = "/MEMOFILE/.MEMO./"
								+ currentBinder + "/" + Utility.getDatePath(false)
								+ "/" + m_strFileName;

						UploadFile uploadfile = new UploadFile(m_localPath);
						String permissionString = permission ? "1" : "0";
						netSubUser.sharedDivideUpload(cloudPath, "0", "2",
								permissionString, uploadfile, true);
					} else {

						DataBaseConfig.getCloudPath(strFolderID, m_strFileName,
								parentFolderId);
						UploadFile uploadfile = new UploadFile(m_localPath);
						String permissionString = permission ? "1" : "0";
						// Existing memo: the new content is uploaded to the file identified by
						// strFolderID, which is then renamed to a fresh name built the same way as
						// for new memos, so the name follows the edited text.
						netSubUser.sharedDivideUpload(strFolderID, "0", "0",
								permissionString, uploadfile, false);

						String str = Utility.createUUID("mem");

						String text = m_edtTxt.getText().toString();
						if (text.length() > 256) {
							text = text.substring(0, 256);
						}

						text = Utility.encodeALLString(text);

						String filePathStr = "/MEMOFILE/.MEMO./"
								+ currentBinder + "/"
								+ Utility.getDatePath(false) + "/" + str + text;
						netSubUser.renameFile(strFolderID, "file", filePathStr, 1);

					}

					} finally {
						// The database handle is closed whether or not the upload calls throw; an
						// exception then still reaches the outer catch and the error toast.
						dbConfig.dbClose();
					}
					// Completion is posted only after the upload and rename calls return.
					m_notify_handler.post(run_procFinished);
				}
			} catch (Exception e) {
				m_notify_handler.post(run_file_acc_err);
			}
		}
	}

	final Runnable run_procServerReadFinished_Delete = new Runnable() {
		// Runs after the delete call returns, whatever its outcome; it flags the same screens for
		// refresh as a save does and closes.
		public void run() {
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}

			if (callingActivityString != null) {
				if (callingActivityString
						.equals("asia.proxure.keepdatatab.memo.BinderMemoListActivity")) {
					BinderMemoListActivity.isNeedRefresh = true;
				} else if (callingActivityString
						.equals("asia.proxure.keepdatatab.memo.BinderMemoListDayActivity")) {
					BinderMemoListDayActivity.isNeedRefresh = true;
				}
			}

			BinderListActivity.isNeedRefresh = true;
			finish();
			Message msg = new Message();
			msg.what = 0;
			refreshHandler.sendMessage(msg);

		}
	};

	private void deleteCurrentFile() {

		// A dialog is built only when none is showing; cancelling sets the shared
		// CommCoreSubUser.isCancelFlg and drops the reference, so a later call builds a new one.
		if (m_dlgProg == null) {
			m_dlgProg = new ProgressDialog(this);
			m_dlgProg.setMessage(getString(R.string.proc_net));
			m_dlgProg.setIndeterminate(false);
			m_dlgProg.setCancelable(true);
			m_dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					CommCoreSubUser.isCancelFlg = true;
					m_dlgProg = null;
				}
			});
			m_dlgProg.setButton(getString(ResouceValue.btnComCancel()),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
			m_dlgProg.show();
		}

		new Thread()
		{
			@Override
			public void run()
			{				
				// Deletes the memo identified by strFolderID on the server off the main thread,
				// then posts the completion runnable.
				netSubUser.delete(strFolderID, true, "MEMOFILE");
				m_notify_handler.post(run_procServerReadFinished_Delete);
			}
		}.start();
	}

}
