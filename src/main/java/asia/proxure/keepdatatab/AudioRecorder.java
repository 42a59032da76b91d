/*
 * Records microphone audio into a 3GP file under the app's upload path, shows the elapsed seconds,
 * and then lets the user queue the file for upload from a popup menu or discard it. The record
 * button toggles between states. The first tap prepares a MediaRecorder, starts it and starts a
 * once-per-second timer. The second tap shows a blocking progress dialog and stops the recorder on
 * a worker thread, which posts back to the UI thread. A non-empty m_strFileName marks a recording
 * that is neither saved nor discarded; it blocks a new recording, enables the save item, and makes
 * back or cancel ask before closing.
 */
package asia.proxure.keepdatatab;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.zalrotia.R;

/**
 * 音声録音画面
 * 
 */
@SuppressLint("NewApi")
public class AudioRecorder extends BaseActivity{

	/**
	 * Reassigned in onCreate to the runtime class name, which is the key BaseActivity registered
	 * this instance under and the key passed to ActivityManager.finishActivty.
	 */
	private String mClassName = AudioRecorder.class.getSimpleName();
	private TextView textView;
	private ImageButton recButton;
	private MediaRecorder mRecorder;
	/**
	 * True from mRecorder.start() until run_procFinished runs on the UI thread after the stop.
	 */
	private boolean isRecording = false;
	private Handler handler = new Handler();
	/**
	 * Seconds shown on screen; it is read and incremented only on the UI thread, so the first tick
	 * displays 0 and it is reset to 0 on discard or save.
	 */
	private int second = 0;
	private ScheduledExecutorService sExecutorService;
	private ProgressDialog m_dlgProg = null;
	/**
	 * Built while the activity is being constructed on the UI thread, so runnables posted here
	 * from stopRecordingThread run on the UI thread.
	 */
	final Handler m_notify_handler = new Handler();
	private String m_localPath = "";

	/**
	 * Empty means there is no pending recording; set by prepareMediaRecorder and cleared on
	 * prepare or stop failure, on discard and on save.
	 */
	private String m_strFileName = "";

	/** 画面メイン処理 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.audio_recorder);

		// setFinishOnTouchOutside exists only from API 11; it stops a tap outside the window from
		// finishing the screen.
		if (Build.VERSION.SDK_INT >= 11) {
		    setFinishOnTouchOutside(false);
		}

		LinearLayout llMenu = (LinearLayout) findViewById(R.id.itemMenu);
		ImageView ivMenu = (ImageView) llMenu.findViewById(R.id.itemIcon);
		ivMenu.setBackgroundResource(R.drawable.ic_menu_more_light);

		llMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				displayOptionsMenu(v);
			}
		});

		mClassName = this.getClass().getSimpleName();
		textView = (TextView)findViewById(R.id.time);
		recButton = (ImageButton)findViewById(R.id.rec);

		recButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isRecording) {
					// The progress dialog is indeterminate and not cancelable, so the user cannot
					// act while stopping runs off the UI thread.
					m_dlgProg = ProgressDialog.show(AudioRecorder.this, null,
							 getString(R.string.proc_write), true, false);

					new stopRecordingThread().start();
				} else {
					// A previous recording is still pending, so the user is asked to discard it
					// instead of it being overwritten; this tap does not start recording.
					if(!m_strFileName.equals("")) {
						alertDialog(false);
					} else {
						int ret = prepareMediaRecorder();
						// Start only after a successful prepare; on failure mRecorder is already
						// null and the button stays in its start state.
						if (ret == 0) {
							mRecorder.start();
							isRecording = true;
							recButton.setImageResource(R.drawable.voice_rec_stop);
							updateTime();
						}
					}
				}
			}
		});
	}

	/**
	 * Each call makes a new single-thread scheduler that ticks at once and then every 1000 ms;
	 * each tick hops to the UI thread through handler because textView may only be touched there.
	 * Example: on the third tick the text shows formatMillisecond(2000) and second becomes 3.
	 */
	private void updateTime() {
		sExecutorService = Executors.newSingleThreadScheduledExecutor();
		sExecutorService.scheduleAtFixedRate(new Runnable() {

			@Override
			public void run() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						String content = Utility.formatMillisecond(second * 1000);
						textView.setText(content);
						second++;
					}
				});
			}
		}, 0, 1000, TimeUnit.MILLISECONDS);
	}

	/**
	 * shutdown stops further ticks, but a tick already posted to handler can still update the text
	 * once.
	 */
	private void stopTime() {
		if (sExecutorService != null) {
			sExecutorService.shutdown();
		}
	}

	/**
	 * Returns 0 when the recorder is prepared, or -1 when there is no SD card or prepare throws.
	 * The setters run in the order MediaRecorder requires: source, format, encoder, output file,
	 * then prepare.
	 */
	private int prepareMediaRecorder() {

		int ret_val = -1;

		if (!Utility.hasSDCard()) {
			Toast.makeText(AudioRecorder.this, R.string.no_sdcard_msg, Toast.LENGTH_SHORT).show();
		} else {
			m_strFileName = Utility.makeFileName("REC", ".3gp");
			AppBean bean = (AppBean)getApplication();
			m_localPath = bean.getPathUpload() + "/" + m_strFileName;
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(m_localPath);

			try {
				mRecorder.prepare();
				ret_val = 0;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				// Clearing the name keeps a failed prepare from looking like a pending recording
				// in the menu and back-key checks.
				m_strFileName = "";
				mRecorder.reset();
				mRecorder.release();
				mRecorder = null;
			} catch (IOException e) {
				e.printStackTrace();
				m_strFileName = "";
				mRecorder.reset();
				mRecorder.release();
				mRecorder = null;
			}
		}

		return ret_val;
	}

    /**
     * Runs on stopRecordingThread. MediaRecorder.stop throws a RuntimeException when no valid data
     * was captured, for example when stop comes right after start. The partial file is then
     * deleted and the name cleared so nothing is offered for saving. The recorder is released in
     * both cases.
     */
    private void stopRecording() {

		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
				Utility.deleteFile(m_localPath);
				m_strFileName = "";
			}
			mRecorder.release();
			mRecorder = null;
		}
	}

	private void alertDialog(final boolean isCancel) {

		// Whatever button `which` reports, the listener discards the recording and resets the
		// timer text and button. With isCancel true it also closes the screen.
		CommShowDialog dialog = new CommShowDialog(this);
		dialog.setOnDialogClickListener(new CommShowDialog.OnDialogClickListener() {

			@Override
			public void OnClickListener(int which) {

				second = 0;
				textView.setText(R.string.audio_time);
				isRecording = false;
				recButton.setImageResource(R.drawable.voice_rec_start);
				m_strFileName = "";
				Utility.deleteFile(m_localPath);    // 作成した音声ファイル削除

				if (isCancel) {
					ActivityManager.finishActivty(mClassName, AudioRecorder.this);  // 録音画面終了
				}
			}
		});

		dialog.disposeDialog(CommShowDialog.VIEW_AUDIO);
	}

	/**
     * 右上ポップアップメニュー表示(standard user)
     *
     * @param v ImageButton
     */
    private void displayOptionsMenu(View v) {

		// The list order fixes popup positions; the listener maps a position back to the menu
		// index through getIndex.
		final List<DialogItemBean> menuItems = new ArrayList<DialogItemBean>();
		menuItems.add(getMenuItem(16));				// 登録
		menuItems.add(getMenuItem(5));			// 取消

		MyActionBar.MyPopupMenu popup = new MyActionBar.MyPopupMenu(AudioRecorder.this, v);
		popup.setmMenuItems(menuItems);
		popup.showPopupView();
		popup.setOnPopupSelectionListener(new MyActionBar.MyPopupMenu.OnPopupSelectionListener() {

			@Override
			public void onSelection(int positon, long id) {

				menuItemSelected(menuItems.get(positon).getIndex());
			}
		});
	}

	/**
	 * メニュー取得
	 * @param menuIndex
	 * @return
	 */
	private DialogItemBean getMenuItem(int menuIndex) {

		CommPreferences sharePrefs = new CommPreferences(getApplicationContext());

		DialogItemBean menuItem = new DialogItemBean();
		menuItem.setIndex(menuIndex);

		switch (menuIndex) {

			case 16:
				if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
					menuItem.setItemIcon(getResources().getDrawable(android.R.drawable.ic_menu_save));
				}
				menuItem.setItemName(getString(R.string.btn_com_save));
				// 権限(記録)なし、未録音、録音中は無効
				if (CommShowDialog.isFuncDisable(sharePrefs.getFuncRecord()) || "".equals(m_strFileName) || isRecording) {
					menuItem.setEnabled(false);
				}
				break;

			case 5:
				if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
					menuItem.setItemIcon(getResources().getDrawable(android.R.drawable.ic_menu_revert));
				}
				menuItem.setItemName(getString(R.string.btn_com_cancel));
				break;

			default:
				break;
		}

		return menuItem;
	}

	/**
	 * メニュー選択
	 * @param index
	 */
	private void menuItemSelected(int index) {

		switch(index) {

			case 16:
				if(!"".equals(m_strFileName)) {
					// The file is kept and a row is added to the upload table, with the cloud path
					// formed from getCloudPath(2) plus the file name. State is then reset so the
					// next recording gets a fresh name.
					DataBaseConfig db = new DataBaseConfig(AudioRecorder.this);
					String extPath = db.getCloudPath(2);
					String strUse = "2";
					String cloudPath = extPath + m_strFileName;			// 相対ファイルパス

					db.addUploadData(m_localPath, cloudPath, "audio", "0", strUse, false);
					db.dbClose();

					m_strFileName = "";
					second = 0;
					textView.setText(R.string.audio_time);
					isRecording = false;
				}

			    break;

			case 5:
				if(!"".equals(m_strFileName)) {
					alertDialog(true);
				} else {
					ActivityManager.finishActivty(mClassName, AudioRecorder.this);  // 録音画面終了
				}

			    break;

			default:
				break;
		}
	}

	/**
     * 戻るボタンのイベントフック
     *
     * @param keyCode キーコード
     * @param event   KeyEvent
     * @return true：フックする、false：フックしない
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key is always consumed; a pending recording triggers the discard dialog instead
		// of closing at once.
		boolean returnFlag = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(!"".equals(m_strFileName)) {
				alertDialog(true);
			} else {
				ActivityManager.finishActivty(mClassName, AudioRecorder.this);  // 録音画面終了
			}
		} else {
			returnFlag = super.onKeyDown(keyCode, event);
		}

		return returnFlag;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Stops the timer and releases any recorder still held, without calling stop on it.
		stopTime();

		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
	}

	/**
	 * Runs on the UI thread after the stop. m_strFileName stays set unless stop failed, which
	 * enables save in the menu.
	 */
	final Runnable run_procFinished = new Runnable() {

		public void run() {

			isRecording = false;
			recButton.setImageResource(R.drawable.voice_rec_start);

			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
		}
	};

	/**
	 * The timer is stopped before the recorder so the displayed time freezes first, and the UI
	 * update is posted last, after the recorder has been released.
	 */
	private class stopRecordingThread extends Thread {

		@Override public void run(){
			stopTime();
			stopRecording();
			m_notify_handler.post(run_procFinished);
		}
	}
}
