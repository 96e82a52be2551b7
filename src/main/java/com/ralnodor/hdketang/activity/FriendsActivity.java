/*
 * Shows the contacts screen: a header with shortcut buttons and related friends, above a list of
 * top-level contact groups. Tapping a group expands its members inline, and tapping a member opens
 * that person's profile. Group data comes from ContactTreeManager. LoadContactsTask loads it on a
 * background thread and expandNodes inlines it synchronously; both write into the shared
 * friendsAdapter, whose sectionIndex maps SideBar letters to list positions. currentNode and
 * childCount carry the last toggled group between clicks so scrollToSection can restore the scroll
 * position. A title button fetches fresh groups from the server and reloads the tree, and EventBus
 * events and a preference flag read in onResume trigger the same handling.
 */
package com.ralnodor.hdketang.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.FriendRelationAdapter;
import com.ralnodor.hdketang.adapter.FriendsTreeAdapter;
import com.ralnodor.hdketang.adapter.TeacherContactsAdapter;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.b.user.UserApi;
import com.ralnodor.hdketang.contact.ContactSyncController;
import com.ralnodor.hdketang.contact.event.ContactsRefreshEvent;
import com.ralnodor.hdketang.contact.task.ContactsTask;
import com.ralnodor.hdketang.database.AppDatabase;
import com.ralnodor.hdketang.database.ContactTreeManager;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.FriendsZhuLiuItem;
import com.ralnodor.hdketang.entity.Node;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.DialogHelper;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.PinnedSectionListView;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.widget.NoScroolGridView;
import com.ralnodor.hdketang.widget.SideBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FriendsActivity extends FriendsAbstractActivity implements
        View.OnClickListener, SideBar.OnLetterChangedListener {
    private SideBar sideBar;
    private TextView tipText;
    private Toast tipToast;

    /**
     * A header view is added, so the adapter returned by getListView().getAdapter() wraps it, and
     * positions passed to onListItemClick count the header as row 0.
     */
    private PinnedSectionListView listView;
    private FriendsTreeAdapter friendsAdapter;
    private TeacherContactsAdapter teacherAdapter;
    /**
     * The group most recently expanded or collapsed; scrollToSection receives it as the previous
     * group when the next toggle happens.
     */
    private Node currentNode;
    /**
     * Number of member rows that the last expandNodes call inserted; it is reset to 0 on collapse
     * and read as preCount before the list changes.
     */
    private int childCount = 0;
    private View updatingFlagView;

    private ContactSyncController syncManager;
    private User currentUser;

    /**
     * Preference key; when it reads true in onResume, the tree is reloaded with refresh and the
     * flag is written back to false.
     */
    public static String RELOAD_CONTACTS_FLAG = "friendsTongXunLuMustReload";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_friendszhuliu);

        // initViews must run before createHeaderView, because it sets currentUser, which the
        // header reads through isStudent and getSortedRelatedFriends.
        initViews();
        listView = (PinnedSectionListView) getListView();
        listView.addHeaderView(createHeaderView());
        sideBar = (SideBar) findViewById(R.id.lettersIndexSelectionBar);
        sideBar.setOnTouchingLetterChangedListener(this);
        // The side bar stays hidden until a group is expanded, because only expandNodes fills
        // sectionIndex with letter positions.
        setSideBarVisible(sideBar, false);
        TextView textView = (TextView) findViewById(R.id.title);
        textView.setText(getResources().getString(R.string.lianxirentip));
        initToast();
        initListAdapter();
        // The first load uses refresh=true, which collapses every group; if the tree has exactly
        // one group, showNodes expands it at once.
        new LoadContactsTask(true, null).execute();

        // syncManager must exist before onResume, which calls checkContactsSync on it.
        syncManager = new ContactSyncController();
        // Registration lets onEvent receive ContactsRefreshEvent; it is paired with unregister in
        // onDestroy.
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // position 0 is the header view
        if (position == 0) {
            return;
        }
        Object o = getListView().getAdapter().getItem(position);
        FriendsZhuLiuItem fzlItem = ((Node) o).getFriendsZhuLiuItem();
        handleItemClick(fzlItem);
    }

    /**
     * Type 1 rows are groups, toggled between expanded and collapsed; type 0 rows are people,
     * opened in FriendProfileActivity with the node value as person_id. A null item or any other
     * type does nothing.
     */
    private void handleItemClick(FriendsZhuLiuItem fzlItem) {
        if (fzlItem != null) {
            if (fzlItem.getType() == 1) {
                // Cleared on every toggle so letters from the previous group do not point at old
                // rows; expandNodes refills it, and a collapse leaves it empty.
                friendsAdapter.sectionIndex.clear();
                // Both values are captured before the list changes so scrollToSection can compute
                // where the user was.
                int preCount = childCount;
                int preFirstPosition = listView.getFirstVisiblePosition();
                if (fzlItem.getNode().isHidden()) {
                    listView.setUseZhuLiu(true);
                    // The node is marked visible before expandNodes, because expandNodes copies
                    // targetNode.isHidden() onto the matching tree node.
                    fzlItem.getNode().setHidden(false);
                    List<Node> nodes = expandNodes(fzlItem.getNode());
                    friendsAdapter.setNodes(nodes);
                    friendsAdapter.notifyDataSetChanged();
                    setSideBarVisible(sideBar, true);
                    scrollToSection(listView, currentNode, fzlItem.getNode(),
                            preCount, preFirstPosition);
                } else {
                    // The collapse path reloads the group list in the background with
                    // refresh=false, so other groups keep their state; showNodes then scrolls
                    // using preCount and preFirstPosition.
                    listView.setUseZhuLiu(false);
                    setSideBarVisible(sideBar, false);
                    fzlItem.getNode().setHidden(true);
                    childCount = 0;
                    new LoadContactsTask(false, fzlItem.getNode(), preCount,
                            preFirstPosition).execute();
                }
                // Set after both branches, so the next toggle compares against this group whether
                // it was opened or closed.
                currentNode = fzlItem.getNode();
            } else if (fzlItem.getType() == 0) {
                Intent intent = new Intent(this, FriendProfileActivity.class);
                intent.putExtra("person_id", fzlItem.getNode().getValue());
                startActivity(intent);
            }
        }
    }

    /**
     * On a successful server update, local contact data is cleared first, then the whole tree is
     * reloaded with refresh so every group starts collapsed.
     */
    protected Response.Listener<Void> updateListener = new Response.Listener<Void>() {
        @Override
        public void onResponse(Void response) {
            syncManager.clearLocalData(getApplicationContext());
            DialogHelper.getInstance().dismissProgress();
            setUpdatingFlagVisible(false);
            Toast.makeText(FriendsActivity.this, R.string.update_contacts_success_tip, Toast.LENGTH_LONG).show();
            new LoadContactsTask(true, null).execute();
        }
    };

    /**
     * On failure, the progress dialog closes and an alert shows the fixed failure text joined with
     * ErrorMessageHelper's message; the updating flag view is left as it was.
     */
    private Response.ErrorListener updateErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            DialogHelper.getInstance().dismissProgress();
            String message = getString(R.string.update_contacts_failure_tip) + ":" + new ErrorMessageHelper().getErrorMessage(FriendsActivity.this, error);
            DialogHelper.showAlert(FriendsActivity.this, message);
        }
    };

    /**
     * Visibility changes only between GONE and VISIBLE; a view that is INVISIBLE is left untouched
     * by both branches.
     */
    private void setUpdatingFlagVisible(boolean isUpdating) {
        if (isUpdating && View.GONE == updatingFlagView.getVisibility()) {
            updatingFlagView.setVisibility(View.VISIBLE);
        } else if (!isUpdating && View.VISIBLE == updatingFlagView.getVisibility()) {
            updatingFlagView.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the tree's top-level nodes into teacherAdapter, showing a progress dialog before the
     * load and dismissing it afterwards.
     */
    private class LoadTreeTask extends FixedAsyncTask<Void, Void, List<Node>> {

        @Override
        protected List<Node> doInBackground(Void... params) {
            return loadNodes(params);
        }

        @Override
        protected void onPostExecute(List<Node> result) {
            showNodes(result);
        }

        @Override
        protected void onPreExecute() {
            DialogHelper.getInstance().showProgress(FriendsActivity.this,
                    getResources().getString(R.string.loadingtip));
        }

        /**
         * Any exception, including a null tree from getTree, becomes a null result, which
         * showNodes reports with the loading error toast.
         */
        protected List<Node> loadNodes(Void... params) {
            try {
                return ContactTreeManager.getInstance().getTree(FriendsActivity.this, 8196).getChildren();
            } catch (Exception e) {
                return null;
            }
        }

        protected void showNodes(List<Node> nodes) {
            try {
                DialogHelper.getInstance().dismissProgress();
                if (nodes != null) {
                    teacherAdapter.setNodes(nodes);
                    teacherAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(
                            FriendsActivity.this,
                            getResources().getString(R.string.loadingerrortip),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With refresh true, every top-level group is reset to collapsed, unchecked and zero chosen
     * before display. With refresh false, targetNode and the two positions (preCount and first
     * visible position) are handed to scrollToSection after the list is shown.
     */
    private class LoadContactsTask extends FixedAsyncTask<Void, Void, List<Node>> {
        boolean refresh = false;
        Node targetNode;

        int firstPosition;
        int secondPosition;

        public LoadContactsTask(boolean refresh, Node targetNode) {
            super();
            this.refresh = refresh;
            this.targetNode = targetNode;
        }

        public LoadContactsTask(boolean refresh, Node targetNode,
                                int firstPosition, int secondPosition) {
            super();
            this.refresh = refresh;
            this.targetNode = targetNode;
            this.firstPosition = firstPosition;
            this.secondPosition = secondPosition;
        }

        @Override
        protected List<Node> doInBackground(Void... params) {
            return loadNodes(params);
        }

        @Override
        protected void onPostExecute(List<Node> result) {
            showNodes(result);
        }

        @Override
        protected void onPreExecute() {
            // Only show progress when no cached tree is available yet
            if (ContactTreeManager.getInstance().getCachedTree(FriendsActivity.this) == null) {
                DialogHelper.getInstance().showProgress(FriendsActivity.this,
                        getResources().getString(R.string.loadingtip));
            }
        }

        protected List<Node> loadNodes(Void... params) {
            List<Node> retVal = null;
            try {
                retVal = new ArrayList<Node>();

                List<Node> oNodes = ContactTreeManager.getInstance()
                        .getTree(FriendsActivity.this, StringUtil.parseInt(Integer.valueOf(8196)))
                        .getChildren();

                // Each group gets its index in the top-level list as its section position, so the
                // third group gets 2.
                for (int i = 0; i < oNodes.size(); i++) {

                    Node findedNode = null;
                    findedNode = oNodes.get(i);

                    if (refresh) {
                        findedNode.setChoseRenShu(0);
                        findedNode.setHidden(true);
                        findedNode.setCheck_state(Node.CheckState.OFF);
                    }

                    // The position is set on every pass, whether or not refresh reset the node.
                    findedNode.setSectionPosition(i);
                    retVal.add(findedNode);
                }
            } catch (Exception e) {
                retVal = null;
            }

            return retVal;
        }

        /**
         * With refresh and exactly one group, the group is handed to handleItemClick instead of
         * showing a one-row list. refresh has just marked it hidden, so that call takes the expand
         * branch.
         */
        protected void showNodes(List<Node> nodes) {
            try {
                DialogHelper.getInstance().dismissProgress();
                if (nodes != null) {
                    if (refresh) {
                        if (nodes.size() == 1) {
                            FriendsZhuLiuItem fzlItem = nodes.get(0)
                                    .getFriendsZhuLiuItem();

                            handleItemClick(fzlItem);
                        } else {
                            friendsAdapter.setNodes(nodes);
                            friendsAdapter.notifyDataSetChanged();
                        }
                    } else {
                        friendsAdapter.setNodes(nodes);
                        friendsAdapter.notifyDataSetChanged();
                        scrollToSection(listView, currentNode, targetNode,
                                firstPosition, secondPosition);
                    }
                } else {
                    Toast.makeText(
                            FriendsActivity.this,
                            getResources().getString(R.string.loadingerrortip),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a flat list of every top-level group. The members of the group that matches
     * targetNode by value, type and text are inserted right after it, and every other group is
     * marked hidden. sectionIndex gets "first" = i, each key-index member's text = i+j, and "end"
     * = i+child.size(). For a match at i=2 with 5 members, a key member at j=3 maps to 5 and "end"
     * to 7.
     */
    private List<Node> expandNodes(Node targetNode) {
        List<Node> list = new ArrayList<Node>();
        List<Node> nodes = ContactTreeManager.getInstance().getTree(this,
                8196).getChildren();

        for (int i = 0; i < nodes.size(); i++) {
            Node findedNode = null;
            findedNode = nodes.get(i);
            findedNode.setClickPos(i);
            findedNode.setSectionPosition(i);
            list.add(findedNode);
            if (findedNode.getValue().equals(targetNode.getValue())
                    && findedNode.getType().equals(targetNode.getType())
                    && targetNode.getText().equals(findedNode.getText())) {
                findedNode.setHidden(targetNode.isHidden());
                friendsAdapter.sectionIndex.put("first", i);
                // Members come from getGroupNode, using a role id derived from the target node;
                // their count becomes childCount for the next scroll calculation.
                List<Node> child = ContactTreeManager.getInstance().getGroupNode(this,
                        targetNode.getValue(), targetNode.getType(),
                        AppConfig.getInstance().getRoleIdByNode(targetNode)).getChildren();
                childCount = child.size();
                for (int j = 0; j < child.size(); j++) {
                    Node findedNode1 = null;
                    findedNode1 = child.get(j);
                    // Inserted members are marked visible so the adapter renders them under their
                    // expanded group.
                    findedNode1.setHidden(false);
                    list.add(findedNode1);
                    if (findedNode1.isIskeyindex()) {
                        friendsAdapter.sectionIndex
                                .put(findedNode1.getText(), (i + j));
                    }
                }
                friendsAdapter.sectionIndex.put("end", (i + child.size()));
            } else {
                findedNode.setHidden(true);
            }
        }

        return list;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Wires the four header shortcuts. Students go to the student-group screen from the first
     * button; the second button compares the current user's type with the default role. An
     * exception stops the binding of every button after it.
     */
    private void bindButtons(View layout) {
        try {
            View tJiaZhangZu = layout
                    .findViewById(R.id.buttonjiazhangzu);
            tJiaZhangZu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentUser.isStudent()) {
                        Intent intentfpkb = new Intent(FriendsActivity.this,
                                FriendsXueShengZuActivity.class);
                        startActivity(intentfpkb);
                    } else {
                        Intent intentfpkb = new Intent(FriendsActivity.this,
                                FriendsJiaZhangZuActivity.class);
                        startActivity(intentfpkb);

                    }

                }
            });
            View tJiaoShiZu = layout
                    .findViewById(R.id.buttontongxunlu);
            tJiaoShiZu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UserDbUtil.getCurrentUser(FriendsActivity.this).getType().equals(
                            AppConfig.getInstance().getDefaultRole())) {
                        Intent intentfpkb = new Intent(FriendsActivity.this,
                                FriendsXueShengZuActivity.class);
                        startActivity(intentfpkb);
                    } else {
                        Intent intentfpkb = new Intent(FriendsActivity.this,
                                FriendsTongXunLuZuActivity.class);
                        startActivity(intentfpkb);
                    }

                }
            });

            View tBanJiZu = layout.findViewById(R.id.buttonjiaoshizu);
            tBanJiZu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentfpkb = new Intent(FriendsActivity.this,
                            FriendsJiaoShiZuActivity.class);
                    startActivity(intentfpkb);
                }
            });
            View tQunZu = layout.findViewById(R.id.buttonwodequnzu);
            tQunZu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentfpkb = new Intent(FriendsActivity.this,
                            FriendsWoDeQunZuActivity.class);
                    startActivity(intentfpkb);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Users of the default role get the friend_link_forteacher layout without the relation grid.
     * Others get friend_link, whose related-friends grid is hidden when empty and whose group
     * label depends on isStudent. If inflation fails, null is returned.
     */
    private View createHeaderView() {
        View mHeader = null;

        try {
            if (UserDbUtil.getCurrentUser(this).getType().equals(
                    AppConfig.getInstance().getDefaultRole())) {

                mHeader = View.inflate(this,
                        R.layout.friend_link_forteacher, null);

            } else {
                mHeader = View.inflate(this, R.layout.friend_link, null);

                NoScroolGridView list = (NoScroolGridView) mHeader.findViewById(R.id.myRelationList);
                FriendDao friendDao = new FriendDao();
                List<Friend> myRelation = friendDao.getSortedRelatedFriends(this, currentUser);
                if (myRelation.size() > 0) {
                    list.setVisibility(View.VISIBLE);
                    FriendRelationAdapter friendRelationAdapter = new FriendRelationAdapter(this);
                    friendRelationAdapter.setFriends(myRelation);
                    list.setAdapter(friendRelationAdapter);
                } else {
                    list.setVisibility(View.GONE);
                }
                if (currentUser.isStudent()) {

                    TextView tv = (TextView) mHeader.findViewById(R.id.tv_jzz_text);
                    tv.setText(R.string.xueshengzutip);
                } else {
                    TextView tv = (TextView) mHeader.findViewById(R.id.tv_jzz_text);
                    tv.setText(R.string.jiazhangzutip);
                }
            }
            bindSearchClick(mHeader.findViewById(R.id.search_bar), "");
            bindButtons(mHeader);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mHeader;
    }

    /**
     * The updating marker is shown only when the user's flag string equals "true"; a null flag
     * counts as not updating.
     */
    private void initViews() {
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("showtabtip");
        currentUser = UserDbUtil.getCurrentUser(this);

        if (StringUtil.getNotNullStr(currentUser.getFlag_of_updating()).equals(
                "true")) {
            findViewById(R.id.flag_of_updating).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.flag_of_updating).setVisibility(View.GONE);
        }

        if (StringUtil.getNotNullStr(
                UserDbUtil.getCurrentUser(this).getFlag_of_updating()).equals(
                "true")) {
            findViewById(R.id.flag_of_updating).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.flag_of_updating).setVisibility(View.GONE);
        }
        findViewById(R.id.btn_right2).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_right2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpdateContacts();
            }
        });

        // The marker view is cached here for setUpdatingFlagVisible, which updateListener calls.
        updatingFlagView = findViewById(R.id.flag_of_updating);
    }

    private void startContactsTask() {
        new ContactsTask(this).start();
    }

    /**
     * Logs the start time, shows a blocking progress dialog and requests the groups for the user's
     * type; both response listeners dismiss the dialog.
     */
    private void startUpdateContacts() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startTime = format.format(new Date());
        Logger.logInfo((Object) ("开始更新通讯录，开始时间:" + startTime));
        DialogHelper.getInstance().showProgress(this, "正在更新通讯录,请稍后...");
        UserApi.fetchGroupsByUserType(this, updateListener, updateErrorListener);
    }

    /**
     * A large, centred 58sp black text toast that shows the letter currently touched on the side
     * bar.
     */
    private void initToast() {
        tipToast = new Toast(this);
        tipToast.setGravity(Gravity.CENTER, 0, 0);
        tipText = new TextView(this);
        tipText.setTextSize(58.0f);
        tipText.setTextColor(Color.BLACK);
        tipToast.setView(tipText);
    }

    /**
     * Both pause flags are false, so image loading continues while the list scrolls or flings.
     */
    @SuppressLint("NewApi")
    private void initListAdapter() {
        friendsAdapter = new FriendsTreeAdapter(this);
        boolean pauseOnScroll = false;
        boolean pauseOnFling = false;
        PauseOnScrollListener mPauseOnScrollListener = new PauseOnScrollListener(
                ImageLoader.getInstance(), pauseOnScroll, pauseOnFling, null);
        getListView().setOnScrollListener(mPauseOnScrollListener);
        setListAdapter(friendsAdapter);
    }

    // Inserts 10000 test rows into t_friend in one transaction and logs the timing
    protected void hideSoftInput() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startTime = format.format(new Date());
        Logger.logInfo((Object) ("测试插入数据，开始时间:" + startTime));
        List<Friend> list = new ArrayList<Friend>();
        int size = 10000;
        for (int i = 0; i < size; i++) {
            Friend f = new Friend();
            f.setUserId("" + i);
            list.add(f);
        }
        int insertSize = 0;
        AppDatabase appDatabase = AppDatabase.getInstance(this);
        SQLiteDatabase db = appDatabase.getWritableDatabase();
        String sql = "insert into  t_friend ('f_id') values (?)";
        // One compiled statement is reused for every row, rebinding only parameter 1.
        SQLiteStatement sqLiteStatement = db.compileStatement(sql);
        // The transaction commits only if the loop reaches setTransactionSuccessful; the finally
        // block ends the transaction and closes the statement either way.
        db.beginTransaction();
        try {

        for (int i = 0; i < size; i++) {
            Friend f = list.get(i);
            sqLiteStatement.bindString(1, f.getUserId());
            long rowId = sqLiteStatement.executeInsert();
            if (rowId == -1) {
                Logger.logError("插入失败");
            }
            // Counts every attempt, including rows where executeInsert returned -1.
            insertSize++;
        }
        db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            sqLiteStatement.close();
        }
        startTime = format.format(new Date());
        Logger.logInfo((Object) ("测试插入数据，size=" + insertSize + " 结束时间:" + startTime));
    }

    protected void showTip(String str) {
        try {
            tipText.setText(str);
            tipToast.setDuration(Toast.LENGTH_SHORT);
            tipToast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "↑" jumps to the expanded group's row, "#" jumps to its "end" entry, and any other letter
     * jumps to its own key. A negative position leaves the list where it is, and exceptions are
     * only printed.
     */
    @Override
    public void onLetterChanged(String s, int position) {
        try {
            showTip(s);
            int position1 = -1;
            if (s.equals("↑")) {
                position1 = friendsAdapter.sectionIndex.get("first");
            } else if (s.equals("#")) {
                position1 = friendsAdapter.sectionIndex.get("end");
            } else {
                position1 = friendsAdapter.sectionIndex.get(s);
            }
            if (position1 >= 0)
                listView.setSelection(position1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Back key sends the app to the home screen instead of closing this activity
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.HOME");
            startActivity(intent);
            // super is not called for the back key, so the default back handling is skipped and
            // the activity stays alive behind the home screen.
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sideBar != null) {
            // The side bar is reset on every resume so a highlight left from before pausing is
            // cleared.
            sideBar.reset();
        }
        // The sync check runs on every resume, not only on first creation.
        syncManager.checkContactsSync(this);

        if (PrefUtil.getBooleanValue(this, RELOAD_CONTACTS_FLAG)) {
            new LoadContactsTask(true, null).execute();
            // The flag is cleared right after the reload starts, so the next resume does not
            // reload again.
            PrefUtil.putBoolean(this, RELOAD_CONTACTS_FLAG, false);
        }
    }

    /**
     * greenrobot EventBus calls onEvent on the posting thread, so handleItemClick touches views
     * safely only when the event is posted from the main thread.
     */
    public void onEvent(ContactsRefreshEvent event) {
        handleItemClick(event.item);
    }

}
