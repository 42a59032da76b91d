/*
 * Shows the offline-sync folder list, one row per OfflineFolderItem, with a checkbox that toggles
 * offline mode, a sync-now button, the folder name, a status line with progress, and the remaining
 * offline time. Row clicks talk to OfflineService through its static state: refreshHandler,
 * cancelFlag, the download queue and the offline config. Turning a folder off is reported through
 * the static cancelHandler. The static isTurnOffFromTime applies time-based expiry to
 * OfflineService's personal and shared item lists. The remaining-time text is derived from the
 * config's myfoldertime, a millisecond time compared with the current clock, and from the expiry
 * hours.
 */
package asia.proxure.keepdatatab;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.shareserver.CommCoreSubUser;

import java.util.List;

import jp.co.zalrotia.R;

/**
 * オフライン同期設定一覧画面を使う Adapter クラス
 */
public class OfflineListAdapter extends ArrayAdapter<OfflineFolderItem> {

	/** 親画面のコンテキスト */
	private Context mContext = null;

	/** オフラインフォルダアイテムのデータ情報リスト */
	private List<OfflineFolderItem> listItems;

	/** レイアウト */
	private LayoutInflater inflater;

	/** オフライン解除Handler */
	public static Handler cancelHandler = null;

	/**
	 * 本クラスの Adapter クラスです。
	 *
	 * @param context
	 * @param offlineList
	 */
	public OfflineListAdapter(Context context, List<OfflineFolderItem> offlineList) {

		// Resource id 0 is passed because getView inflates its own row layout; getItem and
		// getCount read the list given here.
		super(context, 0, offlineList);

		mContext = context;
		listItems = offlineList;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Replaces only listItems; getItem and getCount keep using the list passed to the constructor,
	 * so the two should refer to the same list.
	 */
	public void setOfflineList(List<OfflineFolderItem> offlineList) {
		this.listItems = offlineList;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Positions past the end of listItems return null instead of throwing.
		if (listItems == null || position >= listItems.size()) {
			return null;
		}

		// 既存のViewを再利用
		View view = convertView;
		ViewCache viewCache;

		if (view == null) {

			// Viewの参照を保存する.
			view = inflater.inflate(R.layout.offline_setting_row, null);
			viewCache = new ViewCache(view, R.id.ivFolderIcon);
			view.setTag(viewCache);

		} else {

			// Viewのインスタンスを取得
			viewCache = (ViewCache) convertView.getTag();
		}

		// チェックボックスのデータを表示
		CheckBox cb = (CheckBox) view.findViewById(R.id.checkboxCanDownload);
		// A new listener is attached on every bind because it captures the current position;
		// recycled views would otherwise act on an old row.
		cb.setTag(position);
		cb.setChecked(listItems.get(position).isOffline());

		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				Boolean isChecked = cb.isChecked();
				listItems.get(position).setOffline(isChecked);

				// Only unchecking is reported to cancelHandler; checking just updates the item and
				// asks the service to refresh.
				if (!isChecked && cancelHandler != null) {
					Message message = new Message();
					message.obj = listItems.get(position);

					cancelHandler.sendMessage(message);
				}

				// リフレシュリスト
				if (OfflineService.refreshHandler != null) {
					OfflineService.refreshHandler.sendEmptyMessage(0);
				}
			}
		});
		view.setFocusable(true);

		// 直ぐ同期のボタン
		ImageButton btnSync = (ImageButton) view.findViewById(R.id.btnItemSync);
		btnSync.setEnabled(listItems.get(position).isOffline());
		btnSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// オフライン通信のキャンセルフラグ
				OfflineService.cancelFlag = false;

				if (!CommShowDialog.isNetworkConnected(mContext)) {
					AlertDialog.Builder alertDlg = new AlertDialog.Builder(
							mContext);
					alertDlg.setTitle(R.string.offline_dialog_title_error);
					alertDlg.setMessage(R.string.offline_dialog_message_networkerror);
					alertDlg.setPositiveButton(
							R.string.btn_com_ok,
							null);
					alertDlg.show();
				} else {
					OfflineService.pushDownloadItemToQueue(listItems.get(position));
				}
			}
		});

		// ListViewに表示するべきデータ
		OfflineFolderItem item = getItem(position);
		if (item != null) {

			TextView tv = (TextView) view.findViewById(R.id.toptext);
			if (tv != null) {
				if (item.getFolderType() == asia.proxure.shareserver.CommCoreSubUser.folderType.FOLDER) {
					tv.setText(getFolderName(getContext(),item.getName()));
				}
				else {
					tv.setText(item.getName());
				}
			}

			tv = (TextView) view.findViewById(R.id.bottomtext);
			if (tv != null) {
				// During SYNC the counters are appended, giving for example "downloading(3/10)".
				if (item.getStatus() == OfflineFolderItem.statusType.SYNC) {
					String bottonText = getStatusString(getContext(), item);
					bottonText += "(" + item.getCurrDownloadCount() + "/" + item.getDownloadCount() + ")";
					tv.setText(bottonText);
				}
				else {
					tv.setText(getStatusString(getContext(), item));
				}
				tv.setTypeface(Typeface.DEFAULT_BOLD);
			}

			tv = (TextView) view.findViewById(R.id.middletext);
			tv.setText(getOffLineRemainingTime(getContext(), item.getExpiretime(), item.getFolderType()));

			ImageView ivFileType = (ImageView) view.findViewById(R.id.ivFolderIcon);
			String pathName = item.getFolderId();
			ImageView imageView = viewCache.getImageView();
			// Tags the cached icon view with the folderId so the row can be matched to its folder
			// later.
			imageView.setTag(pathName);

			if (item.getFolderType() == CommCoreSubUser.folderType.FOLDER) {
				ivFileType.setImageResource(R.drawable.icon_folder);

			} else {
				ivFileType.setImageResource(R.drawable.icon_folder_share);
			}

		}

		// 機能管理者からフラグの状態を取得
		if (!OfflineService.getOfflineConfig().isDisableOffline()) {
			if (item.getFolderType() == asia.proxure.shareserver.CommCoreSubUser.folderType.FOLDER) {
				// 個人の場合
				boolean blSetting = OfflineService.getOfflineConfig().isDisableOfflineMyFolder();
				cb.setEnabled(blSetting);
				if (!blSetting) {
					cb.setChecked(blSetting);
					btnSync.setEnabled(blSetting);
				}
			} else {
				// 共有の場合
				boolean blSetting = OfflineService.getOfflineConfig().isDisableOfflineShareFolder();
				if (!blSetting) {
					// 機能設定はオフにする
					cb.setEnabled(false);
					cb.setChecked(false);
					btnSync.setEnabled(false);
				} else {
					// 共有のオフライン期限のフラグをチェック
					if (item.getOfflineflg() == 0) {
						// 設定不可のフォルダ
						cb.setEnabled(false);
						cb.setChecked(false);
						btnSync.setEnabled(false);
					} else if (item.getOfflineflg() == 2) {
						// 強制同期フォルダ
						cb.setEnabled(false);
						item.setOffline(true);
						cb.setChecked(true);
					} else if (item.getOfflineflg() == 1) {
						// 普通同期フォルダ
						cb.setEnabled(true);
					}
				}
			}
		} else {
			cb.setEnabled(false);
			cb.setChecked(false);
			btnSync.setEnabled(false);
		}

		// 直ぐ同期のボタンのアイコン
		if (btnSync.isEnabled()) {
			btnSync.setImageResource(R.drawable.pb_image_rotate1);
		} else {
			btnSync.setImageResource(R.drawable.pb_image_rotate);
		}

		return view;
	}

	/**
	 * メモリ時間からオフライン解除
	 */
	public static void isTurnOffFromTime() {

		// 期限取消オフラインユーザフォルダ（適用がON／成果物が有り）
		if (isTurnOffLineData() && OfflineService.getOfflineConfig().isDisableOfflineMyFolder()) {
			List<OfflineFolderItem> foldList = OfflineService.offlineItems;
			for (OfflineFolderItem item : foldList) {
				if (item.isOffline()) {
					item.setOffline(false);

					if (cancelHandler != null) {
						Message message = new Message();
						message.obj = item;

						cancelHandler.sendMessage(message);
					}
				}
			}
		}

		// 期限取消オフライン共有フォルダ（適用がON)
		if (OfflineService.getOfflineConfig().isDisableOfflineShareFolder()) {
			List<OfflineFolderItem> foldList = OfflineService.offlineShareItems;
			for (OfflineFolderItem item : foldList) {
				if (item.isOffline()) {
					// 共有オフラインの期限
					if (isTurnOffLineData(item.getExpiretime())) {
						// 強制同期フォルダ
						if (item.getOfflineflg() != 2) {
							item.setOffline(false);
						}
						if (cancelHandler != null) {
							Message message = new Message();
							message.obj = item;

							cancelHandler.sendMessage(message);
						}
					}
				}
			}
		}
	}

	/**
	 * メモリ時間からオフライン解除
	 * @return
	 */
	private static boolean isTurnOffLineData() {

		// An expiry of 0 means no limit, so this only returns true when a limit is set and
		// myfoldertime is already earlier than now.
		if (OfflineService.getOfflineConfig().getDisableUsecacheExpire() != 0) {
			if ((OfflineService.getOfflineConfig().getMyfoldertime() - System
					.currentTimeMillis()) < 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * メモリ時間からオフライン解除
	 * @param infoTime
	 * @return
	 */
	private static boolean isTurnOffLineData(int infoTime) {
		// Moves the deadline by the difference between the folder's hours and the config hours.
		// For example, infoTime 48 and config 24 give 24 hours, so 86,400,000 ms is added and
		// expiry is reached 24 hours after myfoldertime.
		boolean blFlag = false;

		if (infoTime != 0) {
			int timecha = infoTime - OfflineService.getOfflineConfig().getDisableUsecacheExpire();
			long starttime = (OfflineService.getOfflineConfig().getMyfoldertime() - System
					.currentTimeMillis()) + (timecha * 60L * 60L * 1000L);
			if (starttime < 0) {
				blFlag = true;
			}
		}

		return blFlag;
	}

	/**
	 * 同期結果の説明
	 * @param context
	 * @param item
	 * @return
	 */
	private String getStatusString(Context context, OfflineFolderItem item) {
		String reString = "";
		if (item.getStatus() == OfflineFolderItem.statusType.INIT) {
			// 初期状態
			reString = context.getString(R.string.offline_info_download_init);
		} else if (item.getStatus() == OfflineFolderItem.statusType.WAIT) {
			// ダウンロード前の待ち状態
			reString = context.getString(R.string.offline_info_download_wait);
		} else if (item.getStatus() == OfflineFolderItem.statusType.CHECKING) {
			// 前同期の状態チェック
			reString = context.getString(R.string.offline_info_download_checking);
		} else if (item.getStatus() == OfflineFolderItem.statusType.SYNC) {
			// 同期中の状態
			if (OfflineService.getDownloadQueue() != null && OfflineService.getDownloadQueue().size() > 0) {
				OfflineFolderItem itemDown = OfflineService.getDownloadQueue().get(0);
				if (item == itemDown) {
					reString = context.getString(R.string.offline_info_download_downloading);
				} else {
					reString = context.getString(R.string.offline_info_download_download_out);
				}
			} else {
				reString = context.getString(R.string.offline_info_download_download_out);
			}
		} else if (item.getStatus() == OfflineFolderItem.statusType.NEEDCHECK) {
			// 変化リストの対比
			reString = context.getString(R.string.offline_info_download_needcheck);
		} else if (item.getStatus() == OfflineFolderItem.statusType.SYNCFAILD) {
			// 同期失敗
			reString = context.getString(R.string.offline_info_download_failed);
		} else if (item.getStatus() == OfflineFolderItem.statusType.DOWNLOADFINISH) {
			// 同期完了
			reString = context.getString(R.string.offline_info_download_finish);
		}

		return reString;
	}

	/**
	 * 残りの時間
	 * @param context
	 * @param expirTime
	 * @param folderType
	 * @return
	 */
	private static String getOffLineRemainingTime(Context context, int expirTime, CommCoreSubUser.folderType folderType) {

		// Personal folders always use the config expiry, so their deviation is 0. For example, a
		// shared folder with 72 hours under a config of 24 gets 48 × 3600 = 172,800 s added to the
		// seconds left until myfoldertime.
		String reString = "";

		// 個人フォルダの場合
		if (folderType == CommCoreSubUser.folderType.FOLDER) {
			expirTime = OfflineService.getOfflineConfig().getDisableUsecacheExpire();
		}

		// リミット時間
		reString += context.getString(R.string.offline_info_limit_time);

		if (expirTime == 0) {
			// 無制限
			reString += context.getString(R.string.offline_info_time_nolimit);
		} else {
			// 残り時間の計算
			// サーバーからの制限時間時間との差分
			int timeDeviation = expirTime - OfflineService.getOfflineConfig().getDisableUsecacheExpire();
			// アップロード時間から現在までの時間
			long timeSec = (OfflineService.getOfflineConfig().getMyfoldertime() - System.currentTimeMillis()) / 1000;

			timeSec += (long)(timeDeviation * 60 * 60);
			reString += getRemainingTime(context, timeSec);
		}

		return reString;
	}

	/**
	 * 残りの時間
	 * @param context
	 * @param timeSec
	 * @return
	 */
	private static String getRemainingTime(Context context, long timeSec) {
		// A negative value shows the none text. For example, 93,784 s gives 1 day and 26 % 24 = 2
		// hours; 3,725 s gives 1 hour 2 minutes; 125 s gives 2 minutes 5 seconds; 45 s gives "45"
		// followed by the seconds suffix.
		String reString = "";
		// 残りの時間がこれから
		if (timeSec < 0) {
			reString = context.getString(R.string.offline_info_time_none);
		} else {
			// 残り日数
			long timeDay = (timeSec / 60) / 1440;

			if (timeDay > 0) {
				// 一日以上
				reString = context.getString(R.string.offline_info_time_day, timeDay, timeSec / 60 / 60 % 24);
			} else {
				// 残り時間
				long timeHour = (timeSec / 60) / 60;
				if (timeHour > 0) {
					// 一時間以上
					reString = context.getString(R.string.offline_info_time_hour, timeHour, timeSec / 60 % 60);
				} else {
					// 残り分
					long timeMin = timeSec / 60;
					if (timeMin > 0) {
						// 一分以上
						// 残り秒
						reString = context.getString(R.string.offline_info_time_min, timeMin, timeSec % 60);
					} else {
						// 意味のない状態の場合
						if (timeSec < 0) {
							reString = context.getString(R.string.offline_info_time_none);
						} else {
							// 残り時間は一分以下
							reString = timeSec % 60 + context.getString(R.string.offline_info_time_sec);
						}
					}
				}
			}
		}

		return reString;
	}

	/**
	 * Only when PROVIDE_CODE is CTC are the fixed names "Photos", "Recorder" and "Memo" replaced
	 * with localized strings; all other names are returned unchanged.
	 */
	public static String getFolderName(Context context , String folderName){
		String reString = folderName;
		if (AppCommon.PROVIDE_CODE == AppCommon.PrivideId.CTC) {
			if ("Photos".equals(folderName)) {
				reString = context.getString(R.string.topapp_album);
			} else if ("Recorder".equals(folderName)) {
				reString = context.getString(R.string.topapp_audio);
			} else if ("Memo".equals(folderName)) {
				reString = context.getString(R.string.btn_memo);
			}
		}
		return reString;
	}
}
