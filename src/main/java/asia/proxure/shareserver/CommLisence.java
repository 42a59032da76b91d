package asia.proxure.shareserver;

import android.content.Context;

import asia.proxure.keepdatatab.db.DTBean;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.ConstUtils;
import asia.proxure.keepdatatab.util.Utility;

import java.util.HashMap;

/**
 * 認証サーバー(ライセンスサーバー)との通信クラス。
 *
 * The licence server is https://&lt;LoginServerIp&gt;:&lt;LoginServerPort&gt; of the preferences:
 * POST /LOGIN, PUT /PASSWORD and GET /INFORMATION/&lt;seq&gt; (stubs/README.md, "Wire formats").
 */
public class CommLisence extends CommCore {
	private final String lisenceUrl;

	public CommLisence(Context context) {
		super(context);
		CommPreferences sharePrefs = new CommPreferences(context);
		lisenceUrl = String.format("https://%s:%s", sharePrefs.getLoginServerIp(),
				sharePrefs.getLoginServerPort());
	}

	/**
	 * ライセンス認証(ログイン)
	 *
	 * @param setting 企業ID、ユーザーID、暗号化されたパスワード
	 * @param isSave true: a successful login is saved with saveLisenceInfo
	 * @return the licence; its error code is 0 on success
	 */
	public LisenceInfo Login(DTBean.SettingTb setting, CommPreferences prefs, boolean isSave) {
		LisenceInfo info = new LisenceInfo();
		String password = "".equals(setting.getPassword()) ? "" : Utility.decrypt(setting.getPassword());
		try {
			String response = CommCoreSendRequest.Post(lisenceUrl, "/LOGIN",
					body("Login", setting, "password", password), header(), ConstUtils.THREAD_NORMAL);
			info = new XmlAndCsvParser().xmlLisenceParser(response);
			if (isSave) {
				prefs.saveLisenceInfo(info);
			}
		} catch (Exception e) {
			info.setErrorCode(lisenceErrorCode(e.getMessage()));
		}
		return info;
	}

	/**
	 * パスワード変更
	 *
	 * @return 0 on success, else the error code (4038: an earlier password, 4042: wrong password)
	 */
	public int updatePassword(DTBean.SettingTb setting, String oldPass, String newPass,
			CommPreferences prefs) {
		try {
			CommCoreSendRequest.Put(lisenceUrl, "/PASSWORD",
					body("Password", setting, "oldPassword", oldPass, "newPassword", newPass), header(),
					ConstUtils.THREAD_NORMAL);
		} catch (Exception e) {
			return lisenceErrorCode(e.getMessage());
		}
		return 0;
	}

	/**
	 * お知らせの取得。取得できたお知らせは保存します。
	 *
	 * @param infoSeq the notice sequence of the storage server's answer
	 * @return 0 when the notice was stored
	 */
	public int getInfomation(String infoSeq, CommPreferences prefs) {
		LisenceInfo info;
		try {
			byte[] response = CommCoreSendRequest.Get(lisenceUrl, "/INFORMATION/" + infoSeq, header(),
					ConstUtils.THREAD_NORMAL);
			info = new XmlAndCsvParser().xmlLisenceParser(new String(response, "UTF-8"));
		} catch (Exception e) {
			return lisenceErrorCode(e.getMessage());
		}
		prefs.saveInfomation(info);
		return info.getErrorCode();
	}

	private HashMap<String, String> header() {
		HashMap<String, String> param = new HashMap<String, String>();
		addComHeader(param);
		return param;
	}

	/**
	 * The corporate and user id, then the name and value pairs given.
	 */
	private static byte[] body(String rootTag, DTBean.SettingTb setting, String... nameValues)
			throws Exception {
		String[][] fields = new String[2 + nameValues.length / 2][];
		fields[0] = new String[] { "corpId", setting.getCorpId() };
		fields[1] = new String[] { "userId", setting.getUserId() };
		for (int i = 0; i < nameValues.length; i += 2) {
			fields[2 + i / 2] = new String[] { nameValues[i], nameValues[i + 1] };
		}
		return XmlAndCsvParser.writeBody(rootTag, fields, null, null).getBytes("UTF-8");
	}

	/**
	 * "status::PEnnn" adds the last digit of the PE number to the status (ConstUtils: 403 with
	 * PE007 gives 4037); other answers are mapped as the storage server's are, and a connection
	 * failure is a network error.
	 */
	private int lisenceErrorCode(String response) {
		if (response == null || !response.contains("::")) {
			return ConstUtils.NETWORK_ERROR;
		}
		String[] result = response.split("::");
		if (result.length > 1 && result[1].trim().matches("PE\\d+")) {
			return Integer.parseInt(result[0]) * 10 + Integer.parseInt(result[1].trim().substring(2)) % 10;
		}
		return getErrorCode(response);
	}
}
