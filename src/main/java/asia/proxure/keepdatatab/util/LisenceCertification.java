package asia.proxure.keepdatatab.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;

import asia.proxure.keepdatatab.CommShowDialog;
import asia.proxure.keepdatatab.OfflineService;
import asia.proxure.keepdatatab.db.DTBean;
import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.shareserver.CommLisence;
import asia.proxure.shareserver.LisenceInfo;

/**
 * ライセンス認証クラス。
 *
 * Signs in at the licence server with the account of the settings row, on its own thread, and
 * reports the result to the listener on the thread that created it: 0 signed in, 10 a multibyte
 * character in the account, else the error code of CommLisence (401 device not authorized, 4037
 * password expired, 99 network...). Only a successful sign-in sets the user of AppCommon and
 * marks the offline service signed in (OfflineService.setLogout(false)).
 */
public class LisenceCertification {
	private final Activity mActivity;
	private final Handler mHandler = new Handler();
	private OnThreadEndListener mListener = null;

	public interface OnThreadEndListener {
		void onThreadEndListener(int result);
	}

	/**
	 * @param mode 1: sign-in, the only mode
	 */
	public LisenceCertification(Activity activity, int mode) {
		mActivity = activity;
	}

	public void setThreadEndListener(OnThreadEndListener listener) {
		mListener = listener;
	}

	/**
	 * @param showProgress shows the progress dialog while the check runs
	 * @param isSave saves the licence of a successful sign-in (CommPreferences.saveLisenceInfo)
	 * @param isInitAutoOffLine handed to OfflineService.refreshOfflineItemList after the sign-in
	 */
	public void checkLisence(boolean showProgress, final boolean isSave,
			final boolean isInitAutoOffLine) {
		final ProgressDialog progress = showProgress ? CommShowDialog.showProgDialog(mActivity) : null;
		new Thread() {
			@Override
			public void run() {
				final int result = certify(isSave, isInitAutoOffLine);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (progress != null) {
							progress.dismiss();
						}
						if (mListener != null) {
							mListener.onThreadEndListener(result);
						}
					}
				});
			}
		}.start();
	}

	private int certify(boolean isSave, boolean isInitAutoOffLine) {
		CommPreferences sharePrefs = new CommPreferences(mActivity);
		DTBean.SettingTb setting = new DataBaseConfig(mActivity).getSettingInfo();
		String account = setting.getCorpId() + setting.getUserId();
		if (account.length() != account.getBytes().length) {
			return 10;
		}
		boolean isChanged = sharePrefs.checkUserChanged(setting);
		sharePrefs.saveServerInfo(setting);

		LisenceInfo info = new CommLisence(mActivity).Login(setting, sharePrefs, isSave);
		if (info.getErrorCode() != 0) {
			return info.getErrorCode();
		}
		if (isChanged) {
			sharePrefs.clearUserSettings();
		}
		sharePrefs.saveAccountInfo(setting.getCorpId(), setting.getUserId(), setting.getPassword());
		sharePrefs.saveSigninStatus(true);
		AppCommon.setUserId(setting.getUserId());
		AppCommon.setUserName(info.getUserName());
		// The offline service works for this user from here on, on the server just saved.
		OfflineService.offlineService.refreshSeverData();
		OfflineService.setLogout(false);
		OfflineService.refreshOfflineItemList(isInitAutoOffLine);
		return 0;
	}
}
