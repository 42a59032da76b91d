package asia.proxure.keepdatatab.memo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import asia.proxure.keepdatatab.BaseListActivity;
import asia.proxure.keepdatatab.CommShowDialog;
import asia.proxure.keepdatatab.MyActionBar;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.CommResultInfo;

import java.util.ArrayList;
import java.util.List;

import jp.co.zalrotia.R;

/**
 * Chooses the binder that BinderMemoViewActivity files its new memo into, or creates one. Row 0
 * creates a binder; binder i sits at row i+1, the current one checked. The choice is handed back
 * through the static BinderMemoViewActivity.currentBinder, which that screen shows in onResume.
 */
public class BinderSelectListActivity extends BaseListActivity {

	// Row texts: row 0 creates a binder, then the binder names in the server's order.
	private List<String> rowNames = new ArrayList<String>();

	private ArrayAdapter<String> adapter;

	private CommCoreSubUser netSubUser;

	private ProgressDialog m_dlgProg;

	/** Runs the worker threads' results on the UI thread. */
	private final Handler m_notify_handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.requestFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_binder_select);
		new MyActionBar(window).dispActionBar(R.string.bindermemo_binder_select, false);

		TextView txtSelecting = (TextView) findViewById(R.id.txtSelectingBinder);
		txtSelecting.setText(getString(R.string.bindermemo_now_binder,
				BinderMemoViewActivity.currentBinder));

		netSubUser = new CommCoreSubUser(this);
		rowNames.add(getString(R.string.bindermemo_new_binder));
		adapter = new ArrayAdapter<String>(this, R.layout.binderselectlist_row, R.id.toptext,
				rowNames) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				CheckBox cbSelected = (CheckBox) row.findViewById(R.id.checkboxSelected);
				cbSelected.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
				cbSelected.setChecked(position > 0
						&& getItem(position).equals(BinderMemoViewActivity.currentBinder));
				return row;
			}
		};
		setListAdapter(adapter);
		refreshData();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (position == 0) {
			createBinder();
		} else {
			selectBinder(rowNames.get(position));
		}
	}

	private void selectBinder(String binderName) {
		BinderMemoViewActivity.currentBinder = binderName;
		finish();
	}

	/**
	 * Reads the binders as BinderListActivity.refreshData does; a 404 is an empty list.
	 */
	private void refreshData() {
		m_dlgProg = CommShowDialog.showProgDialog(this);
		new Thread() {
			public void run() {
				final CommResultInfo resultInfo = netSubUser.getFolderXML("/MEMOCAT/.MEMO./", 2);
				m_notify_handler.post(new Runnable() {
					public void run() {
						m_dlgProg.dismiss();
						if (resultInfo.getResCode() == 0 || resultInfo.getResCode() == 404) {
							rowNames.subList(1, rowNames.size()).clear();
							for (CommFolderStatusHDP info : resultInfo.getFileInfoList()) {
								rowNames.add(info.getName());
							}
							adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(BinderSelectListActivity.this,
									R.string.error_bad_requst_400, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Asks for a name, creates the binder on the server and chooses it. An empty name or the name
	 * of an existing binder is refused, as in BinderListActivity.renameBinder.
	 */
	private void createBinder() {
		final EditText edtInput = new EditText(this);
		edtInput.setSingleLine();
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.binder_new_binder);
		dialogBuilder.setMessage(R.string.binder_new_binder_enter_name);
		dialogBuilder.setView(edtInput);
		dialogBuilder.setNegativeButton(R.string.btn_com_cancel, null);
		dialogBuilder.setPositiveButton(R.string.btn_com_conf,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String name = edtInput.getText().toString();
						if ("".equals(name)) {
							Toast.makeText(BinderSelectListActivity.this,
									R.string.binder_new_binder_enter_name, Toast.LENGTH_LONG).show();
						} else if (rowNames.lastIndexOf(name) > 0) {
							Toast.makeText(BinderSelectListActivity.this,
									R.string.bindermemo_same_binder_error, Toast.LENGTH_LONG).show();
						} else {
							saveNewBinder(name);
						}
					}
				});
		dialogBuilder.create().show();
	}

	private void saveNewBinder(final String binderName) {
		m_dlgProg = ProgressDialog.show(this, null, getString(R.string.proc_save), true, false);
		new Thread() {
			public void run() {
				final int result = netSubUser.createBinder(binderName);
				m_notify_handler.post(new Runnable() {
					public void run() {
						m_dlgProg.dismiss();
						if (result == 0) {
							// The binder list reloads when it is shown again.
							BinderListActivity.isNeedRefresh = true;
							selectBinder(binderName);
						} else {
							new CommShowDialog(BinderSelectListActivity.this).comErrorToast(result);
						}
					}
				});
			}
		}.start();
	}
}
