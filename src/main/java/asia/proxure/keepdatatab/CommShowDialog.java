/*
 * Builds and shows the app's shared Android dialogs, toasts and progress dialogs: alerts,
 * confirmations, discard and delete prompts, server error reporting, file name input, app
 * selection, bulk reset selection and file detail lists. Static helpers need only a Context, while
 * instance methods use the Context given to the constructor and report button presses through the
 * two listener fields. OnDialogClickListener receives BUTTON_OK or BUTTON_CANCEL from simple
 * confirmations. OnDialogConfListener receives the richer results of the input and list dialogs.
 * Each click handler reads the listener field when the click happens, so the listener set most
 * recently before the click is the one called.
 */
package asia.proxure.keepdatatab;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.FileTypeAnalyzer;
import asia.proxure.keepdatatab.util.PrivateUtility;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommCoreSubUser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.zalrotia.R;

/**
 * 共通ダイアログ機能クラス
 *
 */
public class CommShowDialog {
	/**
	 * Screen type codes passed to disposeDialog and deleteDialog to choose the subject word and,
	 * for some codes, a whole replacement title or message.
	 */
	public final static int VIEW_AUDIO = 0;
	public final static int VIEW_MEMO = 1;
	public final static int VIEW_IMAGE = 2;
	public final static int VIEW_PBOOK = 3;
	public final static int VIEW_PBGROUP = 4;
	public final static int VIEW_SCHEDULE = 5;
	public final static int VIEW_PDF = 6;
	public final static int VIEW_UPLOAD = 7;
	public final static int VIEW_FILE = 8;
	public final static int VIEW_FOLDER = 9;
	public final static int VIEW_BINDER = 10;
	public final static int VIEW_BINDER_MEMO = 11;
	public final static int VIEW_CHAT = 12;

	// その他用のボタンIDを定義
	public final static int BUTTON_OK = 1;
	/**
	 * BUTTON_OK and BUTTON_CANCEL are the only values these dialogs pass to
	 * OnDialogClickListener.OnClickListener.
	 */
	public final static int BUTTON_CANCEL = 2;
	/**
	 * Upper limit on characters for a file name typed into fnInputDialog, extension included once
	 * the extension is appended.
	 */
	private final static int MAX_LENGTH = 200;

	// ボタンクリック機能リスナ
	private OnDialogClickListener OnDialogClickListener = null;

	// ダイアログ確認ボタンクリック機能リスナ
	private OnDialogConfListener OnDialogConfListener = null;

	//コンテキスト
	private Context mContext = null;

	/**
	 * Holds only the dialog created by signoutConfirm, so that dismissSignoutConfirm can close it
	 * later; it stays null until signoutConfirm runs.
	 */
	private AlertDialog mADialog = null;

	/**
	 * CommShowDialogのコンストラクタ
	 * @param context　Activity等のクラスを指定。
	 */
	public CommShowDialog(Context context) {
		// Every instance dialog and toast is built on this Context, so it should be one that can
		// host a window, such as an Activity.
		this.mContext = context;
	}

	/**
	 * ボタンクリック機能リスナ設定
	 *
	 * @param listener
	 */
	public void setOnDialogClickListener(OnDialogClickListener listener) {
		// Replaces any earlier listener; the dialogs' click handlers read this field at click time
		// and skip the call while it is null.
		this.OnDialogClickListener = listener;
	}

	/** ダイアログ確認ボタンクリック機能リスナ */
	public void setOnDialogConfListener(OnDialogConfListener listener) {
		// The one listener receives the results of fnInputDialog, selectAppDialog and
		// clearDefaultDialog through its three overloads.
		this.OnDialogConfListener = listener;
	}

	/**
	 * ダイアログの表示位置設定
	 *
	 * @param alertDialog
	 *            アラートダイアログ
	 * @param x
	 *            横
	 * @param y
	 *            縦
	 */
	public static void setDialogPosion(AlertDialog alertDialog, int x, int y) {
		// LayoutParams x and y are offsets relative to the window's gravity, so the effect depends
		// on that gravity; the window must already exist, which holds once the dialog has been
		// created.
		Window w = alertDialog.getWindow();
		WindowManager.LayoutParams wl = w.getAttributes();
		// Only a quarter of the horizontal value is applied: x = 400 moves the window by 100,
		// while y is applied unchanged.
		wl.x = x / 4;
		wl.y = y;
		w.setAttributes(wl);
	}

	/**
	 * ダイアログサイズ設定
	 *
	 * @param dialog
	 *            ダイアログ
	 * @param pixWidth
	 *            幅（端末密度を掛ける前の値）
	 */
	public static void setAlertDialogSize(AlertDialog dialog, int pixWidth) {
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// The width is given in density-independent units and scaled here; for example, 400 at a
		// density of 2.0 gives 800 pixels. Callers such as fnInputDialog apply it after show(), so
		// the new width replaces the one the dialog set up when shown.
		params.width = (int) (pixWidth * AppCommon.getTerminalDensity());
		dialog.getWindow().setAttributes(params);
	}

	/**
	 * アラートダイアログを表示
	 *
	 * @param context
	 *            コンテキスト
	 * @param showId
	 *            ダイアログ表示区分
	 */
	public static void showAlertDialog(Context context, AlertShowId showId) {
		AlertDialog alertDialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Only NETWORK_NOCON and OVERSIZE_COPY set a title and message; any other AlertShowId
		// produces a dialog that has just the OK button.
		if (showId == AlertShowId.NETWORK_NOCON) {
			builder.setTitle(R.string.network_errtitle);
			builder.setMessage(R.string.network_errmsg);
		} else if (showId == AlertShowId.OVERSIZE_COPY) {
			builder.setTitle(R.string.popMenu_copy);
			String actName = context.getString(R.string.action_copy);
			// The storage_oversize text is formatted with the localized name of the copy action as
			// its argument.
			builder.setMessage(context.getString(R.string.storage_oversize,
					actName));
		}
		// A null listener means OK simply closes the dialog, and nothing is reported to the
		// caller.
		builder.setPositiveButton(R.string.btn_com_ok, null);
		alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * アラートダイアログを表示する(メッセージのみ表示)
	 *
	 * @param messageId
	 *            表示メッセージID
	 *
	 */
	public void showAlertDialog(int messageId) {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(messageId);
		builder.setPositiveButton(R.string.btn_com_ok, null);
		// Not cancelable, so Back and taps outside are ignored and the user must press OK to close
		// it.
		builder.setCancelable(false);
		builder.create().show();
	}

	/**
	 * アラートダイアログを表示する(メッセージのみ表示)、リスナ実行
	 *
	 * @param messageId
	 *            表示メッセージID
	 * @param cancelable
	 *            キャンセル可否
	 *
	 */
	public void showAlertDialog(int messageId, boolean cancelable) {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(messageId);
		// Unlike the one-argument overload, OK is reported to OnDialogClickListener as BUTTON_OK.
		// When cancelable is true and the user backs out, no callback is made.
		builder.setPositiveButton(R.string.btn_com_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialoginterface, int i) {
						if (OnDialogClickListener != null) {
							OnDialogClickListener
									.OnClickListener(BUTTON_OK);
						}
					}
				});
		builder.setCancelable(cancelable);
		builder.create().show();
	}

	/**
	 * ネットワーク接続確認メソッド
	 *
	 */
	public static boolean isNetworkConnected(Context context) {
		//接続しているネットワーク情報を取得する
		ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);

		// getActiveNetworkInfo returns null when no network is active, and that case is reported
		// as not connected rather than dereferenced.
		NetworkInfo actNetInfo = conManager.getActiveNetworkInfo();
		return (actNetInfo != null ? actNetInfo.isConnected() : false);
	}

	/**
	 * 通信エラーのネットワークダイアログを表示する
	 * */
	public static void netWorkDialog(Context context) {
		CommShowDialog.showAlertDialog(context,
				AlertShowId.NETWORK_NOCON);
	}

	/**
	 * 制限機能のチェック
	 * @param fuction
	 * @return
	 */
	public static boolean isFuncDisable(String fuction){
		boolean result = false;
		// Only the exact string "1" means the function is disabled; null, an empty string or any
		// other value returns false, because "1".equals(null) is false.
		if ("1".equals(fuction)){
			result =true;
		}
		return result;
	}

	/**
	 * 制限機能のダイアログを表示する
	 * @param context
	 */
	public static void funcLimiterDialog(Context context){
		new AlertDialog.Builder(context)
				.setMessage(R.string.fuction_limiter)
				.setPositiveButton(R.string.btn_com_ok, null).show();
	}

	/**
	 * SDカード未マウント時のダイアログ表示
	 */
	public void noSDCardDialog() {
		// The OK press is reported as BUTTON_OK and the dialog cannot be cancelled, so the OK
		// button is the only way out and the caller is always notified.
		new AlertDialog.Builder(mContext).setTitle(
				R.string.app_name)
				.setMessage(R.string.no_sdcard_msg)
				.setPositiveButton(R.string.btn_com_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialoginterface, int i) {
								if (OnDialogClickListener != null) {
									OnDialogClickListener.OnClickListener(BUTTON_OK);
								}
							}
				}).setCancelable(false).show();
	}

	/**
	 * GPSから位置情報を取得する許可の意思を確認ダイアログ表示.
	 * <p>
	 * @param context コンテキスト
	 */
	public static void confirmGpsDialog(final Context context) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.warning_title)
				.setMessage(R.string.confirm_gps_msg)
				.setPositiveButton(R.string.btn_com_understand, null)
				.setNegativeButton(R.string.btn_com_not_display,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialoginterface,
									int i) {
								// Only the "do not display" button writes the preference, storing
								// false via saveConfirmGps; the "understand" button leaves it
								// unchanged, so the dialog can be shown again.
								CommPreferences commPref = new CommPreferences(
										context);
								commPref.saveConfirmGps(false);
							}
						}).setCancelable(false).show();
	}

	/**
	 * 認証サーバの接続結果及びライセンスの状態を確認ダイアログ表示.
	 *
	 * @param result
	 *            レスポンスを受け取る
	 */
	public void licenceNGDialog(int result) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);

		// The result codes map to messages as follows. 99 and -1 both give the network error, 10
		// an input error about multibyte characters, 11 an authentication server error and 12 a
		// storage shortage. 98 gives the extended network error, 19 an expired password, and every
		// other code the license error.
		if (result == 99) {
			dialogBuilder.setTitle(R.string.network_errtitle);
			dialogBuilder.setMessage(R.string.network_errmsg);
		} else if (result == -1) {
			dialogBuilder.setTitle(R.string.network_errtitle);
			dialogBuilder.setMessage(R.string.network_errmsg);
		} else if (result == 10) {
			dialogBuilder.setTitle(R.string.input_error_title);
			dialogBuilder.setMessage(R.string.input_error_multibyte_char);
		} else if (result == 11) {
			dialogBuilder.setTitle(R.string.authserver_error_title);
			dialogBuilder.setMessage(R.string.authserver_error_message);
		} else if (result == 12) {
			// ストレージ不足のときのエラー表示
			dialogBuilder.setTitle(R.string.storage_errtitle);
			dialogBuilder.setMessage(R.string.storage_errmsg);
		} else if (result == 98) {
			dialogBuilder.setTitle(R.string.network_errtitle);
			dialogBuilder.setMessage(R.string.network_error_ex_css);
		} else if (result == 19) {
			// パスワード有効期限切れ
			dialogBuilder.setTitle(R.string.lisence_error_title);
			dialogBuilder.setMessage(R.string.password_has_expired);
		} else {
			dialogBuilder.setTitle(R.string.lisence_error_title);
			dialogBuilder.setMessage(R.string.lisence_error_message);
		}
		dialogBuilder.setPositiveButton(R.string.btn_com_ok, null);
		dialogBuilder.create().show();
	}

	/**
	 * 他アプリから保存するとき、認証状態を確認し、結果表示.
	 *
	 * @param msgResId 表示メッセージID
	 * @param dataPath データパス
	 */
	public void fromOtherAppLinkDialog(int msgResId, String dataPath) {
		// The dialog is shown only when there is a data path; with a null or empty path the method
		// returns without showing anything.
		if (dataPath == null || "".equals(dataPath))
			return;

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
		// Only the no-login message gets the warning title; any other message resource is shown
		// without a title.
		if (msgResId == R.string.no_login_msg) {
			dialogBuilder.setTitle(R.string.warning_title);
		}
		dialogBuilder.setMessage(msgResId);
		dialogBuilder.setPositiveButton(R.string.btn_com_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//一時ファイルを削除
						if (FilesCopyThread.getCopyList() != null
								&& FilesCopyThread.getCopyList().size() > 0) {
							// Only the first entry of the shared copy list is deleted from
							// storage, and then the whole list is cleared.
							Utility.deleteFile(
								FilesCopyThread.getCopyList().get(0).getFullPath());
							FilesCopyThread.getCopyList().clear();
						}
						// After the activities are cleared, System.exit(-1) ends the process, so
						// this OK button never returns control to the caller. Not being cancelable
						// makes OK the only exit from the dialog.
						ActivityManager.clearActivty();
						// プロセスの完全に終了する
						System.exit(-1);
					}
		});
		dialogBuilder.setCancelable(false);
		AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * 他のユーザが編集中の提示ダイアログ表示.
	 * <p>
	 * @param errReason
	 */
	public void readOnlyConfirm(String errReason) {
		AlertDialog.Builder dBuilder = new AlertDialog.Builder(mContext);
		// The caller's reason text comes first and the read-only open prompt is appended directly
		// after it, with no separator added.
		dBuilder.setMessage(errReason + ResouceValue.readonlyOpen(mContext));
		// Open is reported as BUTTON_OK and Cancel as BUTTON_CANCEL, so the caller decides whether
		// to open the file read-only.
		dBuilder.setPositiveButton(ResouceValue.btnComOpen(),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (OnDialogClickListener != null) {
							OnDialogClickListener.OnClickListener(BUTTON_OK);
						}
		    		}
		    	}
		);
		dBuilder.setNegativeButton(ResouceValue.btnComCancel(),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (OnDialogClickListener != null) {
							OnDialogClickListener.OnClickListener(BUTTON_CANCEL);
						}
					}
				}
		);

		AlertDialog aDialog = dBuilder.create();
		aDialog.show();
	}

	/**
	 * WebLink連携最大件数超えの場合
	 */
	public void webLinkOverCountDialog() {
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.warning_title)
				.setMessage(R.string.weblink_maxCount_msg)
				.setPositiveButton(R.string.btn_com_ok, null).show();
	}

	/**
	 * WebLink連携最大サイズ超えの場合
	 * @param maxSize	最大サイズ
	 * @param fileNames	ファイル名群
	 */
	public void webLinkOverSizeDialog(long maxSize, String fileNames) {
		// The byte limit is turned into a readable size string that fills the message's format
		// argument, and the file names are appended after the formatted text.
		String strMaxSize = Utility.sizeString(new BigDecimal(maxSize));
		String strMessage = mContext.getString(R.string.weblink_oversize_msg, strMaxSize) + fileNames;
		new AlertDialog.Builder(mContext)
				.setMessage(strMessage)
			    .setPositiveButton(R.string.btn_com_ok, null)
			    .show();
	}

	/**
	 * 未保存の場合にメモを閉じる前にダイアログを表示
	 * */
	public void disposeDialog(final int disposeId) {
		String strParam = "";
		String dispTitle;
		String dispMessage;
		// Only the listed codes set the subject word. For other codes, such as VIEW_UPLOAD or
		// VIEW_FILE, strParam stays empty when the title and message are formatted.
		if (disposeId == VIEW_AUDIO) {
			// オーディオ
			strParam = mContext.getString(R.string.topapp_audio);
		} else if (disposeId == VIEW_MEMO) {
			// メモ
			strParam = mContext.getString(R.string.btn_memo);
		} else if (disposeId == VIEW_PBGROUP) {
			// 電話帳グループ
			strParam = mContext.getString(R.string.editing_pbgroup);
		} else if (disposeId == VIEW_PBOOK) {
			// 電話帳
			strParam = mContext.getString(R.string.topapp_phonebook);
		} else if (disposeId == VIEW_SCHEDULE) {
			// スケジュール
			strParam = mContext.getString(R.string.editing_schedule);
		} else if (disposeId == VIEW_IMAGE) {
			// 画像
			strParam = mContext.getString(R.string.disp_image_title);
		} else if (disposeId == VIEW_PDF) {
			// PDF
			strParam = mContext.getString(R.string.disp_pdf_title);
		} else if (disposeId == VIEW_CHAT) {
			// チャット
			strParam = mContext.getString(R.string.top_chat);
		}
		dispTitle = mContext.getString(R.string.editing_dispose_title,
				strParam);
		dispMessage = mContext.getString(R.string.editing_dispose_msg,
				strParam);
		// These overrides run after the generic formatting. VIEW_BINDER_MEMO replaces both the
		// title and the message, while VIEW_CHAT keeps the formatted title and swaps in its own
		// message.
		if (disposeId == VIEW_BINDER_MEMO) {
			// バインダーノート
			dispTitle = mContext.getString(R.string.warning_title);
			dispMessage = mContext.getString(R.string.binder_note_discard_edits);
		} else if (disposeId == VIEW_CHAT) {
			dispMessage = mContext.getString(R.string.chat_discard_edits);
		}

		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mContext);
		dlgBuilder.setTitle(dispTitle);
		dlgBuilder.setMessage(dispMessage);
		// Only the dispose button reaches the listener, as BUTTON_OK. Cancel, Back or a tap
		// outside just closes the dialog without a callback.
		dlgBuilder.setPositiveButton(R.string.btn_com_dispose,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (OnDialogClickListener != null) {
							OnDialogClickListener.OnClickListener(BUTTON_OK);
						}
					}
				});
		dlgBuilder.setNegativeButton(R.string.btn_com_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dlgBuilder.setCancelable(true);
		AlertDialog alertDialog = dlgBuilder.create();
		alertDialog.show();
	}

	/**
	 * 選択したデータを削除確認のダイアログ表示
	 * @param deleteId	删除区分
	 * */
	public void deleteDialog(String fileName, final int deleteId) {

		String delTitle;
		String delMessage;
		// VIEW_UPLOAD uses its own confirm title and a discard message naming the file. Every
		// other code builds the title "delete <type>" from the type word chosen below.
		if (deleteId == VIEW_UPLOAD) {
			// ローカルストレージ領域アップロード
			delTitle = mContext.getString(R.string.confrim_title);
			delMessage = mContext.getString(R.string.file_discard_message,
					fileName);
		} else {
			String delType = "";
			if (deleteId == VIEW_PBGROUP) {
				delType = mContext.getString(R.string.editing_pbgroup);
			} else if (deleteId == VIEW_PBOOK) {
				delType = mContext.getString(R.string.topapp_phonebook);
			} else if (deleteId == VIEW_SCHEDULE) {
				delType = mContext.getString(R.string.editing_schedule);
			} else if (deleteId == VIEW_FILE) {
				delType = mContext.getString(R.string.type_file);
			} else if (deleteId == VIEW_FOLDER) {
				delType = mContext.getString(R.string.type_folder);
				// String.replace removes every slash, not just a trailing one; for example,
				// "docs/" becomes "docs" for the message.
				fileName = fileName.replace("/", "");
			} else if (deleteId == VIEW_BINDER) {
				// バインダー
				delType = mContext.getString(R.string.bindermemo_binder);
			}
			delTitle = mContext.getString(R.string.delete_title, delType);

			// A null fileName selects the plural message, which is used when several items are
			// deleted at once.
			if (fileName == null) {
				delMessage = mContext.getString(R.string.deletes_message);
			} else {
				delMessage = mContext.getString(R.string.delete_message,
					fileName);
			}
			// For VIEW_BINDER_MEMO no type word is set above, and the title and message built so
			// far are discarded in favor of the binder note texts.
			if (deleteId == VIEW_BINDER_MEMO) {
				// バインダーノート
				delTitle = mContext.getString(R.string.warning_title);
				delMessage = mContext.getString(R.string.bindermemo_memo_delete);
			}
		}

		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mContext);
		dlgBuilder.setTitle(delTitle);
		dlgBuilder.setMessage(delMessage);
		// Confirmation reaches the listener as BUTTON_OK. Cancel reports nothing, so callers act
		// only on OK.
		dlgBuilder.setPositiveButton(R.string.btn_com_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (OnDialogClickListener != null) {
							OnDialogClickListener.OnClickListener(BUTTON_OK);
						}
					}
				});
		dlgBuilder.setNegativeButton(R.string.btn_com_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dlgBuilder.setCancelable(true);
		AlertDialog alertDialog = dlgBuilder.create();
		alertDialog.show();
	}

	/**
	 * サインアウト確認ダイアログ
	 */
	public void signoutConfirm() {
		AlertDialog.Builder dBuilder = new AlertDialog.Builder(mContext);

		dBuilder.setTitle(mContext.getString(R.string.warning_title));
		dBuilder.setMessage(mContext.getString(R.string.remind_sign_out));

		dBuilder.setPositiveButton(R.string.btn_logout,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (OnDialogClickListener != null) {
							OnDialogClickListener.OnClickListener(BUTTON_OK);
						}
					}
				});
		dBuilder.setNegativeButton(ResouceValue.btnComCancel(),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (OnDialogClickListener != null) {
							OnDialogClickListener.OnClickListener(BUTTON_CANCEL);
						}
					}
				}
		);
		// The dialog is kept in mADialog so that dismissSignoutConfirm can close it from outside,
		// for example when the screen goes away before the user answers.
		mADialog = dBuilder.create();
		mADialog.show();
	}

	/**
	 * サインアウト確認のキャンセル
	 */
	public void dismissSignoutConfirm() {
		// Any exception from dismiss is ignored, including the one raised when signoutConfirm was
		// never called and mADialog is still null.
		try {
			mADialog.dismiss();
		} catch (Exception e) {}
	}
	/**
	 * プログレスダイアログ取得
	 *
	 * @param context
	 * @return
	 * */
	public static ProgressDialog showProgDialog(Context context) {
		ProgressDialog dlgProg;
		// The arguments request no title, an indeterminate spinner and a dialog that cannot be
		// cancelled; the caller owns the returned dialog and must dismiss it.
		dlgProg = ProgressDialog.show(context, null,
				context.getString(R.string.proc_net), true, false);
		return dlgProg;
	}
	/**
	 * プログレスダイアログ表示
	 *
	 * @param style
	 * @param isLocalFile
	 * @return
	 */
	public ProgressDialog showProgDialog(final int style, boolean isLocalFile) {
		// The message says "loading" for local files and "communicating" for network work.
		ProgressDialog dlgProg = new ProgressDialog(mContext);
		if (isLocalFile) {
			dlgProg.setMessage(mContext.getString(R.string.proc_load));
		} else {
			dlgProg.setMessage(mContext.getString(R.string.proc_net));
		}
        // The horizontal style shows a determinate bar from 0 to 100 that the caller advances with
        // setProgress. Any other style value is not applied, so the default spinner style is kept
        // and made indeterminate.
        if(style == ProgressDialog.STYLE_HORIZONTAL){
            dlgProg.setProgressStyle(style);
            dlgProg.setIndeterminate(false);
            dlgProg.setMax(100);
            dlgProg.setProgress(0);
        }else {
            dlgProg.setIndeterminate(true);
        }
        // Back does not close it; the only user exit is the cancel button below.
        dlgProg.setCancelable(false);
        dlgProg.setButton(mContext.getString(R.string.btn_com_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // The cancel button sets the static CommCoreSubUser.isCancelFlg flag, which is
                // shared with the communication code, and then cancels the dialog. The work itself
                // is not stopped here; it must check the flag.
                CommCoreSubUser.isCancelFlg = true;
                dialog.cancel();
            }
        });
		dlgProg.show();
		return dlgProg;
	}

	/**
	 * 各サーバ共通エラーダイアログを表示する（一部の業務処理を除く）
	 *
	 * @param result
	 */
	public void comErrorToast(int result) {
		// -1 is passed as the action id, so the default case asks ResouceValue.serverError for the
		// message tied to -1.
		comErrorToast(result, -1);
	}

	/**
	 * 各サーバ共通エラーダイアログを表示する（一部の業務処理を除く）
	 *
	 * @param actionId	処理区分
	 * @param result	API処理結果
	 */
	public void comErrorToast(int result, int actionId) {
		// A result of 0 shows nothing. 98 and 400 show fixed toasts, and 401 signs the user out
		// through LoginView.doSignOut with mode 2 instead of showing a toast. Any other code shows
		// the server error text chosen by actionId.
		if (result != 0) {
			switch (result) {
			case 98:
				Toast.makeText(mContext, R.string.network_error_ex_css, Toast.LENGTH_LONG).show();
				break;
			case 400:
				Toast.makeText(mContext, R.string.error_bad_requst_400,
						Toast.LENGTH_LONG).show();
				break;
			case 401:
				LoginView.doSignOut(mContext, 2);
				break;
			default:
				Toast.makeText(mContext, ResouceValue.serverError(actionId), Toast.LENGTH_LONG)
						.show();
				break;
			}
		}
	}

	/**
	 * PDFダウンロード時のエラーダイアログを表示する（一部の業務処理を除く）
	 *
	 * @param result
	 */
	public void pdfDownloadDialog(int result, boolean isToast) {
		// 401 signs the user out and shows no message. All other codes pick a message first and
		// then show it either as a toast or as a dialog, depending on isToast.
		if (result == 401) {
			LoginView.doSignOut(mContext, 2);
		} else {
			int msgId;
			if (result == 400) {
				msgId = R.string.error_bad_requst_400;
			} else if (result == 404) {
				msgId = R.string.pdf_file_deleted;
			} else if (result == 409) {
				if (isToast) {
					msgId = R.string.pdf_file_changed;
				} else {
					msgId = R.string.pdf_file_changed_while_viewing;
				}
			} else if (result == 98) {
				msgId = R.string.network_error_ex_css;
			} else {
				// Any code not listed, including 0, falls through to the generic PDF server error
				// message.
				msgId = R.string.pdf_server_error;
			}
			if (isToast) {
				Toast.makeText(mContext, msgId,
						Toast.LENGTH_LONG).show();
			} else {
				new AlertDialog.Builder(mContext).setMessage(msgId)
						.setPositiveButton(R.string.btn_com_ok, null).show();
			}
		}
	}

	/**
	 * ローカルストレージ領域アップロード時のダイアログを表示する
	 *
	 * @param result
	 */
	public void uploadErrorToast(int result) {
		// 403 is treated like 401, so both sign the user out. 98 gives the network toast, 507 the
		// upload oversize toast, and every other code the license error toast.
		int reCode = (result == 403) ? 401
				: result;
		switch (reCode) {
		case 401:
			LoginView.doSignOut(mContext, 2);
			break;
		case 98:
			Toast.makeText(mContext, R.string.network_error_ex_css, Toast.LENGTH_LONG).show();
			break;
		case 507:
			Toast.makeText(mContext,
					ResouceValue.uploadOversize(mContext), Toast.LENGTH_LONG)
					.show();
			break;

		default:
			Toast.makeText(mContext, R.string.lisence_error_message, Toast.LENGTH_LONG)
					.show();
			break;
		}
	}

	/**
	 * ファイル名入力ダイアログ
	 *
	 * @param dispName
	 *            表示名
	 * @param showID
	 *            ダイアログ表示区分
	 */
	public AlertDialog fnInputDialog(String dispName, AlertShowId showID) {
		// The display name is also used as the file name, so the extension and the shortcut check
		// come from the display name itself.
		return fnInputDialog(dispName, dispName, showID);
	}

	/**
	 * ファイル名入力ダイアログ
	 *
	 * @param dispName
	 *            表示名
	 * @param fileName
	 *            ファイル名
	 * @param showID
	 *            ダイアログ表示区分
	 */
	public AlertDialog fnInputDialog(String dispName, final String fileName,
			final AlertShowId showID) {
		View inView = LayoutInflater.from(mContext).inflate( R.layout.filenameinput, null);

		final TextView txtErrMsg = (TextView) inView.findViewById(R.id.txtErrMsg);
		final EditText edtInput = (EditText) inView.findViewById(R.id.edtInput);

		edtInput.setText(dispName);
		// The extension comes from the original file name, not from the display text, and is used
		// both for the length limit and for appending below.
		final String expName = Utility.getFileExpName(fileName);

		// For shortcut files the field allows MAX_LENGTH minus the extension length; for example,
		// an extension 4 characters long leaves 196 typed characters. Other files allow the full
		// 200 in the field, and the OK handler trims the name later if needed.
		InputFilter[] filterArray = new InputFilter[1];
		//ファイル名の長さは200文字とする
		if (FileTypeAnalyzer.isShortCut(fileName)) {
			//ショートカットのとき（拡張子を足さない場合あり）
			filterArray[0] = new InputFilter.LengthFilter(MAX_LENGTH - expName.length());
		} else {
			filterArray[0] = new InputFilter.LengthFilter(MAX_LENGTH);
		}
		edtInput.setFilters(filterArray);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
		// Only the four input kinds get an icon or title here. NEW_MEMO and FILE_RENAME set no
		// message, and FILE_RENAME sets no icon.
		if (showID == AlertShowId.NEW_MEMO) {
			dialogBuilder.setIcon(R.drawable.icon_txt);
			dialogBuilder.setTitle(R.string.btn_com_new);
		} else if (showID == AlertShowId.NEW_FOLDER) {
			dialogBuilder.setIcon(R.drawable.ic_tab_folder);
			dialogBuilder.setTitle(R.string.popMenu_create_folder);
			dialogBuilder.setMessage(R.string.message_enter_folder_name);
		} else if (showID == AlertShowId.SAVE_PDF) {
			dialogBuilder.setIcon(R.drawable.icon_pdf);
			dialogBuilder.setTitle(R.string.popMenu_pdf_save);
			dialogBuilder.setMessage(R.string.pdf_save_message);
		} else if (showID == AlertShowId.FILE_RENAME) {
			dialogBuilder.setTitle(R.string.popMenu_rename);
		}
		dialogBuilder.setView(inView);
		// These builder listeners do nothing; the real handlers are attached to the buttons after
		// show(), because getButton returns null before the dialog is shown.
		dialogBuilder.setPositiveButton(R.string.btn_com_conf,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dialogBuilder.setNegativeButton(R.string.btn_com_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		final AlertDialog retDialog = dialogBuilder.create();
		retDialog.show();
		// The width is set after show() so that it overrides the window width set up when the
		// dialog was shown.
		setAlertDialogSize(retDialog, 400);

		// Replacing the button's own click listener bypasses AlertDialog's automatic dismiss, so
		// the dialog stays open when the name is invalid. The error is shown in txtErrMsg, and
		// closing on success is left to the listener.
		Button btnOK = retDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newFileName = edtInput.getText().toString();
				//拡張子がなければ付け足す
				if (newFileName.endsWith(expName.toLowerCase(Locale.US))
					|| newFileName.endsWith(expName.toUpperCase(Locale.US))) {

				} else {
					// The extension is appended only when the name does not already end with it in
					// all lower or all upper case. Before appending, the typed name is cut so the
					// total stays at most MAX_LENGTH; for example, with a 4-character extension, a
					// 198-character name is cut to 196 and then extended to 200.
					int maxLength = MAX_LENGTH - expName.length();
					if (newFileName.length() > maxLength) {
						newFileName = newFileName.substring(0, maxLength) + expName;
					} else {
						newFileName = newFileName + expName;
					}
				}
				// checkFileName decides validity and is passed txtErrMsg, so when a name is
				// rejected its error text can be shown in the dialog.
				PrivateUtility pUtility = new PrivateUtility(mContext);
				boolean isFName = pUtility.checkFileName(newFileName, txtErrMsg);

				//音声と動画のファイル名先頭が異なるのチェック
				if (showID == AlertShowId.FILE_RENAME) {
					// These prefix rules apply only when renaming and only after the general check
					// passes. Audio names must start with "REC" and video names must not; each
					// rule writes its own error text and marks the name invalid.
					if (isFName && FileTypeAnalyzer.isAudio(fileName)) {
						//音声ファイルの場合
						if (!newFileName.startsWith("REC")) {
							txtErrMsg.setText(ResouceValue.fileNamePrefix(true));
							isFName = false;
						}
					} else if (isFName && FileTypeAnalyzer.isVideo(fileName)) {
						//動画ファイルの場合
						if (newFileName.startsWith("REC")) {
							txtErrMsg.setText(ResouceValue.fileNamePrefix(false));
							isFName = false;
						}
					}
				}
				// The listener is called only for a valid name, and it receives the final name
				// with the extension plus the error view, so it can report later failures such as
				// a duplicate name.
				if (isFName) {
					if (OnDialogConfListener != null) {
						OnDialogConfListener.OnClickListener(
								newFileName, isFName, txtErrMsg);
					}
				}
    		}
    	});
		// The cancel button is also rebound after show(), and it dismisses the dialog explicitly.
		Button btnCancel = retDialog
				.getButton(AlertDialog.BUTTON_NEGATIVE);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			retDialog.dismiss();
			}
		});
		return retDialog;
	}

	/**
	 * 機能選択ダイアログ
	 *
	 * @param appList
	 *            機能リスト
	 **/
	public AlertDialog selectAppDialog(List<DialogItemBean> appList) {
		// The row text color is set to white, and the description under the checkbox is set to
		// light gray further down.
		View vAppSel = LayoutInflater.from(mContext).inflate(R.layout.app_dialog_list, null);
		DialogAdapter listAdapter = new DialogAdapter(mContext, appList);
		//テキスト色を白に設定
		listAdapter.setTextColor(0xFFFFFFFF);

		AlertDialog.Builder dBuilder = new AlertDialog.Builder(mContext);
		dBuilder.setIcon(R.drawable.ic_dialog_generic);
		dBuilder.setTitle(ResouceValue.selectAppTitle(mContext, false));
		dBuilder.setView(vAppSel);
		// The dialog is shown before its views are wired. No buttons are added, so it closes only
		// through Back, a tap outside, or the caller using the returned dialog.
		final AlertDialog retDialog = dBuilder.create();
		retDialog.show();

	    //チェックボックスの制御
		final CheckBox checkApp = (CheckBox) vAppSel.findViewById(R.id.checkApp);
		checkApp.setVisibility(View.VISIBLE);
		final TextView ckDescription = (TextView)vAppSel.findViewById(R.id.checkDescription);
		ckDescription.setTextColor(0xffcccccc);
		// The explanatory text is visible only while the checkbox is checked, and it hides again
		// when the checkbox is unchecked.
		checkApp.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							CompoundButton cb, boolean isChecked) {
						if (isChecked) {
							ckDescription.setVisibility(View.VISIBLE);
						} else {
							ckDescription.setVisibility(View.GONE);
						}
					}
		});

		ListView appListView = (ListView) vAppSel.findViewById(R.id.applist);
		appListView.setAdapter(listAdapter);
		// A tap reports the row position and the checkbox state, for example to remember the
		// chosen app. The dialog is not dismissed here, so the caller must close it.
		appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (OnDialogConfListener != null) {
					OnDialogConfListener.OnClickListener(position, checkApp.isChecked());
				}
			}
		});
		return retDialog;
	}

	/**
	 * 全初期化
	 *
	 * @param dlgTitle
	 *            ダイアログ題目
	 **/
	public void clearDefaultDialog(
			final boolean isDispDetail, final List<DialogItemBean> defaultList,
			final String dlgTitle) {
		// One inflated view is shared by the all-select checkbox, the list and the helper methods,
		// so they all find their child views in the same layout.
		final View vAppSel = LayoutInflater.from(mContext).inflate( R.layout.app_dialog_list, null);
		FrameLayout flAllSelect = (FrameLayout)vAppSel.findViewById(R.id.flAllSelect);
		flAllSelect.setVisibility(View.VISIBLE);
		//チェックボックスの制御
		final CheckBox cbAllSelect = (CheckBox) vAppSel.findViewById(R.id.cbAllSelect);
		// The all-select checkbox writes its new state into every bean and every visible row
		// through setListCheckStatus.
		cbAllSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox)v;
				setListCheckStatus(cb.isChecked(), vAppSel, defaultList);
			}
		});

		DialogAdapter listAdapter = new DialogAdapter(mContext, defaultList);
		listAdapter.setCheckBoxStatus(DialogAdapter.CheckBoxStatus.VISIBLE);
		//初期化内容の詳細を表示
		listAdapter.setDispDetail(isDispDetail);
		// After a single row is toggled, the checked count decides the all-select state. When all
		// rows are checked the box is ticked and its label switches to "deselect all"; otherwise
		// it is unticked. An empty list counts 0 == 0 and so shows as all selected.
		listAdapter.setClickListener(new DialogAdapter.OnClickListener() {
			@Override
			public void onClickListener() {
				int checkedCnt = getListCheckCount(defaultList);
				TextView txtAllSelect = 
						(TextView)vAppSel.findViewById(R.id.txtAllSelect);
				if (checkedCnt == defaultList.size()) {
					txtAllSelect.setText(R.string.all_select_off);
					cbAllSelect.setChecked(true);
				} else {
					txtAllSelect.setText(R.string.all_on);
					cbAllSelect.setChecked(false);
				}
			}
		});

		// The list is given a white background, and its scrolling cache is turned off.
		ListView appListView = (ListView) vAppSel.findViewById(R.id.applist);
		appListView.setScrollingCacheEnabled(false);
		appListView.setBackgroundColor(Color.WHITE);
		appListView.setAdapter(listAdapter);

		AlertDialog.Builder dBuilder = new AlertDialog.Builder(mContext);
		dBuilder.setIcon(R.drawable.ic_dialog_generic);
		dBuilder.setTitle(dlgTitle);
		dBuilder.setView(vAppSel);
		//ボタンの文言を定義
		dBuilder.setPositiveButton(ResouceValue.btnComOK(),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}
		);
		// A null listener makes Cancel simply close the dialog, with no callback.
		dBuilder.setNegativeButton(ResouceValue.btnComCancel(), null);
		final AlertDialog alertDlg = dBuilder.create();
		alertDlg.show();
		//正常時ボタンを制御
		Button buttonOK = alertDlg.getButton(AlertDialog.BUTTON_POSITIVE);
		buttonOK.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (OnDialogConfListener != null) {
					OnDialogConfListener.OnClickListener(alertDlg, getListCheckCount(defaultList));
				}
			}
		});
	}

	/**
	 * The count is taken from the beans, not the row views, so it also includes rows that are
	 * scrolled off screen.
	 */
	private int getListCheckCount(List<DialogItemBean> defaultList) {
		int checkedCnt = 0;
		for (int i=0; i<defaultList.size(); i++) {
			if (defaultList.get(i).isChecked()) {
				checkedCnt++;
			}
		}
		return checkedCnt;
	}
	/**
	 * Every bean is updated first. Only row views currently attached to the ListView, as counted
	 * by getChildCount, have their checkboxes set directly, and the all-select label is then
	 * switched to match.
	 */
	private void setListCheckStatus(boolean isChecked, View vAppSel,
			List<DialogItemBean> defaultList) {
		//チェックボックス以外の値の変化はない
		for (int i=0; i<defaultList.size(); i++) {
			defaultList.get(i).setChecked(isChecked);
		}

		ListView listView = (ListView) vAppSel.findViewById(R.id.applist);
		for (int i=0; i<listView.getChildCount(); i++) {
			View v = listView.getChildAt(i);
			// Each visible row is expected to contain a CheckBox with the id checkBox.
			CheckBox cb = (CheckBox) v.findViewById(R.id.checkBox);
			cb.setChecked(isChecked);
		}
		//全選択のテキスト制御
		TextView txtAllSelect =
				(TextView)vAppSel.findViewById(R.id.txtAllSelect);
		if (isChecked) {
			txtAllSelect.setText(R.string.all_select_off);
		} else {
			txtAllSelect.setText(R.string.all_on);
		}
	}

	/**
	 * ファイル/フォルダーの詳細を表示
	 * @param fileItem
	 */
	public void displayFileDetail(PictureFolderStatus fileItem) {
		// Folders get two rows, name and path, while files get seven: name, path, created and
		// modified dates, size, owner, and last modifier.
		List<DialogItemBean> dialogList = new ArrayList<DialogItemBean>();
		DialogItemBean dialogItem;
		//リスト領域
		dialogItem = new DialogItemBean();
		// Folders show their raw name, while files show their display name.
		if (fileItem.isFolder()) {
			dialogItem.setItemName(mContext.getString(R.string.detail_folder_name));
			dialogItem.setItemDetail(fileItem.getName());
		} else {
			dialogItem.setItemName(mContext.getString(R.string.detail_file_name));
			dialogItem.setItemDetail(fileItem.getDispName());
		}
		dialogList.add(dialogItem);

		//フォルダパス
		dialogItem = new DialogItemBean();
		dialogItem.setItemName(mContext.getString(R.string.detail_folder_path));
		// replaceFirst takes a regular expression, so the dots are escaped to match literally. Only
		// the first match is replaced by the favorites root label.
		String folderPath = fileItem.getFullPath().replaceFirst("\\.Favorite\\.",
				ResouceValue.rootFavorite(mContext));
		//最後の/を除く
		int pos = folderPath.lastIndexOf("/");
		// The path is cut at the last slash to leave the containing folder. "/docs/a.txt" gives
		// "/docs", "/a.txt" gives "/" because the root slash is kept, and a path with no slash is
		// shown whole.
		if (pos == -1) {
			dialogItem.setItemDetail(folderPath);
		} else if (pos == 0) {
			//ルートフォルダの場合
			dialogItem.setItemDetail(folderPath.substring(0, pos + 1));
		} else {
			dialogItem.setItemDetail(folderPath.substring(0, pos));
		}
		dialogList.add(dialogItem);

		if (!fileItem.isFolder()) {
			//作成日
			DialogItemBean dialogItem1 = new DialogItemBean();
			dialogItem1.setItemName(mContext.getString(R.string.detail_created_date));
			dialogItem1.setItemDetail(fileItem.getCreationDate());
			dialogList.add(dialogItem1);

			//更新日
			DialogItemBean dialogItem2 = new DialogItemBean();
			dialogItem2.setItemName(mContext.getString(R.string.detail_modified_date));
			dialogItem2.setItemDetail(fileItem.getUpdateDate());
			dialogList.add(dialogItem2);

			//サイズ
			DialogItemBean dialogItem3 = new DialogItemBean();
			dialogItem3.setItemName(mContext.getString(R.string.detail_file_size));
			dialogItem3.setItemDetail(fileItem.getFileSize());
			dialogList.add(dialogItem3);

			//作成者
			DialogItemBean dialogItem4 = new DialogItemBean();
			dialogItem4.setItemName(mContext.getString(R.string.detail_owner_name));
			dialogItem4.setItemDetail(fileItem.getOwnerName());
			dialogList.add(dialogItem4);

			//最終更新者
			dialogItem = new DialogItemBean();
			dialogItem.setItemName(mContext.getString(R.string.detail_last_modified_name));
			dialogItem.setItemDetail(fileItem.getUpdateName());
			dialogList.add(dialogItem);
		}

		// Detail mode lets each row show its value next to the item name. setAdapter has no click
		// listener, so the rows are for reading only, and the dialog closes with Back or a tap
		// outside.
		DialogAdapter dlgAdapter = new DialogAdapter(mContext, dialogList);
		dlgAdapter.setDispDetail(true);
		AlertDialog.Builder dBuilder = new AlertDialog.Builder(mContext);
		dBuilder.setTitle(R.string.title_details);
		dBuilder.setAdapter(dlgAdapter, null);
		AlertDialog aDialog = dBuilder.create();
		aDialog.show();
	}

	/**
	 *
	 * ダイアログの種類を定義
	 *
	 */
	public enum AlertShowId {
		/**
		 * NETWORK_NOCON and OVERSIZE_COPY select texts in the static showAlertDialog. NEW_MEMO,
		 * NEW_FOLDER, FILE_RENAME and SAVE_PDF select the title, icon and rename checks in
		 * fnInputDialog.
		 */
		NETWORK_NOCON, OVERSIZE_COPY, NEW_MEMO, NEW_FOLDER, FILE_RENAME, SAVE_PDF
	}

	/**
	 * ボタンのクリックイベントリスナーインターフェース
	 */
	public interface OnDialogClickListener {
		/**
		 * The argument is BUTTON_OK or BUTTON_CANCEL.
		 */
		void OnClickListener(int buttonType);
	}

	/**
	 * Each overload serves one dialog: (position, checked) comes from selectAppDialog, (dialog,
	 * checkedCount) from clearDefaultDialog, and (fileName, isFName, txtErrMsg) from
	 * fnInputDialog. An implementer must provide all three.
	 */
	public interface OnDialogConfListener {
		void OnClickListener(int buttonType, boolean isChecked);

		void OnClickListener(AlertDialog mDialog, int checkedCount);

		void OnClickListener(String fileName, boolean isFName, TextView txtErrMsg);
	}
}
