/*
 * Shows stored push messages in a tabbed list, and a detail view that replaces the list when a row
 * is opened. Tab 1 lists all messages, tab 2 filters them by search text and type boxes, and tab 4
 * lists read messages with check boxes for deleting them. A message id can arrive in the
 * PUSH_MSG_ID extra; if the app has not finished starting, the id is parked in the global
 * pushMessageID and the intro page is shown instead. getServerPushList sends one HTTP request at a
 * time, MyHandler reports its progress, and updateList merges the returned messages into
 * PushMessageMgr, updates the badge and list, and then opens the pending id. Each list rebuild
 * closes the previous adapter's cursor before creating a new one.
 */
package com.sz.fspmobile.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sz.fspmobile.BaseActivity;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.db.PushMessageMgr;
import com.sz.fspmobile.net.DefaultRequestHelper;
import com.sz.fspmobile.net.HttpMessageHelper;
import com.sz.fspmobile.util.AppHelper;
import com.sz.fspmobile.util.DialogHelper;
import com.sz.fspmobile.util.JSONHelper;
import com.sz.fspmobile.util.ResourceHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageTabActivity extends BaseActivity implements
        PushMessageActivity {
    private static final String LAYOUT_ID = "push_msg";
    /**
     * Badge for the number of new messages; it is hidden when the count is zero.
     */
    private TextView badgeCount = null;
    /**
     * Four tab buttons: tab number i is stored as the button's Integer tag and kept at index i-1.
     */
    private ImageButton[] tabImgs = null;
    private PushMessageDetailView pushDetailView = null;
    private LinearLayout pushMsgListLayout = null;
    /**
     * Selected tab number, counted from 1 to match the tags on tabImgs; it decides which query
     * showListData runs and what a row tap does.
     */
    private int currentViewIdx = 1;
    private LinearLayout searchCondlayoutList = null;
    /**
     * Current list adapter; it holds the open cursor, which each rebuild and onPause closes before
     * the adapter is dropped.
     */
    protected PushMessageCursorAdapter adapter = null;
    protected ListView msgList = null;
    protected PushMessageMgr pushMsgDb = null;
    protected LinearLayout deleteTopLayout = null;
    protected LinearLayout deleteBottomLayout = null;
    protected EditText edCond = null;
    protected CheckBox chkU = null;
    protected CheckBox chkO = null;
    protected CheckBox chkN = null;
    protected CheckBox chkT = null;
    /**
     * MyHandler, which receives the HTTP progress messages from request and is also passed to
     * updateAndRead.
     */
    protected Handler handler = null;

    /**
     * Non-null while a server fetch is running; getServerPushList will not start another fetch
     * until updateList sets it back to null.
     */
    protected DefaultRequestHelper request = null;

    /**
     * Message id to open once the server list has been merged; it comes from the intent or the
     * global pushMessageID and is cleared after use or on pause.
     */
    public String currentMessageId = null;

    @Override
    protected String getLayoutID() {

        // Until the app has finished initialising, no layout name is returned; onCreate then
        // redirects to the intro page instead of calling init.
        if (!getGlobal().isCompletedInitApp()) {
            return null;
        }

        return LAYOUT_ID;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent != null && intent.getExtras() != null) {
            if (intent.getExtras().getString(
                    "PUSH_MSG_ID") != null) {
                this.currentMessageId = intent
                        .getExtras()
                        .getString("PUSH_MSG_ID");
            }
        }

        // Not ready yet: the id is kept in the global pushMessageID so it survives the trip
        // through the intro page and can be picked up by a later creation.
        if (!getGlobal().isCompletedInitApp()) {
            getGlobal().pushMessageID = currentMessageId;

            AppHelper.moveToIntroPage(this);

        } else {
            // An id left by an earlier, interrupted launch is taken from the global and cleared
            // there, so it is used only once.
            if (this.currentMessageId == null) {
                this.currentMessageId = getGlobal().pushMessageID;
                getGlobal().pushMessageID = null;
            }
            init();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null && intent.getExtras() != null) {
            if (intent.getExtras().getString(
                    "PUSH_MSG_ID") != null) {
                this.currentMessageId = intent
                        .getExtras()
                        .getString("PUSH_MSG_ID");

                // The view switches to tab 1 before the refetch, so updateList's list refresh and
                // detail opening act on the main list; movePage does nothing if tab 1 is already
                // current.
                movePage(1);
                this.receivedPushMessage(this.currentMessageId);
            }
        }
    }

    protected void init() {

        final ResourceHelper resMgr = getGlobal().getResourceHelper();

        // The title string is looked up for the configured language; a negative id means there is
        // no such string, and the server project name is used instead.
        int stringId = resMgr.getStringId("title_push_msg", true, AppConfig
                .getSharedInstance().getLang());

        if (stringId >= 0) {
            setTitleBar(getResources().getString(stringId), true);
        } else {
            setTitleBar(getGlobal().getServerConfig().getProjectName(), true);
        }

        tabImgs = new ImageButton[4];
        View.OnClickListener tabClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                movePage((Integer) v.getTag());
            }
        };
        // Buttons imgTab1 to imgTab4 each get tag i, and the shared click listener passes that tag
        // to movePage.
        for (int i = 1; i <= tabImgs.length; i++) {
            int itemId = resMgr.getItemId("imgTab" + i);
            ImageButton imgButton = (ImageButton) findViewById(itemId);
            imgButton.setBackgroundDrawable(AppHelper.makeDrawListForSelect(
                    getResources(), "push_msg_tab" + i));
            imgButton.setTag(i);
            imgButton.setOnClickListener(tabClickListener);
            tabImgs[i - 1] = imgButton;
        }

        // Only the first tab starts selected, matching currentViewIdx = 1.
        tabImgs[0].setSelected(true);

        this.badgeCount = (TextView) findViewById(resMgr
                .getItemId("txtNewCount"));

        this.pushMsgListLayout = (LinearLayout) findViewById(resMgr
                .getItemId("pushMsgListLayout"));

        this.searchCondlayoutList = (LinearLayout) findViewById(resMgr
                .getItemId("searchCondLayout"));
        this.msgList = (ListView) findViewById(resMgr.getItemId("msgList"));

        this.deleteTopLayout = (LinearLayout) findViewById(resMgr
                .getItemId("deleteTopLayout"));
        this.deleteBottomLayout = (LinearLayout) findViewById(resMgr
                .getItemId("deleteBottomLayout"));
        ImageView im = (ImageView) this.deleteBottomLayout.findViewById(resMgr
                .getItemId("imgDelete"));
        if (im != null) {
            im.setBackgroundDrawable(AppHelper.makeDrawList(getResources(),
                    "push_msg_btn_delete"));
            im.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Deletes only the ticked rows; with none ticked no dialog appears. The
                    // confirm text gets the count, e.g. three ticked rows give FMACT00018 with
                    // "3".
                    final ArrayList<String> keys = adapter.getDeleteIDs();

                    if (keys != null && keys.size() > 0) {

                        DialogHelper
                                .confirm(
                                        PushMessageTabActivity.this,
                                        getLogger().getMessage(
                                                "FMACT00018",
                                                String.valueOf(keys.size())),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // After deleting, the new-message count is read
                                                // again for the badge and the list is refreshed.
                                                pushMsgDb.deletePushData(keys);
                                                refreshListData(PushMessageMgr
                                                        .getNewPushCount());
                                            }
                                        });

                    }
                }
            });
        }

        im = (ImageView) this.deleteBottomLayout.findViewById(resMgr
                .getItemId("imgCancel"));
        if (im != null) {
            im.setBackgroundDrawable(AppHelper.makeDrawList(getResources(),
                    "push_msg_btn_cancel"));
            im.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cancel unticks every row and leaves the data unchanged.
                    adapter.setAllCheck(false);
                }
            });
        }
        im = (ImageView) this.deleteTopLayout.findViewById(resMgr
                .getItemId("imgDeleteAll"));
        if (im != null) {
            im.setBackgroundDrawable(AppHelper.makeDrawList(getResources(),
                    "push_msg_btn_delete"));
            im.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // This button sits in deleteTopLayout, which only tab 4 shows, so the count is
                    // the number of rows in that tab's cursor.
                    final int count = adapter.getCursor().getCount();

                    DialogHelper
                            .confirm(
                                    PushMessageTabActivity.this,
                                    getLogger().getMessage(
                                            "FMACT00018",
                                            String.valueOf(count)),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            pushMsgDb.deleteAllPushDataForRead();
                                            refreshListData(PushMessageMgr
                                                    .getNewPushCount());
                                        }
                                    });
                }
            });
        }

        this.msgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // On tab 4 a tap flips the row's check state instead of opening it; on tabs 1 and
                // 2 the row goes through updateAndRead and the cursor returned is shown in the
                // detail view.
                if (currentViewIdx == 4) {
                    boolean isCheced = adapter.isChecked(id);

                    adapter.setChecked(id, !isCheced);
                } else if (currentViewIdx == 1 || currentViewIdx == 2) {
                    Cursor selData = pushMsgDb.updateAndRead(id,
                            PushMessageTabActivity.this, handler);

                    goDetail(selData);
                }
            }
        });

        TextView txtU = (TextView) findViewById(resMgr.getItemId("txtU"));
        txtU.setTag("U");
        TextView txtN = (TextView) findViewById(resMgr.getItemId("txtN"));
        txtN.setTag("N");
        TextView txtO = (TextView) findViewById(resMgr.getItemId("txtO"));
        txtO.setTag("O");
        TextView txtT = (TextView) findViewById(resMgr.getItemId("txtT"));
        txtT.setTag("T");

        // Tapping a label toggles the check box of the same type
        View.OnClickListener txtClick = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The tag set above picks the view id "chk" + tag, e.g. "N" finds chkN; toggling
                // that box fires its change listener, so the search runs again.
                String tag = (String) view.getTag();
                try {
                    CheckBox chk = (CheckBox) findViewById(resMgr
                            .getItemId("chk" + tag));

                    chk.setChecked(!chk.isChecked());
                } catch (RuntimeException e) {
                }
            }
        };

        txtU.setOnClickListener(txtClick);
        txtN.setOnClickListener(txtClick);
        txtO.setOnClickListener(txtClick);
        txtT.setOnClickListener(txtClick);

        ImageView im2 = (ImageView) findViewById(resMgr.getItemId("imgSearch"));
        if (im2 != null) {
            im2.setImageDrawable(AppHelper.makeDrawList(getResources(),
                    "push_msg_btn_search"));
            im2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    queryForSearch();
                }
            });
        }

        // Any change to a type box runs the search again at once, so the filter applies without
        // pressing the search button.
        CompoundButton.OnCheckedChangeListener chkCheckedChangeListenser = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                queryForSearch();
            }
        };

        this.chkU = (CheckBox) findViewById(resMgr.getItemId("chkU"));

        this.chkO = (CheckBox) findViewById(resMgr.getItemId("chkO"));

        this.chkN = (CheckBox) findViewById(resMgr.getItemId("chkN"));

        this.chkT = (CheckBox) findViewById(resMgr.getItemId("chkT"));

        this.chkU.setOnCheckedChangeListener(chkCheckedChangeListenser);

        this.chkO.setOnCheckedChangeListener(chkCheckedChangeListenser);

        this.chkN.setOnCheckedChangeListener(chkCheckedChangeListenser);

        this.chkT.setOnCheckedChangeListener(chkCheckedChangeListenser);

        this.edCond = (EditText) findViewById(resMgr.getItemId("edCond"));

        pushMsgDb = PushMessageMgr.getSharedInstance();

        // The handler must exist before getServerPushList runs at the end of init, because the
        // DefaultRequestHelper is built with it.
        handler = new MyHandler();

        this.pushDetailView = (PushMessageDetailView) findViewById(resMgr
                .getItemId("pushDetail"));

        this.pushDetailView
                .addAfterDeletePushMessage(new PushMessageDetailView.AfterDeletePushMessage() {

                    @Override
                    public void onAfterDelete() {
                        // The detail view is visible at this point, so goDetail hides it and
                        // refreshes the list; the null cursor is not used on that path.
                        goDetail(null);
                    }
                });

        this.currentViewIdx = 1;

        // A server fetch starts on each creation; its result fills the list and opens
        // currentMessageId.
        this.getServerPushList();

    }

    @Override
    protected void onResume() {

        super.onResume();

        // When cancelNotification returns a count above zero, the server list is fetched; if a
        // fetch is already running, or the count was zero, the local list is shown directly.
        if (AppConfig.getSharedInstance().getPushNotificationManager()
                .cancelNotification(this) > 0) {
            // Server拿推撥
            if (!this.getServerPushList()) {
                this.showListData();
            }

        } else {
            this.showListData();
        }
    }

    protected void showListData() {
        final ResourceHelper resourceHelper = getGlobal().getResourceHelper();

        // The old cursor is closed before the adapter is replaced, so a rebuild leaves no cursor
        // open.
        if (adapter != null) {
            adapter.getCursor().close();
            adapter = null;
        }
        if (this.currentViewIdx == 1) {
            Cursor cursor = pushMsgDb.queryPushData();
            adapter = new PushMessageCursorAdapter(this, resourceHelper
                    .getLayoutId("push_msg_list_row"), cursor,
                    new String[] { "create_nm" },
                    new int[] { resourceHelper.getItemId("txtSendName") });
            msgList.setAdapter(adapter);
        } else if (this.currentViewIdx == 2) {

            // Tab 2 builds its adapter from the current search conditions, so it goes through
            // queryForSearch.
            this.queryForSearch();

        } else if (this.currentViewIdx == 4) {

            Cursor cursor = pushMsgDb.queryPushDataForRead();
            adapter = new PushMessageCursorAdapter(this, resourceHelper
                    .getLayoutId("push_msg_list_row_chk"), cursor,
                    new String[] { "create_nm" },
                    new int[] { resourceHelper.getItemId("txtSendName") }, true);
            msgList.setAdapter(adapter);

        }

    }

    protected void queryForSearch() {
        final ResourceHelper resourceHelper = getGlobal().getResourceHelper();

        // Collects the letter of each ticked box as a type filter, e.g. U and T ticked give ["U",
        // "T"]; with none ticked an empty list is passed along with the text from edCond.
        ArrayList<String> stCond = new ArrayList<String>();

        if (this.chkU.isChecked()) {
            stCond.add("U");
        }
        if (this.chkO.isChecked()) {
            stCond.add("O");
        }
        if (this.chkN.isChecked()) {
            stCond.add("N");
        }
        if (this.chkT.isChecked()) {
            stCond.add("T");
        }

        // The soft keyboard is hidden so the new results are not covered.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edCond.getWindowToken(), 0);

        if (adapter != null) {
            if (adapter.getCursor() != null) {
                adapter.getCursor().close();
            }
        }

        Cursor cursor = pushMsgDb.queryPushData(edCond.getText().toString(),
                stCond);
        adapter = new PushMessageCursorAdapter(this, resourceHelper
                .getLayoutId("push_msg_list_row"), cursor,
                new String[] { "create_nm" },
                new int[] { resourceHelper.getItemId("txtSendName") });
        msgList.setAdapter(adapter);

    }

    protected void refreshListData(int newCount) {
        this.updateNewPushData(newCount);

        // After onPause the adapter is null and the list must be fully rebuilt; otherwise the
        // existing cursor is requeried in place and the list is told to redraw.
        if (adapter == null) {
            showListData();
        } else {

            adapter.getCursor().requery();
            adapter.notifyDataSetChanged();
        }
    }

    protected void movePage(int tabIdx) {
        // Choosing the tab that is already current does nothing, so the list is not rebuilt.
        if (this.currentViewIdx == tabIdx) {
            return;
        }

        for (int i = 0; i < tabImgs.length; i++) {
            tabImgs[i].setSelected(false);

        }
        tabImgs[tabIdx - 1].setSelected(true);
        // Any tab change leaves the detail view and returns to the list.
        this.pushDetailView.setVisibility(View.GONE);
        this.pushMsgListLayout.setVisibility(View.VISIBLE);
        this.currentViewIdx = tabIdx;
        // Each tab sets which of the search bar and the two delete bars are shown, and then
        // rebuilds the list.
        switch (tabIdx) {
        case 1:
            this.searchCondlayoutList.setVisibility(View.GONE);
            this.deleteTopLayout.setVisibility(View.GONE);
            this.deleteBottomLayout.setVisibility(View.GONE);
            showListData();
            break;
        case 2:
            this.searchCondlayoutList.setVisibility(View.VISIBLE);

            this.deleteTopLayout.setVisibility(View.GONE);
            this.deleteBottomLayout.setVisibility(View.GONE);
            showListData();
            break;
        case 4:
            this.searchCondlayoutList.setVisibility(View.GONE);
            this.deleteBottomLayout.setVisibility(View.VISIBLE);
            this.deleteTopLayout.setVisibility(View.VISIBLE);
            showListData();
            break;
        }

    }

    @Override
    public void updateNewPushData(int newCount) {
        super.updateNewPushData(newCount);

        if (badgeCount != null) {
            // The number is always written, but the badge is shown only for counts above zero,
            // e.g. 0 keeps it hidden and 5 shows "5".
            badgeCount.setVisibility(View.INVISIBLE);
            badgeCount.setText(String.valueOf(newCount));
            if (newCount > 0) {
                badgeCount.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    protected void onPause() {

        super.onPause();

        // The cursor is closed when the screen is left; onResume builds the list again through
        // showListData or a server fetch.
        if (adapter != null) {
            adapter.getCursor().close();
            adapter = null;
        }

        // The pending id is dropped so it is not opened again on a later merge.
        this.currentMessageId = null;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        this.currentMessageId = null;

    }

    @Override
    protected void pressBack() {
        // Back returns from an open detail view to the list; only from the list does it finish the
        // activity.
        if (this.pushDetailView.getVisibility() == View.VISIBLE) {
            goDetail(null);
        } else {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    void goDetail(Cursor cursor) {

        // Works as a toggle: if the detail view is visible, it goes back to the list and refreshes
        // it, ignoring cursor; otherwise it shows the detail view filled from cursor.
        if (this.pushDetailView.getVisibility() == View.VISIBLE) {
            this.pushDetailView.setVisibility(View.GONE);
            this.pushMsgListLayout.setVisibility(View.VISIBLE);

            this.refreshListData(PushMessageMgr.getNewPushCount());
        } else {
            this.pushDetailView.setVisibility(View.VISIBLE);
            this.pushMsgListLayout.setVisibility(View.GONE);

            this.pushDetailView.setDetailData(cursor);

        }

    }

    @Override
    public boolean getServerPushList() {

        // Returns true when a new request was sent, and false when one is still pending, in which
        // case no second request is made.
        boolean ret = true;

        if (this.request != null) {
            ret = false;
        } else {

            // The request reports its progress to handler, which calls updateList when the request
            // ends or fails.
            this.request = new DefaultRequestHelper(this.handler);

            this.request
                    .send(FSPGlobalApplication.getGlobalApplicationContext()
                            .getServerConfig().getPushNoSendMsgUrl(),
                            HttpMessageHelper.getPushNoSendMessage());
        }

        return ret;

    }

    @Override
    public void receivedPushMessage(String refNo) {
        // A new push only starts a refetch; the message itself is taken from the server list.
        this.getServerPushList();

    }

    /**
     * Created in init on the activity's main thread; it shows a waiting dialog while a request is
     * running.
     */
    private class MyHandler extends Handler {
        /**
         * Created the first time a request starts and reused for later requests.
         */
        private Dialog wating = null;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // request started
            case AppHelper.MSG_HTTP_START_REQUEST: {

                if (this.wating == null) {
                    this.wating = DialogHelper
                            .getWaitingDialog(PushMessageTabActivity.this);
                }
                this.wating.show();
                break;
            }
            // request succeeded
            case AppHelper.MSG_HTTP_END_REQUEST: {
                // The list is merged before the waiting dialog is dismissed.
                updateList();
                if (wating != null) {
                    if (this.wating.isShowing()) {
                        this.wating.dismiss();
                    }

                }

                break;
            }
            // request failed
            case AppHelper.MSG_HTTP_ERROR_REQUEST: {
                if (wating != null) {
                    if (this.wating.isShowing()) {
                        this.wating.dismiss();
                    }

                }

                // The error text comes from the MSG entry of the message's data; updateList still
                // runs, so request is reset and a later fetch can start.
                DialogHelper.alert(PushMessageTabActivity.this, msg.getData()
                        .getString("MSG"));

                updateList();
                break;
            }
            }
        }

    }

    protected void updateList() {

        // Every normal path through this method ends with request set to null, which lets
        // getServerPushList send again.
        JSONObject resultData = request.getResponse();

        if (resultData == null) {
            this.request = null;
            return;
        }

        // Server messages arrive in the ds_msgNoSend array; each object goes through
        // insertIfNotExist, and an entry that cannot be read as an object is skipped without
        // stopping the loop.
        JSONArray listArray = JSONHelper.getJsonArray(resultData,
                "ds_msgNoSend");

        // With a missing or empty array nothing is refreshed, and the pending id is kept for the
        // next fetch.
        if (listArray != null && listArray.length() > 0) {

            JSONObject tmpJson = null;

            for (int i = 0; i < listArray.length(); i++) {
                try {
                    tmpJson = listArray.getJSONObject(i);
                    this.pushMsgDb.insertIfNotExist(tmpJson);
                } catch (JSONException e) {
                }
            }

            this.pushMsgDb.getRealNewPushCount();

            this.updateNewPushData(PushMessageMgr.getNewPushCount());

            this.showListData();

            // The pending id is cleared both here and in the global before it is opened, so it
            // opens only once; a negative id from getId skips opening.
            if (this.currentMessageId != null) {
                long id = this.pushMsgDb.getId(this.currentMessageId);
                this.currentMessageId = null;
                this.getGlobal().pushMessageID = null;
                // move to detail
                if (id >= 0) {

                    Cursor c = this.pushMsgDb.updateAndRead(id, this, this.handler);

                    // A detail still open (tab 1 was already shown) gives way, so goDetail opens this one.
                    this.pushDetailView.setVisibility(View.GONE);
                    this.goDetail(c);
                }
            }

        }

        this.request = null;
    }

}
