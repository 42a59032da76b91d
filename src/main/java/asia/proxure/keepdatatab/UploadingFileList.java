/*
 * Lists the files still queued for upload, with the upload progress of each row. fillList shows a
 * busy dialog and starts a background thread that reads the upload rows from the local database.
 * That thread stores the result in mUploadList and posts a runnable to the UI thread, which shows
 * the count, binds the adapter and dismisses the dialog. UploadThread reports through
 * mUpProHandler: message 1 reloads the list, and any other message redraws the rows from
 * UploadThread's static name and percentage. Only while uploads are stopped does tapping a row
 * offer to delete its queue row and its local file.
 */
package asia.proxure.keepdatatab;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import asia.proxure.keepdatatab.db.DTBean;
import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.db.UploadThread;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.keepdatatab.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.zalrotia.R;

public class UploadingFileList extends ListActivity {

    private UploadFileAdapter adapter = null;
    private ProgressDialog m_dlgProg = null;
    /**
     * Written by the reader thread and read by run_procUploadFileReadFinished on the UI thread,
     * which only runs after the thread posts it.
     */
    private List<PictureFolderStatus> mUploadList = null;
    private TextView tvFileCount;
    private ListView listView;

    /**
     * Created as a field while the activity is built on the main thread, so the runnables posted
     * to it run on the UI thread where views may be touched.
     */
    final Handler m_notify_handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uploadfile_list);

        // hide the soft keyboard
        InputMethodManager kbManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if (null != view) {
            kbManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        CommHandler.setDisplayHandler(null);
        CommHandler.setHardKeyHandler(null);
        // Registers under the simple class name in the same ActivityManager registry that the back
        // key clears in onKeyDown.
        ActivityManager.addActivty(getClass().getSimpleName(), this);
        listView = getListView();
        listView.setItemsCanFocus(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        tvFileCount = (TextView) findViewById(R.id.fileCount);
        if (CommHandler.getActionBar() != null) CommHandler.getActionBar()
                .setFolderPath(getString(R.string.tab_send), "send", false);
        // The first load starts before the progress handler is set, so progress messages that
        // arrive early find no adapter and only skip the redraw.
        fillList();
        UploadThread.setProgressHandler(mUpProHandler);
    }

    private void fillList() {
        // A dialog still showing from an earlier call is reused rather than stacked. It goes back
        // to null only when a load finishes.
        if (m_dlgProg == null) {
            m_dlgProg = ProgressDialog.show(this, null,
                    getString(R.string.proc_read), true,
                    false);
        }
        new UploadFileReadThread().start();
    }

    final Runnable run_procUploadFileReadFinished = new Runnable() {
        @Override
        public void run() {
            String fileStr = getString(R.string.uploadfile_count);
            //set file count
            tvFileCount.setText(fileStr + mUploadList.size());
            setUploadList(mUploadList);
            // The null check is needed because a reload started from mUpProHandler runs without
            // any dialog.
            if (m_dlgProg != null) {
                m_dlgProg.dismiss();
                m_dlgProg = null;
            }
        }
    };

    private class UploadFileReadThread extends Thread {
        @Override
        public void run() {
            List<PictureFolderStatus> uploadList = new ArrayList<PictureFolderStatus>();
            DataBaseConfig dbConfig = new DataBaseConfig(UploadingFileList.this);
            List<DTBean.UploadTb> uploadDatas = dbConfig.getUploadList();
            PictureFolderStatus item;
            for (int i = 0; i < uploadDatas.size(); i++) {
                item = new PictureFolderStatus();
                // If reading a row throws, the row is skipped. A missing file gives a length of 0.
                try {
                    File file = new File(uploadDatas.get(i).getLocalpath());
                    item.setName(file.getName());
                    item.setFileSize4Req(file.length());
                    item.setFullPath(uploadDatas.get(i).getLocalpath());
                    item.setRowId(uploadDatas.get(i).getRowid());
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                // Every entry gets the folder "/" and the local flag, whatever its database row
                // holds.
                item.setFolderId("/");
                item.setLocal(true);
                uploadList.add(item);
            }

            // The list is assigned before the post, so the UI-thread runnable always sees the list
            // this pass built.
            mUploadList = uploadList;
            m_notify_handler.post(run_procUploadFileReadFinished);
        }
    }

    private void setUploadList(final List<PictureFolderStatus> uploadList) {
        // After the first load only the adapter's list is swapped and redrawn. The adapter and the
        // click listener are created once, on the first call.
        if (getListAdapter() != null && adapter != null) {
            adapter.setUploadList(uploadList);
            adapter.notifyDataSetChanged();
        } else {
            adapter = new UploadFileAdapter(this, uploadList);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, View v, final int position, long id) {
                    // While an upload is running, taps are ignored, so a file being sent cannot be
                    // deleted from under it.
                    if (UploadThread.IS_UPLOAD_STOP) {
                        final PictureFolderStatus upItem = adapter.getItem(position);
                        CommShowDialog dialog = new CommShowDialog(UploadingFileList.this);
                        dialog.setOnDialogClickListener(new CommShowDialog.OnDialogClickListener() {
                            @Override
                            public void OnClickListener(int buttonId) {
                                DataBaseConfig dbConfig = new DataBaseConfig(UploadingFileList.this);
                                dbConfig.deleteUploadData(upItem.getRowId());
                                Utility.deleteFile(upItem.getFullPath());
                                // Reloading from the database brings the count and the rows back
                                // in line with the removed entry.
                                fillList();
                            }
                        });
                        dialog.deleteDialog(upItem.getName(), CommShowDialog.VIEW_UPLOAD);
                    }
                }
            });
            setListAdapter(adapter);
        }
    }

    private class UploadFileAdapter extends BaseAdapter {
        private List<PictureFolderStatus> listItems = null;
        private LayoutInflater inflater = null;

        public void setUploadList(List<PictureFolderStatus> uploadList) {
            listItems = uploadList;
        }

        public UploadFileAdapter(Context context,
                                 List<PictureFolderStatus> uploadList) {
            listItems = uploadList;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The list is always the one the reader thread built, so an empty queue gives zero
            // rows rather than an error.
            return listItems.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and every field is set again below, so no stale progress
            // carries over from the row's earlier use.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.uploadfile_row, null);
            }

            PictureFolderStatus item = getItem(position);
            ImageView ivFileType = (ImageView) convertView.findViewById(R.id.uploadFileIcon);
            ivFileType.setImageResource(ResouceValue.getFileIcon(item.getName(), ResouceValue.IconType.NOMAL));
            TextView tv = (TextView) convertView.findViewById(R.id.txtFileName);
            tv.setText(item.getName() + "   " + item.getFileSize());
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressbar);
            TextView txtProgress = (TextView) convertView.findViewById(R.id.txtProgress);
            // Matching is by file name only, so every row whose name equals
            // UploadThread.uploadingName shows the same live percentage.
            if (item.getName().equals(UploadThread.uploadingName)) {
                // The fraction becomes a whole percent; for example 0.427 becomes 42, shown as
                // "42%  ", and the bar is set to the same value.
                txtProgress.setText((int) (UploadThread.uploadedPercentage * 100) + "%  ");
                progressBar.setProgress((int) (UploadThread.uploadedPercentage * 100));
            } else {
                txtProgress.setText("0%  ");
                progressBar.setProgress(0);
            }
            return convertView;
        }

        @Override
        public PictureFolderStatus getItem(int position) {
            return listItems.get(position);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityManager.clearActivty();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Unhooking the handler and dropping its queued messages stops progress updates from
        // reaching this activity after it is destroyed.
        UploadThread.setProgressHandler(null);
        mUpProHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private Handler mUpProHandler = new Handler() {
        public void handleMessage(Message m) {
            // Message 1 starts a fresh read without a dialog and resets the shared progress
            // fields, so no row keeps the finished file's percentage.
            if (m.what == 1) {
                new UploadFileReadThread().start();
                UploadThread.uploadedPercentage = 0f;
                UploadThread.uploadingName = "";
            } else {
                if (getListAdapter() != null && adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };
}
