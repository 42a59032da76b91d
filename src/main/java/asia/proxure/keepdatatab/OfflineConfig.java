/*
 * Persists a small set of offline settings and a stored long time value by Java-serializing the
 * whole object to "offline.config" in the offline directory named by the OfflineService bean.
 * loadConfigFromDisk reads it back, or builds defaults when the file is absent or unreadable. Each
 * setter changes one field and calls syncSaveConfig, which writes the object on a new background
 * thread. saveConfigToDisk does the write under a class-wide lock. When the bean has no offline
 * path, loading and saving first fill one in on that shared bean.
 */
package asia.proxure.keepdatatab;

import asia.proxure.keepdatatab.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

public class OfflineConfig implements Serializable {
	/**
	 * Fixed at 1, so a file written by any build with this same value can be read back; changing
	 * it makes loadConfigFromDisk fail on older files and fall back to defaults.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Appended straight to the offline directory path, so the leading slash supplies the
	 * separator: "<offline dir>" + "/offline.config".
	 */
	private static final String OFFLINE_CONFIG_FILE_NAME = "/offline.config";
	
	/**
	 * All fields below are serialized together; a fresh instance has 0 for both numbers, every
	 * disable flag false and the check-over dialog flag true.
	 */
	private long myfoldertime = 0;
	
	private int disableUsecacheExpire = 0;
	private boolean disableOffline = false;
	private boolean disableOfflineMyFolder = false;
	private boolean disableOfflineShareFolder = false;
	private boolean isShowCheckOverDialog = true;

	public boolean isDisableOffline() {
		return disableOffline;
	}

	public void setDisableOffline(boolean disableOffline) {
		// This setter, like most below, compares first, so setting an unchanged value starts no
		// save thread.
		if(this.disableOffline!=disableOffline){
			this.disableOffline = disableOffline;
			
			syncSaveConfig();
		}
	}

	public boolean isDisableOfflineMyFolder() {
		return disableOfflineMyFolder;
	}

	public void setDisableOfflineMyFolder(boolean disableOfflineMyFolder) {
		if(this.disableOfflineMyFolder != disableOfflineMyFolder){
			this.disableOfflineMyFolder = disableOfflineMyFolder;
			
			syncSaveConfig();
		}
	}

	public boolean isDisableOfflineShareFolder() {
		return disableOfflineShareFolder;
	}

	public void setDisableOfflineShareFolder(boolean disableOfflineShareFolder) {
		if(this.disableOfflineShareFolder != disableOfflineShareFolder){
			this.disableOfflineShareFolder = disableOfflineShareFolder;
			
			syncSaveConfig();
		}
	}

	public int getDisableUsecacheExpire() {
		return disableUsecacheExpire;
	}

	public void setDisableUsecacheExpire(int disableUsecacheExpire) {
		if(this.disableUsecacheExpire != disableUsecacheExpire){
				this.disableUsecacheExpire = disableUsecacheExpire;
				// This call runs before the save is queued, so it happens even when the save is
				// later skipped because of a logout.
				OfflineService.setMyFolderTimeToCurrentTime(0);				
				
				syncSaveConfig();
		}
	}
	
	public long getMyfoldertime(){
		return myfoldertime;
	}
	
	public void setMyfoldertime(long filetime){
		if(this.myfoldertime != filetime){
			this.myfoldertime = filetime;
			
			syncSaveConfig();
		}
	}

	/**
	 * Returns null only when OfflineService has no bean. Otherwise it returns the stored object,
	 * or a new default one when the file is absent or cannot be read.
	 */
	static public OfflineConfig loadConfigFromDisk(){
		OfflineConfig reConfig = null;
		if(OfflineService.getBean() == null){
			return reConfig;
		}
		// This fills in a missing offline path on the shared bean as a side effect. An empty app
		// root becomes the SD card path plus a fixed folder name, then the offline path becomes
		// root + "/Offline", giving <root>/Offline/offline.config.
		if(OfflineService.getBean().getPathOffline() == null || "".equals(OfflineService.getBean().getPathOffline())){
			if(OfflineService.getBean().getPathAppRoot() == null || "".equals(OfflineService.getBean().getPathAppRoot())){
				String rootPath = Utility.getSDCardPath() + "BizCube";
				OfflineService.getBean().setPathAppRoot(rootPath);
			}

			OfflineService.getBean().setPathOffline(OfflineService.getBean().getPathAppRoot() + "/Offline");
		}
		
		String filePath = OfflineService.getBean().getPathOffline() + OFFLINE_CONFIG_FILE_NAME;
		ObjectInputStream inputObj = null;
		FileInputStream inputStr = null;
		
		try {
			File folder = new File(filePath);
			if (!folder.exists()) {
				reConfig = new OfflineConfig();
				return reConfig;
			}
			
			inputStr = new FileInputStream(folder);
			// Rejects any class descriptor other than OfflineConfig; the InvalidClassException is
			// caught below, and the caller gets defaults.
			inputObj = new ObjectInputStream(inputStr) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!OfflineConfig.class.getName().equals(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in config file");
					}
					return super.resolveClass(desc);
				}
			};
			reConfig = (OfflineConfig) inputObj.readObject();
			inputObj.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputObj != null) {
				try {
					inputObj.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inputStr != null) {
				try {
					inputStr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// reConfig is still null after any caught exception, so each read failure ends here with
		// defaults.
		if(reConfig == null){
			reConfig = new OfflineConfig();
		}
		
		return reConfig;
	}
	
	/**
	 * Each call starts its own thread. The class-wide lock makes writes from any instance run one
	 * at a time. The object is written with its field values as they are when the thread runs, not
	 * when it was started. Nothing is written while OfflineService reports a logout.
	 */
	public void syncSaveConfig(){
		new Thread(){
			@Override
			public void run()
			{
				synchronized(OfflineConfig.class){
					if(!OfflineService.isLogout()){
						saveConfigToDisk();
					}
				}
			}
		}.start();
	}

	private void saveConfigToDisk() {
		// Needs both a bean and an SD card, otherwise returns without writing; the path defaulting
		// is the same as in loadConfigFromDisk.
		if (OfflineService.getBean() != null && Utility.hasSDCard()) {
			if(OfflineService.getBean().getPathOffline() == null || "".equals(OfflineService.getBean().getPathOffline())){
				if(OfflineService.getBean().getPathAppRoot() == null || "".equals(OfflineService.getBean().getPathAppRoot())){
					String rootPath = Utility.getSDCardPath() + "BizCube";
					OfflineService.getBean().setPathAppRoot(rootPath);
				}
				
				OfflineService.getBean().setPathOffline(OfflineService.getBean().getPathAppRoot() + "/Offline");
			}
			
			String filePath = OfflineService.getBean().getPathOffline() + OFFLINE_CONFIG_FILE_NAME;
			String fileDir = OfflineService.getBean().getPathOffline();
			ObjectOutputStream outObj = null;
			
			try {
				File folder = new File(fileDir);
				if (!folder.exists()) {
					folder.mkdirs();
				}
				
				File file = new File(filePath);
				if (!file.exists()) {
					file.createNewFile();
				}
				
				// FileOutputStream truncates an existing file, so each save replaces the whole
				// stored object; I/O errors are only printed.
				FileOutputStream outStr = new FileOutputStream(file);
				outObj = new ObjectOutputStream(outStr);
				outObj.writeObject(this);
				outObj.flush();
				outObj.close();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (outObj != null) {
					try {
						outObj.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	public void deleteFileConfigToDisk() {
		// Unlike loading and saving, this does not fill in a default path: with no offline path
		// set on the bean, nothing is deleted.
		if (OfflineService.getBean() != null && OfflineService.getBean().getPathOffline() != null
				&& !"".equals(OfflineService.getBean().getPathOffline())) {
			String filePath = OfflineService.getBean().getPathOffline() + OFFLINE_CONFIG_FILE_NAME;
			try {
				File file = new File(filePath);
				if(file.exists()){
					file.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean isShowCheckOverDialog() {
		return isShowCheckOverDialog;
	}
	
	public void setShowCheckOverDialog(boolean isShowCheckOverDialog) {
		// Saves on every call, without the change check the other setters use.
		this.isShowCheckOverDialog = isShowCheckOverDialog;
		syncSaveConfig();
	}

}
