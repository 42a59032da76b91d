/*
 * Carries data between screens as a Serializable holder for an album list of picture items and a
 * list of read-only department items. The two album setters rebuild albumDataList from scratch on
 * each call. They keep only entries whose name, with any .fvrt removed, is a picture, and they
 * return the selected file's position in that filtered list.
 */
package asia.proxure.keepdatatab;

import asia.proxure.keepdatatab.util.FileTypeAnalyzer;
import asia.proxure.shareserver.CommLogStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * FileInfoListWrapper class
 * 機能概要: 画面間の用画面固有パラメター格納テーブル
 */
public class FileInfoListWrapper implements Serializable{

	private static final long serialVersionUID = 1L;

	//自家データアルバムデータ
	private List<PictureFolderStatus> albumDataList = null;
	//自家データ　読取専用部署リスト
	private List<PictureFolderStatus> readOnlyBusyoList = null;
	
	//Datasets:取得自家データアルバムデータ
	public List<PictureFolderStatus> getAlbumDataList() {
		return albumDataList;
	}

	/**
	 * 自家データアルバムデータのセット(アルバム表示のみ)
	 * @param param 自家データリスト。
	 * @param fileName 選択のファイル名称。
	 * @return 選択のファイルのインデックス
	 */
	public int setAlbumDataList(List<PictureFolderStatus> param, String fileName) {
		
		// Returns the filtered position of the last entry whose cleaned name equals fileName, or 0
		// when none matches; that cannot be told apart from a match at the first entry. Example:
		// [a.txt, b.jpg, c.png.fvrt] with fileName c.png keeps b.jpg and c.png.fvrt and returns 1.
		// The stored item keeps its .fvrt name.
		albumDataList = new ArrayList<PictureFolderStatus>();
		int index = 0;
		int fileIndex = 0;
		for (int i = 0; i < param.size(); i++) {
			String name = param.get(i).getName();
			if (FileTypeAnalyzer.isShortCut(name)) {
				name = name.replace(".fvrt", "");
			}
			if (FileTypeAnalyzer.isPicture(name)) {
				albumDataList.add(param.get(i));
				
				if (fileName.equals(name)){
					fileIndex = index;
				}
				
				index++;
			}
		}
		return fileIndex;
	}

	public int setLogAlbumDatas(List<CommLogStatus> param, String fileName) {

		// Same filtering and index rule as setAlbumDataList, but each picture log entry is
		// converted by addLogAlbumData rather than stored as is.
		albumDataList = new ArrayList<PictureFolderStatus>();
		int index = 0;
		int fileIndex = 0;
		for (int i = 0; i < param.size(); i++) {
			CommLogStatus logStatus = param.get(i);
			String name = logStatus.getName();
			if (FileTypeAnalyzer.isShortCut(name)) {
				name = name.replace(".fvrt", "");
			}

			if (FileTypeAnalyzer.isPicture(name)) {
				addLogAlbumData(logStatus);

				if (fileName.equals(name)){
					fileIndex = index;
				}

				index++;
			}
		}
		return fileIndex;
	}

	//Dataset:取得自家データ　読取専用部署リスト
	public List<PictureFolderStatus> getReadOnlyBusyoList() {
		return readOnlyBusyoList;
	}

	/**
	 * 自家データ　読取専用部署リスト
	 * @param param 部署一覧リスト。
	 * @return なし。
	 */
	public void setReadOnlyBusyoList(List<PictureFolderStatus> param) {
		
		// Replaces any previous list; only items flagged read-only are kept, in input order.
		readOnlyBusyoList = new ArrayList<PictureFolderStatus>();
		for (int i = 0; i < param.size(); i++) {
			PictureFolderStatus busyoItem = param.get(i);
			if (busyoItem.isReadOnlyUser()) {
				readOnlyBusyoList.add(busyoItem);
			}
		}
	}

	
	/**
	 * 取得自家データアルバムデータの格納(ファイルオブジェクトのみ)
	 * @param param 操作ログ情報。
	 * @return なし。
	 */
	private void addLogAlbumData(CommLogStatus param) {
		// Copies the name, the resource name as folder id, the size, the timestamp and the full
		// path from the log entry into a new item.
		PictureFolderStatus data = new PictureFolderStatus();
		data.setName(param.getName());
		data.setFolderId(param.getResourceName());
		data.setFileSize4Req(param.getSize());
		data.setTimeStamp(param.getTimeStamp());
		data.setFullPath(param.getFullPath());
		data.setReadOnlyUser(true);									//"権限のみfolder"領域のファイルとしてformat compatible
		albumDataList.add(data);
	}
}
