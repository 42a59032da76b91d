/*
 * Hosts the phonebook screen: a tabbed contact list filtered by first letter, a switchable group
 * list, a search bar, and outgoing and incoming call history. Filters live in three fields:
 * curTabIndex, searchingPbgInfo and searchString. searchDataList starts searchPhonebookThread,
 * which copies the search box text into searchString and filters the full contact or group list
 * with checkCondition. run_procSearchFinished then hands the result to whichever list is visible,
 * through m_notify_handler on the main thread. Call history is fetched the same way, by
 * getHistoryThread and run_procGetHistoryFinished. Both flows share one progress dialog,
 * m_dlgProg.
 */
package asia.proxure.keepdatatab.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import asia.proxure.keepdatatab.ActivityManager;
import asia.proxure.keepdatatab.BaseDetectableKeyboardLayout;
import asia.proxure.keepdatatab.CommHandler;
import asia.proxure.keepdatatab.CommShowDialog;
import asia.proxure.keepdatatab.DialogItemBean;
import asia.proxure.keepdatatab.MyActionBar.MyPopupMenu;
import asia.proxure.keepdatatab.MyActionBar.MyPopupMenu.OnPopupSelectionListener;
import asia.proxure.keepdatatab.calendar.IntegratedListView;
import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.Log;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommLogStatus;
import asia.proxure.shareserver.PhonebookGroupInfo;
import asia.proxure.shareserver.PhonebookInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.zalrotia.R;

public class PhonebookActivity extends Activity {
    /**
     * Outgoing history, written by getHistoryThread and read on the main thread only after
     * run_procGetHistoryFinished is posted; it may be emptied when the server reports error code
     * 404.
     */
    private List<CommLogStatus> callHistoryList;
    private IntegratedListView historyView;
    /**
     * Incoming history, fetched only when AppCommon.dispIncommingLog() is true; otherwise it stays
     * null and only the outgoing list is ever shown.
     */
    private List<CommLogStatus> inHistoryList;
    // 共通保存データ情報
    private CommPreferences sharePrefs = null;
    /**
     * Index of the selected tab, parsed from the tab ID. 0 shows every contact, the last index is
     * the catch-all tab, and the ones between select a first-letter range in checkCondition.
     */
    private int curTabIndex = 0;
    /**
     * Group filter applied by checkCondition; null means contacts from every group are shown. It
     * also seeds the share range and group of a contact created while the filter is set.
     */
    private PhonebookGroupInfo searchingPbgInfo = null;

    /**
     * Text filter that was last applied, copied from the search box by searchPhonebookThread; an
     * empty string means no text filter, and several listeners rerun the search only when this is
     * non-empty.
     */
    private String searchString = "";
    private LinearLayout llSearchBar = null;
    private EditText etSearch = null;
    private ImageButton btnSearchCancel = null;
    private ImageButton btnSearchGo = null;

    // layouts
    private LinearLayout llButtonsBar = null;
    private ImageButton btnChangeMenu = null;
    private ImageButton btnCreate = null;
    private ImageButton btnSearch = null;
    private TextView txtGroupName = null;
    private TabHost pbTabHost = null;
    /**
     * Exactly one of the two group list fields below is assigned in onCreate, chosen by
     * AppCommon.dispPbGroup(); the code picks between them by testing pbgListView for null.
     */
    private PbListView pbListView = null;
    private PbGroupListView pbgListView = null;
    private PbGroupListViewToCtc pbgListViewToCtc = null;
    /**
     * Results handed from searchPhonebookThread to run_procSearchFinished; each search replaces
     * the list rather than reusing it.
     */
    private List<PhonebookInfo> seachedPbList = null;
    private List<PhonebookGroupInfo> seachedPbgList = null;

    private Button btnCallHistory = null;
    private Button btnIncomingHistory  = null;


    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phonebooklist);

        sharePrefs = new CommPreferences(getApplicationContext());
        // With no logged-in user ID, nothing is wired up and the activity is not registered with
        // ActivityManager, although onDestroy still asks ActivityManager to remove it.
        if ("".equals(AppCommon.getUserId())) {
            // ログインユーザIDがない場合
        } else {
            // TabHost
            createTabHost();


            // ListView
            pbListView = (PbListView) findViewById(R.id.lvPhoneBook);
            // This choice fixes which group list the rest of the activity drives for its whole
            // lifetime.
            if (AppCommon.dispPbGroup()) {
                pbgListView = (PbGroupListView) findViewById(R.id.lvPbGroup);
            } else {
                pbgListViewToCtc = (PbGroupListViewToCtc) findViewById(R.id.lvPbGroupCtc);
            }

            llSearchBar = (LinearLayout) findViewById(R.id.llSearchBar);
            llSearchBar.setVisibility(View.GONE);
            llButtonsBar = (LinearLayout) findViewById(R.id.llButtonsBar);
            // controlBottonsBar must run before controlSearchBar and displayDataList, because they
            // and their listeners use btnCreate, btnSearch and txtGroupName, which it assigns.
            controlBottonsBar();
            controlSearchBar();

            // On first display the contact list has no adapter yet, so displayDataList shows the
            // full list.
            displayDataList();

            historyView = (IntegratedListView)findViewById(R.id.historyList);
            // History is fetched only when the call-log function is not disabled in the saved
            // preferences; otherwise both history lists stay null.
            if (!sharePrefs.isFuncDisable(sharePrefs.getFuncCallLog())) {
                getHistoryList();
            }
            // Without incoming history, the outgoing/incoming switch buttons are hidden, so only
            // the outgoing list loaded by run_procGetHistoryFinished is visible.
            if (!AppCommon.dispIncommingLog()) {
                LinearLayout    llHistoryBtns     = (LinearLayout)    findViewById(R.id.llHistoryButtons);
                llHistoryBtns.setVisibility(View.GONE);
            }

            // 発信履歴ボタン
            btnCallHistory = (Button)findViewById(R.id.btnCallhistory);
            // The selected history button is drawn red (ARGB 0xffff0000) and the other black;
            // outgoing starts selected to match the list that run_procGetHistoryFinished displays.
            btnCallHistory.setTextColor(0xffff0000);
            // 着信履歴ボタン
            btnIncomingHistory = (Button)findViewById((R.id.btnIncominghistory));
            btnIncomingHistory.setTextColor(0xff000000);
            // Each button swaps the highlight and shows its own history list in historyView.
            btnCallHistory.setOnClickListener(new OnClickListener () {
                @Override
                public void onClick(View v) {
                    btnCallHistory.setTextColor(0xffff0000);
                    btnIncomingHistory.setTextColor(0xff000000);
                    historyView.setList(callHistoryList, true);
                }
            });
            btnIncomingHistory.setOnClickListener(new OnClickListener () {
                @Override
                public void onClick(View v) {
                    btnCallHistory.setTextColor(0xff000000);
                    btnIncomingHistory.setTextColor(0xffff0000);
                    historyView.setList(inHistoryList, true);
                }
            });

            // 機能Off
            if (AppCommon.dispOffFunction()) {
                // When a message arrives, the screen is forced back to the contact list view if
                // the group list is showing, and the contact list is then given null.
                CommHandler.setPbookFuncHandler(new Handler() {
                    public void handleMessage(Message msg) {
                        if (pbTabHost.getVisibility() == View.GONE) {
                            pbTabHost.setVisibility(View.VISIBLE);
                            if (pbgListView != null) {
                                pbgListView.setVisibility(View.GONE);
                            } else {
                                pbgListViewToCtc.setVisibility(View.GONE);
                            }
                            btnCreate.setImageResource(R.drawable.ic_card_new_on);
                            btnCreate.setVisibility(View.VISIBLE);
                            btnSearch.setVisibility(View.VISIBLE);
                        }
                        pbListView.setPbList(null);
                    }
                });
            }
            // add activity
            ActivityManager.addActivty(getClass().getSimpleName(), this);
        }
    }


    /* ****************************************************************************** */
    /* function
    /* ****************************************************************************** */
    /**
     * タブ生成
     */
    private void createTabHost() {
        // Every tab shares the same content view, lvPhoneBook; a tab only changes the filter used
        // by checkCondition, and its ID is its index as a string.
        pbTabHost = (TabHost)findViewById(R.id.tabhosts);
        pbTabHost.setup();

        String[] pbTabs = getResources().getStringArray(R.array.pb_tab_array);
        for (int i = 0; i < pbTabs.length; i++) {
            View vTab = LayoutInflater.from(this).inflate(R.layout.pb_tab_item, null);
            TextView tvTab = (TextView) vTab.findViewById(R.id.tab_item_text);
            tvTab.setText(pbTabs[i]);
            TabHost.TabSpec spec = pbTabHost.newTabSpec(String.valueOf(i));
            spec.setContent(R.id.lvPhoneBook);
            spec.setIndicator(vTab);
            pbTabHost.addTab(spec);
        }
        // Selecting the last tab and then tab 0 happens before the change listener is attached, so
        // neither switch starts a search, and the host ends on tab 0, matching curTabIndex's
        // initial value.
        pbTabHost.setCurrentTab(pbTabs.length - 1);
        pbTabHost.setCurrentTab(0);
        // Each tab change reruns the search with the new index, keeping any group and text
        // filters.
        pbTabHost.setOnTabChangedListener(new OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                curTabIndex = Integer.parseInt(tabId);
                searchDataList();
            }
        });
    }

    /**
     * ボトンバー
     */
    private void controlBottonsBar() {
        // Wires the bottom bar: the view-switch menu, dial pad, create and search buttons.
        txtGroupName = (TextView) findViewById(R.id.txtGroupName);
        btnChangeMenu = (ImageButton) findViewById(R.id.btnChangeMenu);
        btnChangeMenu.setOnClickListener(new OnClickListener () {
            @Override
            public void onClick(View v) {
                // Builds the popup entries fresh on each click, because the items and their labels
                // depend on which view is visible at that moment.
                List<DialogItemBean> menuItems = new ArrayList<DialogItemBean>();
                if (pbTabHost.getVisibility() == View.VISIBLE) {
                    DialogItemBean menuItem = new DialogItemBean();
                    menuItem.setIndex(0);
                    menuItem.setItemName(getString(R.string.popMenu_pb_all));
                    menuItems.add(menuItem);
                }
                // Item index 6 toggles between the contact list and the group list; its label
                // names the view it switches to, and it is shown disabled when the
                // phonebook-and-group function is turned off.
                DialogItemBean menuItem = new DialogItemBean();
                menuItem.setIndex(6);
                if (pbTabHost.getVisibility() == View.VISIBLE) {
                    menuItem.setItemName(getString(R.string.popMenu_sel_pbg));
                } else {
                    menuItem.setItemName(getString(R.string.popMenu_pb_list));
                }
                if (sharePrefs.isFuncDisable(sharePrefs.getFuncPBookAndGroup())) {
                    menuItem.setEnabled(false);
                }
                menuItems.add(menuItem);

                MyPopupMenu popup = new MyPopupMenu(PhonebookActivity.this, v);
                popup.setmMenuItems(menuItems);
                popup.showPopupView(150, 16);
                popup.setOnPopupSelectionListener(new OnPopupSelectionListener() {
                    @Override
                    public void onSelection(int positon, long id) {
                        switch (menuItems.get(positon).getIndex()) {
                            case 0:
                                // The tab change below starts a search at once, so the filters
                                // are cleared before it.
                                if (curTabIndex != 0) {
                                    searchingPbgInfo = null;
                                    searchString = "";
                                }
                                pbTabHost.setCurrentTab(0);
                                displayDataList();
                                break;

                            // Switching view closes the search bar and swaps the contact tabs and
                            // the group list, then redisplays. In group view without
                            // AppCommon.dispPbGroup(), the create and search buttons are hidden.
                            case 6:
                                llButtonsBar.setVisibility(View.VISIBLE);
                                llSearchBar.setVisibility(View.GONE);
                                if (pbTabHost.getVisibility() == View.VISIBLE) {
                                    btnCreate.setImageResource(R.drawable.ic_group_new_on);
                                    if (!AppCommon.dispPbGroup()) {
                                        btnCreate.setVisibility(View.GONE);
                                        btnSearch.setVisibility(View.GONE);
                                    }
                                    pbTabHost.setVisibility(View.GONE);
                                    if (pbgListView != null) {
                                        pbgListView.setVisibility(View.VISIBLE);
                                    } else {
                                        pbgListViewToCtc.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    btnCreate.setImageResource(R.drawable.ic_card_new_on);
                                    btnCreate.setVisibility(View.VISIBLE);
                                    btnSearch.setVisibility(View.VISIBLE);
                                    pbTabHost.setVisibility(View.VISIBLE);
                                    if (pbgListView != null) {
                                        pbgListView.setVisibility(View.GONE);
                                    } else {
                                        pbgListViewToCtc.setVisibility(View.GONE);
                                    }
                                }
                                // Refreshes the title, create icon and list contents for the view
                                // just made visible.
                                displayDataList();
                                break;

                            default:
                                break;
                        }
                    }
                });
            }
        });

        ImageButton btnDial = (ImageButton) findViewById(R.id.btnDial);
        // The dial pad button appears only when AppCommon.dispIpPhone() is true.
        btnDial.setVisibility(AppCommon.dispIpPhone() ? View.VISIBLE : View.GONE);
        btnDial.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PhonebookActivity.this, PbDialKeypadActivity.class);
                startActivity(intent);
            }
        });

        btnCreate = (ImageButton) findViewById(R.id.btnCreate);
        btnCreate.setOnClickListener(new OnClickListener () {
            @Override
            public void onClick(View v) {
                // In contact view, a new contact is blank when no group filter is set (first
                // argument 0). With a group filter, it is prefilled with that group's share range,
                // first share target and key (argument 1). In group view, a blank group is edited.
                if (sharePrefs.isFuncDisable(sharePrefs.getFuncPBookAndGroup())) {
                    CommShowDialog.funcLimiterDialog(PhonebookActivity.this);
                } else if (pbTabHost.getVisibility() == View.VISIBLE) {
                    if (searchingPbgInfo == null) {
                        pbListView.selectShareRangeDialog(0, new PhonebookInfo());
                    } else {
                        PhonebookInfo pbInfo = new PhonebookInfo();
                        pbInfo.setShareRange(searchingPbgInfo.getShareRange());
                        pbInfo.setShareTarget1(searchingPbgInfo.getShareTarget1());
                        pbInfo.setGroupIndex(searchingPbgInfo.getKeyID());
                        pbListView.selectShareRangeDialog(1, pbInfo);
                    }
                } else {
                    pbgListView.showPbGroupEditDialog(0, new PhonebookGroupInfo());
                }
            }
        });
        // Opening the search bar clears old text and hides the go button until something is typed;
        // the hint says whether names or groups are searched.
        btnSearch = (ImageButton) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new OnClickListener () {
            @Override
            public void onClick(View v) {
                llButtonsBar.setVisibility(View.GONE);
                llSearchBar.setVisibility(View.VISIBLE);
                btnSearchGo.setVisibility(View.GONE);
                etSearch.getText().clear();
                etSearch.setFocusable(true);
                etSearch.setFocusableInTouchMode(true);
                etSearch.requestFocus();
                if (pbTabHost.getVisibility() == View.VISIBLE) {
                    etSearch.setHint(R.string.search_pb_name);
                } else {
                    etSearch.setHint(R.string.search_pb_group);
                }
            }
        });
    }

    /**
     * 検索バー
     */
    private void controlSearchBar() {
        // Sets up the search bar. A committed search leaves etSearch non-focusable, and a touch
        // makes it editable again. Several listeners use that focusable state to tell an applied
        // search from one still being typed.
        final InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        etSearch = (EditText) findViewById(R.id.etSearch);
        // タッチで入力を再び可能にする
        etSearch.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View etView, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    etView.setFocusable(true);
                    etView.setFocusableInTouchMode(true);
                }
                return false;
            }
        });
        // フォーカスと入力内容に応じて検索ボタンを表示する
        etSearch.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    btnSearchGo.setVisibility(View.GONE);
                } else if ("".equals(etSearch.getText().toString())) {
                    btnSearchGo.setVisibility(View.GONE);
                } else {
                    btnSearchGo.setVisibility(View.VISIBLE);
                }
            }
        });

        btnSearchCancel = (ImageButton) findViewById(R.id.btnSearchCancel);
        btnSearchGo = (ImageButton) findViewById(R.id.btnSearchGo);

        // Only onTextChanged does work; the go button tracks whether the field is empty as the
        // user types.
        etSearch.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s.toString())) {
                    btnSearchGo.setVisibility(View.GONE);
                } else {
                    btnSearchGo.setVisibility(View.VISIBLE);
                }
            }

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        // On an empty field, cancel closes the bar. If a filter was applied, the search is rerun:
        // searchPhonebookThread reads the empty text, so the text filter is dropped.
        btnSearchCancel.setOnClickListener(new OnClickListener () {
            @Override
            public void onClick(View v) {
                if ("".equals(etSearch.getText().toString())) {
                    llButtonsBar.setVisibility(View.VISIBLE);
                    llSearchBar.setVisibility(View.GONE);
                    if (!"".equals(searchString)) {
                        searchDataList();
                    }
                    im.hideSoftInputFromWindow(etSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } else {
                    // Non-empty field: the text is cleared first. The bar also closes only if the
                    // search was already committed (field not focusable), rerunning the search
                    // when a filter was applied.
                    etSearch.getText().clear();
                    btnSearchGo.setVisibility(View.GONE);
                    if (!etSearch.isFocusable()) {
                        llButtonsBar.setVisibility(View.VISIBLE);
                        llSearchBar.setVisibility(View.GONE);
                        if (!"".equals(searchString)) {
                            searchDataList();
                        }
                    }
                }
            }
        });

        // ソフトキーボードが出る際にイベントを発生させる
        BaseDetectableKeyboardLayout llPhoneBook = (BaseDetectableKeyboardLayout) findViewById(R.id.llPhoneBook);
        // Hiding the keyboard ends an uncommitted edit: the text is either reset to the last
        // applied search or discarded.
        llPhoneBook.setKeyboardListener(new BaseDetectableKeyboardLayout.KeyboardListener() {
            @Override
            public void onKeyboardShown() {
                Log.d(getClass().getSimpleName(),"keyboard shown");
            }

            @Override
            public void onKeyboardHidden() {
                Log.d(getClass().getSimpleName(),"keyboard hidden");
                // Text still focusable means typed but not searched. It is replaced by the last
                // applied filter and locked, or cleared when there was none. For example, applied
                // "ab" plus typed "abc" gives "ab" again.
                if (!"".equals(etSearch.getText().toString()) && etSearch.isFocusable()) {
                    if (!"".equals(searchString)) {
                        etSearch.setText(searchString);
                        etSearch.setFocusable(false);
                    } else {
                        etSearch.getText().clear();
                        btnSearchGo.setVisibility(View.GONE);
                    }
                }
                // An empty field after that closes the bar, and the search reruns only if a filter
                // needs clearing.
                if ("".equals(etSearch.getText().toString())) {
                    llButtonsBar.setVisibility(View.VISIBLE);
                    llSearchBar.setVisibility(View.GONE);
                    if (!"".equals(searchString)) {
                        searchDataList();
                    }
                }
            }
        });

        btnSearchGo.setOnClickListener(new OnClickListener () {
            @Override
            public void onClick(View v) {
                // Making the field non-focusable marks the search as committed before it runs,
                // which cancel and keyboard-hidden handling depend on.
                etSearch.setFocusable(false);
                searchDataList();
                im.hideSoftInputFromWindow(etSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        // Enter with text acts like the go button. Enter released on an empty field is consumed so
        // nothing else handles it. Returning true stops further handling of those events.
        etSearch.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && !"".equals(etSearch.getText().toString())) {
                        etSearch.setFocusable(false);
                        searchDataList();
                        im.hideSoftInputFromWindow(etSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        return true;
                    } else if (event.getAction() == KeyEvent.ACTION_UP && "".equals(etSearch.getText().toString())) {
                        v.cancelLongPress();
                        return true;
                    }
                }
                return false;
            }
        });

        // Resets everything to the unfiltered state: tab 0, all groups, no text, and the button
        // bar showing.
        pbListView.setOnPbSearchListener(new PbListView.OnPbSearchListener() {
            public void OnSearchKeyInitListener() {
                llButtonsBar.setVisibility(View.VISIBLE);
                llSearchBar.setVisibility(View.GONE);

                // curTabIndex is set before the tab switch, so it is already 0 when the tab change
                // listener runs.
                curTabIndex = 0;
                pbTabHost.setCurrentTab(curTabIndex);
                searchingPbgInfo = null;
                txtGroupName.setText(R.string.all_group);

                searchString = "";
                etSearch.getText().clear();
            }
        });
        if (pbgListView != null) {
            // Used with the full group list view; the reset applies only while that list is
            // visible.
            pbgListView.setOnPbSearchListener(new PbGroupListView.OnPbSearchListener() {
                @Override
                public void OnSearchKeyInitListener() {
                    if (pbgListView.getVisibility() == View.VISIBLE) {
                        llButtonsBar.setVisibility(View.VISIBLE);
                        llSearchBar.setVisibility(View.GONE);

                        searchString = "";
                        etSearch.getText().clear();
                    }
                }

                // Picking a group makes it the filter, returns to the contact tabs and reruns the
                // search. A null group still clears the filter but leaves the title text
                // unchanged.
                @Override
                public void OnSearchListener(
                        int shareRangeIndex
                        , PhonebookGroupInfo pbgInfo) {
                    if (pbgInfo != null) {
                        txtGroupName.setText(pbgInfo.getGroupName());
                    }
                    searchingPbgInfo = pbgInfo;
                    llButtonsBar.setVisibility(View.VISIBLE);
                    llSearchBar.setVisibility(View.GONE);

                    btnCreate.setImageResource(R.drawable.ic_card_new_on);
                    pbTabHost.setVisibility(View.VISIBLE);
                    pbgListView.setVisibility(View.GONE);

                    etSearch.getText().clear();
                    searchDataList();
                }
            });
        } else {
            // Same flow for the other group list, which also restores the create and search
            // buttons hidden while that list was shown.
            pbgListViewToCtc.setOnPbSearchListener(new PbGroupListViewToCtc.OnPbSearchListener() {
                @Override
                public void OnSearchListener(
                        PhonebookGroupInfo pbgInfo) {
                    if (pbgInfo != null) {
                        txtGroupName.setText(pbgInfo.getGroupName());
                    }
                    searchingPbgInfo = pbgInfo;
                    llButtonsBar.setVisibility(View.VISIBLE);
                    llSearchBar.setVisibility(View.GONE);

                    btnCreate.setImageResource(R.drawable.ic_card_new_on);
                    btnCreate.setVisibility(View.VISIBLE);
                    btnSearch.setVisibility(View.VISIBLE);
                    pbTabHost.setVisibility(View.VISIBLE);
                    pbgListViewToCtc.setVisibility(View.GONE);

                    etSearch.getText().clear();
                    searchDataList();
                }
            });
        }
    }

    /**
     * 全件データを表示する
     */
    private void displayDataList() {
        // Contact view shows the "all group" title and the new-contact icon.
        if (pbTabHost.getVisibility() == View.VISIBLE) {
            txtGroupName.setText(R.string.all_group);
            btnCreate.setImageResource(R.drawable.ic_card_new_on);
            // The list is rebuilt only when there is no adapter yet or a group or text filter is
            // active. Tab 0 gets the full list back, while any other tab reruns the search so its
            // first-letter filter still applies. Both filters are cleared first.
            if ((pbListView.getAdapter() == null) || (searchingPbgInfo != null) || !"".equals(searchString)) {
                searchingPbgInfo = null;
                searchString = "";
                if (curTabIndex == 0) {
                    pbListView.setPbList(pbListView.getPbList());
                } else {
                    searchDataList();
                }
            }
        } else {
            // Group view always reloads the full group list and forgets any text filter; the group
            // filter in searchingPbgInfo is left unchanged.
            txtGroupName.setText(R.string.group_list_title);
            btnCreate.setImageResource(R.drawable.ic_group_new_on);
            if (pbgListView != null) {
                pbgListView.setPbgList(pbgListView.getPbGroupList());
            } else {
                pbgListViewToCtc.setShareRangeList(pbgListViewToCtc.getPbGroupList());
            }
            searchString = "";
        }
    }

    /**
     * 電話帳データを検索する
     */
    private void searchDataList() {
        // Reuses a progress dialog that is already open, such as one from the history fetch.
        // Whichever background task finishes first dismisses it.
        if (m_dlgProg == null) {
            m_dlgProg = ProgressDialog.show(this, null, getString(R.string.proc_search), true, false);
        }
        // Filtering runs on a new thread each time, and the result comes back through
        // m_notify_handler.
        new searchPhonebookThread().start();
    }

    /**
     * Checking searching condition
     */
    private boolean checkCondition(PhonebookInfo pbInfo) {
        // A group filter compares the filter's key with the contact's group index, or with its
        // share range. When the share range is "1", the contact's first share target is compared
        // instead.
        if (searchingPbgInfo != null) {
            String pbKeyId;
            if (AppCommon.dispPbGroup()) {
                pbKeyId = pbInfo.getGroupIndex();
            } else {
                pbKeyId = pbInfo.getShareRange();
                if ("1".equals(pbKeyId)) {
                    pbKeyId = pbInfo.getShareTarget1();
                }
            }
            if (!searchingPbgInfo.getKeyID().equals(pbKeyId)) {
                return false;
            }
        }
        // The text filter matches on a case-sensitive substring of either the full name or the
        // reading (kana) name.
        if (!"".equals(searchString)) {
            if (!pbInfo.getFullName().contains(searchString)
                    && !pbInfo.getNameKana().contains(searchString)) {
                return false;
            }
        }

        // 全件の場合
        if (curTabIndex == 0) {
            // Tab 0 accepts every contact that passed the group and text filters.
            return true;
        }

        // 頭文字設定
        int headcode = 0;
        // The first character of the reading name decides the tab; an empty reading gives 0, which
        // falls in no letter range, so such contacts appear only under the catch-all last tab.
        if (pbInfo.getNameKana().length() != 0) {
            headcode = pbInfo.getNameKana().charAt(0);
        }
        boolean flag = false;

        // The tab labels are read only to find the index of the last, catch-all tab.
        String[] pbTabs = getResources().getStringArray(R.array.pb_tab_array);
        // 日本語環境
        if (Locale.JAPAN.getLanguage().equals(Locale.getDefault().getLanguage())) {
            // Each array pair gives, per tab index, the first and last code point of that tab's
            // row. Index 0 is unused because tab 0 returned earlier. hankaSmall lists small
            // half-width characters grouped with specific rows.
            int[] hirakanaS = {0, 0x3041, 0x304B, 0x3055, 0x305F, 0x306A, 0x306F, 0x307E, 0x3083, 0x3089, 0x308E};
            int[] hirakanaE = {0, 0x304A, 0x3054, 0x305E, 0x3069, 0x306E, 0x307D, 0x3082, 0x3088, 0x308D, 0x308F};
            int[] katakanaS = {0, 0x30A1, 0x30AB, 0x30B5, 0x30BF, 0x30CA, 0x30CF, 0x30DE, 0x30E3, 0x30E9, 0x30EE};
            int[] katakanaE = {0, 0x30AA, 0x30B4, 0x30BE, 0x30C9, 0x30CE, 0x30DD, 0x30E2, 0x30E8, 0x30ED, 0x30EF};
            int[] hankakuS = {0, 0xff71, 0xff76, 0xff7b, 0xff80, 0xff85, 0xff8a, 0xff8f, 0xff94, 0xff97, 0xff9c};
            int[] hankakuE = {0, 0xff75, 0xff7a, 0xff7f, 0xff84, 0xff89, 0xff8e, 0xff93, 0xff96, 0xff9b, 0xff9c};
            int[] hankaSmall = {0, 0xff67, 0xff68, 0xff69, 0xff6a, 0xff6b, 0xff6c, 0xff6d, 0xff6e, 0xff6f};

            // 「他」検索
            if (curTabIndex == pbTabs.length - 1) {
                // ひらがな、カタカナ、半角カタカナのみの場合
                if (headcode < hirakanaS[1] || headcode > hirakanaE[hirakanaE.length-1]) {
                    // The catch-all tab takes any first character outside all four tables, such as
                    // Latin letters, digits, symbols and empty readings.
                    if (headcode < katakanaS[1] || headcode > katakanaE[katakanaE.length-1]) {
                        if (headcode < hankakuS[1] || headcode > hankakuE[hankakuE.length-1]) {
                            if (headcode < hankaSmall[1] || headcode > hankaSmall[hankaSmall.length-1]) {
                                // 英字かその他の場合
                                flag = true;
                            }
                        }
                    }
                }
            } else {
                // ひらがな検索
                if (headcode >= hirakanaS[curTabIndex] && headcode <= hirakanaE[curTabIndex]) {
                    // A contact matches if its first character lies in the tab's range in any of
                    // the three scripts.
                    flag = true;
                }
                // カタカナ検索
                if (headcode >= katakanaS[curTabIndex] && headcode <= katakanaE[curTabIndex]) {
                    flag = true;
                }
                // 半角カタカナ検索
                if (headcode >= hankakuS[curTabIndex] && headcode <= hankakuE[curTabIndex]) {
                    flag = true;
                }
                // 小さい文字のァィゥェォ
                if (curTabIndex == 1) {
                    // Tab 1 also takes the first five small half-width characters (hankaSmall[1]
                    // to [5]), tab 4 the last one, and tab 8 entries 6 to 8.
                    if (headcode >= hankaSmall[1] && headcode <= hankaSmall[5]) {
                        flag = true;
                    }
                }
                // 小さい文字のッ
                if (curTabIndex == 4) {
                    if (headcode == hankaSmall[hankaSmall.length-1]) {
                        flag = true;
                    }
                }
                // 小さい文字のャュョ
                if (curTabIndex == 8) {
                    if (headcode >= hankaSmall[6] && headcode <= hankaSmall[8]) {
                        flag = true;
                    }
                }
            }
        } else {
            // Outside Japanese, index n is the nth letter: readingU holds upper case and readingL
            // lower case. For example, tab 3 accepts a reading starting with 'C' (0x43) or 'c'
            // (0x63).
            int[] readingU = {0, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4a,
                    0x4b, 0x4c, 0x4d, 0x4e, 0x4f, 0x50, 0x51, 0x52, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a};
            int[] readingL = {0, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6a,
                    0x6b, 0x6c, 0x6d, 0x6e, 0x6f, 0x70, 0x71, 0x72, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a};

            // 「他」検索
            if (curTabIndex == pbTabs.length - 1) {
                // ABCの場合
                if (headcode < readingU[1] || headcode > readingU[readingU.length-1]) {
                    // The catch-all tab takes anything that is not an ASCII letter of either case.
                    if (headcode < readingL[1] || headcode > readingL[readingL.length-1]) {
                        // その他の場合
                        flag = true;
                    }
                }
            } else {
                // ABC検索
                if (headcode == readingU[curTabIndex] || headcode == readingL[curTabIndex]) {
                    flag = true;
                }
            }
        }
        // False unless a tab rule above matched.
        return flag;
    }


    /* ****************************************************************************** */
    /* 通信履歴
    /* ****************************************************************************** */

    /***********************************
     * 通信履歴取得の実施
     ***********************************/
    private void getHistoryList() {
        // History is requested only with a network connection; otherwise no dialog is shown and
        // the lists stay null.
        if (CommShowDialog.isNetworkConnected(this)) {
            if (m_dlgProg == null) {
                m_dlgProg = CommShowDialog.showProgDialog(this);
            }
            new getHistoryThread().start();
        }
    }

    /***********************************
     * 通信履歴取得スレット
     ***********************************/
    private class getHistoryThread extends Thread {
        @Override
        public void run() {
            // Runs off the main thread and only stores lists and result; all UI work waits for
            // run_procGetHistoryFinished.
            CommCoreSubUser netSubUser = new CommCoreSubUser(PhonebookActivity.this);

            if (AppCommon.dispIncommingLog()) {
                // 着信履歴の取得
                result = 0;
                // The server reply may be a one-element list carrying a nonzero error code instead
                // of entries. Code 404 is treated as an empty history. Any other code stops the
                // fetch before outgoing history is requested and reports the code.
                inHistoryList = netSubUser.getCallHistoryLog("CALLIN");
                if (inHistoryList.size() == 1) {
                    int errCode = inHistoryList.get(0).getErrorCode();
                    if (errCode != 0) {
                        if (errCode == 404) {
                            inHistoryList.clear();
                        } else {
                            result = inHistoryList.get(0).getErrorCode();
                            m_notify_handler.post(run_procGetHistoryFinished);
                            return;
                        }
                    }
                }
            }
            // Cleared again so an incoming fetch that ended in 404 does not leave a stale value.
            result = 0;
            // 発信履歴を取得する
            callHistoryList = netSubUser.getCallHistoryLog("CALLOUT");
            // Same rule as for incoming: one element with error code 404 becomes an empty list,
            // and another nonzero code is reported.
            if (callHistoryList.size() == 1) {
                int errCode = callHistoryList.get(0).getErrorCode();
                if (errCode != 0) {
                    if (errCode == 404) {
                        callHistoryList.clear();
                    } else {
                        result = callHistoryList.get(0).getErrorCode();
                        m_notify_handler.post(run_procGetHistoryFinished);
                        return;
                    }
                }
            }
            // Success posts the same finisher with result still 0.
            m_notify_handler.post(run_procGetHistoryFinished);
        }
    }

    /************************************
     * 通信履歴取得後の主処理（メインスレット）
     ***********************************/
    // 通信履歴取得後の主処理
    int result = 0;
    /**
     * Runs on the main thread. It dismisses the shared dialog, then shows outgoing history on
     * success or an error toast for the stored code.
     */
    final Runnable run_procGetHistoryFinished = new Runnable() {
        public void run() {
            if (m_dlgProg != null) {
                m_dlgProg.dismiss();
                m_dlgProg = null;
            }
            if (result == 0) {
                // 発信履歴リストの作成
                historyView.setList(callHistoryList, true);

            } else {
                // アプリ間エラーダイアログ表示
                CommShowDialog dialog = new CommShowDialog(getApplicationContext());
                dialog.comErrorToast(result);
            }
        }
    };


    /* ****************************************************************************** */
    /* 処理結果の受信ヘッダ
    /* ****************************************************************************** */
    final Handler m_notify_handler = new Handler();
    /**
     * Shared by searchDataList and getHistoryList; set to null after dismissal so the next task
     * knows to open a new one.
     */
    private ProgressDialog m_dlgProg = null;

    /* ****************************************************************************** */
    /* 固有(override)
    /* ****************************************************************************** */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is passed to a registered hard-key handler when one exists; otherwise all
        // activities tracked by ActivityManager are cleared.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (CommHandler.getHardKeyHandler() != null) {
                CommHandler.getHardKeyHandler().sendEmptyMessage(-1);
            } else {
                ActivityManager.clearActivty();
            }
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            // The search key commits and runs a search when the field has text; otherwise it is
            // forwarded to the hard-key handler when one exists.
            if (!"".equals(etSearch.getText().toString())) {
                etSearch.setFocusable(false);
                searchDataList();
            } else if (CommHandler.getHardKeyHandler() != null) {
                CommHandler.getHardKeyHandler().sendEmptyMessage(-3);
            }
        }
        // Each key is still passed to the default handling after the custom handling above.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        //set null to handler
        CommHandler.setPbookFuncHandler(null);

        // remove activity
        ActivityManager.removeActivty(getClass().getSimpleName());

        // Unregisters the function-off handler and this activity from ActivityManager before the
        // superclass teardown.
        super.onDestroy();
    }

    /* ****************************************************************************** */
    /* 固有 Nested class
    /* ****************************************************************************** */
    /***********************************
     * 検索実施の電話帳スレット
     ***********************************/
    private class searchPhonebookThread extends Thread {
        @Override
        public void run() {
            // Each run takes the current box text as the applied text filter, so running with an
            // empty box clears it.
            searchString = etSearch.getText().toString();
            // The visible view decides what is filtered: contacts through checkCondition, or
            // groups by a case-sensitive substring of the group name.
            if (pbTabHost.getVisibility() == View.VISIBLE) {
                seachedPbList = new ArrayList<>();
                for (int i = 0; i < pbListView.getPbList().size(); i++) {
                    if (checkCondition(pbListView.getPbList().get(i))) {
                        seachedPbList.add(pbListView.getPbList().get(i));
                    }
                }
            } else {
                // Group filtering uses only the text; the tab and group filters do not apply to
                // the group list.
                seachedPbgList = new ArrayList<>();
                List<PhonebookGroupInfo> allPbgList;
                if (pbgListView != null) {
                    allPbgList = pbgListView.getPbGroupList();
                } else {
                    allPbgList = pbgListViewToCtc.getPbGroupList();
                }
                for (int i = 0; i < allPbgList.size(); i++) {
                    PhonebookGroupInfo pbgInfo = allPbgList.get(i);
                    if (pbgInfo.getGroupName().contains(searchString)) {
                        seachedPbgList.add(pbgInfo);
                    }
                }
            }
            // Results reach the UI only through the main-thread handler.
            m_notify_handler.post(run_procSearchFinished);
        }
    }

    /***********************************
     * 検索実施の電話帳スレット（メインスレット）
     ***********************************/
    final Runnable run_procSearchFinished = new Runnable() {
        public void run() {
            // The result goes to the view visible when this runs, matching the list that the
            // search thread built.
            if (pbTabHost.getVisibility() == View.VISIBLE) {
                pbListView.setPbList(seachedPbList);
            } else {
                if (pbgListView != null) {
                    pbgListView.setPbgList(seachedPbgList);
                } else {
                    pbgListViewToCtc.setShareRangeList(seachedPbgList);
                }
            }
            // Dismissing here also closes a dialog opened for the history fetch, if that is still
            // running.
            if (m_dlgProg != null) {
                m_dlgProg.dismiss();
                m_dlgProg = null;
            }
        }
    };

}
