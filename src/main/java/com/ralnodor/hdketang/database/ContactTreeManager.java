/*
 * Builds a tree of contact Nodes from the local database and keeps it in the application cache.
 * The root's children are group nodes, and each group holds sort-index header nodes and friend
 * nodes. loadAllData does the full load under cacheKey: it clears the cache, builds every group
 * with its members, attaches a map for group lookup and an all-contacts subtree, then caches the
 * root. getTree uses the cached root when there is one (copying only its group nodes) and
 * otherwise builds from the database. It then returns a filtered view chosen by an area code.
 * getGroupNode returns one group with its members, from the cached map or built on demand.
 */
package com.ralnodor.hdketang.database;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.FriendGroup;
import com.ralnodor.hdketang.entity.FriendsZhuLiuItem;
import com.ralnodor.hdketang.entity.Group;
import com.ralnodor.hdketang.entity.Node;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.async.FixedAsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactTreeManager {


    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the way
     * to reach it from outside this class.
     */
    private static ContactTreeManager instance = new ContactTreeManager();
    /**
     * Set true when loadAllData starts, and reset to false in the finally blocks of loadAllData
     * and searchFriends.
     */
    private boolean initializing = false;
    /**
     * Key under which cacheTree stores the loaded root and getCachedTree reads it back.
     */
    private String cacheKey = "grouptreekey";

    private ContactTreeManager() {
    }

    public static ContactTreeManager getInstance() {
        return instance;
    }

    /**
     * Casts the application context to UxinApplication and reads cacheKey. It returns null when
     * nothing is cached or when the cast or lookup throws, because the exception is printed and
     * swallowed. getTree and getGroupNode treat null as the signal to build from the database.
     */
    public Node getCachedTree(Context context) {
        Node cache = null;
        try {
            cache = (Node) ((UxinApplication) context.getApplicationContext()).getCache().get(cacheKey);
       } catch (Exception e) {
            e.printStackTrace();
       }
        return cache;
    }

    /**
     * Calls clear() on the cache with no key, so the tree entry is dropped together with anything
     * else that cache holds; a failure is printed and ignored.
     */
    public void clearCache(Context context){
        try {
            ((UxinApplication) context.getApplicationContext()).getCache().clear();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs loadAllData off the main thread through doInBackground and passes the resulting root,
     * or null when loading failed, to onResult in onPostExecute.
     */
    private class LoadTreeTask extends FixedAsyncTask<Void, Void, Node> {
        private Context context;

        public LoadTreeTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Node doInBackground(Void... params) {
            return loadTree(params);
        }

        protected void onPostExecute(Node result) {
            onResult(result);
        }

        /**
         * Any exception from loadAllData is swallowed here, so the result is null instead of a
         * crash.
         */
        protected Node loadTree(Void... params) {
            Node groupNode = null;
            try {
                groupNode = loadAllData(context);
            } catch (Exception e) {

            }
            return groupNode;
        }

        protected void onResult(Node groupNode) {

        }


    }
    /**
     * Builds a detached "-1" root with a single class node labelled "所有联系人" (all contacts). That
     * node holds one flat friend node for every row queryFriends returns, with no sort-index
     * headers. buildTreeFromDb uses the result as the allNode of a database-built tree.
     */
    public Node buildAllContacts(Context context){
        Node root = new Node("-1", "-1");
        root.setIcon("title");
        root.setExpanded(false);
        Node gnode = new Node("所有联系人", "所有联系人");
        gnode.setClass(true);
        gnode.setLabel("aaaa");
        gnode.setIcon("class.png");
        gnode.setParent(root);
        List<Node> friendNodes = new ArrayList<Node>();
        try {
            FriendDao dao = new FriendDao();
            List<Friend> items = dao.queryFriends(context,null);
            for (Friend fd : items) {
                Node fnode;
                // Either branch of this role check sets the same three fields on the friend node.
                if (fd.getType().equals(AppConfig.getInstance().getDefaultRole())) {
                    fnode = new Node(fd.getRealName(), fd.getUserId());
                    fnode.setDianhua(fd.getMobile());
                    fnode.setClass(false);
                } else {
                    fnode = new Node(fd.getRealName(), fd.getUserId());
                    fnode.setDianhua(fd.getMobile());
                    fnode.setClass(false);
                }
                // The icon is the configured backup address with the friend's relative header
                // image path appended directly, with no separator added.
                fnode.setIcon(AppConfig.getInstance().getBackupAddress() + fd.getHeader_image_url());
                fnode.setParent(gnode);
                fnode.setSortKey(fd.getSort());
                FriendsZhuLiuItem friendsZhuLiuItem = new FriendsZhuLiuItem();
                // Item types used throughout: 0 wraps a friend node, 1 a group node, 2 a
                // sort-index header node.
                friendsZhuLiuItem.setType(0);
                friendsZhuLiuItem.setText(fnode.getText());
                fnode.setHidden(true);
                friendsZhuLiuItem.setNode(fnode);
                fnode.setFriendsZhuLiuItem(friendsZhuLiuItem);
                friendNodes.add(fnode);
            }
            // The member count is the number of rows. If anything above throws, gnode is never
            // added and the root comes back with no children.
            gnode.setRenShu(items.size());
            gnode.setChildren(friendNodes);
            root.add(gnode);
        } catch (Exception e) {
        }
        return root;
    }

    /**
     * On a cache hit, copyTree returns new group nodes with no members that share the cached
     * allNode. On a miss, buildTreeFromDb builds a fresh tree, which is not cached. The switch
     * then picks a view. An area code not listed, or any exception, yields null.
     */
    public Node getTree(Context context, int area) {
        try {
            long begin = System.currentTimeMillis();
            Node gt = getCachedTree(context);
            Node newTree = null;
            if (gt==null) {
                newTree=buildTreeFromDb(context);
                Logger.logDebug("从数据库获取通讯录");
            }else{
                newTree=copyTree(gt);
                Logger.logDebug("从缓存获取通讯录");
            }
            // Cases 6 and 8196 return the whole tree. Cases 7 and 8201 keep GG groups with the
            // student suffix, and 8197 keeps those with the parent suffix. Case 8198 returns the
            // all-contacts subtree, 8199 uses filterByType, and 8200 keeps CG groups.
            switch (area) {
                case 6:
                    return newTree;
                case 8196:
                    return newTree;
                case 7:
                    return filterGroupsWithSuffixZ(newTree);
                case 9:
                    User currentUser = UserDbUtil.getCurrentUser(context);
                    // Students see only GG groups ending in the student suffix. Everyone else sees
                    // every group except those ending in it.
                    if (currentUser.isStudent()) {
                        return filterGroupsWithSuffixZ(newTree);
                    } else {
                        return excludeSuffixZ(newTree);
                    }
                case 10:
                    // Students see every group not ending in the parent suffix, while other users
                    // see every group not ending in the student suffix.
                    if (UserDbUtil.getCurrentUser(context).isStudent()) {
                        return excludeSuffixY(newTree);
                    } else {
                        return excludeSuffixZ(newTree);
                    }
                case 8197:
                    return filterGroupsWithSuffixY(newTree);
                case 8198:
                    // For a cached tree this is the buildRootWithAll result (members de-duplicated
                    // by user id); for a database-built tree it is the buildAllContacts result.
                    return newTree.getAllNode();
                case 8199:
                    return filterByType(context, newTree);
                case 8200:
                    return filterCgChildren(newTree);
                case 8201:
                    return filterGroupsWithSuffixZ(newTree);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a flat, searchable list under a "-1" root. The where clause always starts as "1=1" so
     * each filter can be appended with "and". The current user's own id is always excluded. A null
     * name or userType throws inside the try, and the empty root is returned.
     */
    public synchronized Node searchFriends(Context context, String name, String userType) {
        Node root = new Node("-1", "-1");
        try {
            String where = " where 1=1 ";
            if (name.length() > 0) {
                // The keyword is upper-cased and each single quote is doubled. For example, name
                // "o'b" becomes keyword "O''B", giving "real_name like '%O''B%' or sort like
                // '%O''B%'".
                String keyword = name.toUpperCase().replace("'", "''");
                where = where + " and (real_name like '%" + keyword + "%' or sort like '%" + keyword + "%')";
            }
            if (userType.length() > 0) {
                where = where + " and user_type='" + userType.replace("'", "''") + "'";
            } else {
                // With no explicit userType, a current user of the parent role gets student-role
                // rows filtered out; other roles get no type filter.
                if (UserDbUtil.getCurrentUser(context).getType().equals(AppConfig.getInstance().getParentRole())) {
                    where = where + " and user_type!='" + AppConfig.getInstance().getStudentRole() + "'";
                }
            }
            where += " and f_id!='" + UserDbUtil.getCurrentUser(context).getUserId() + "'";
            FriendDao dao = new FriendDao();
            Group<Friend> items = dao.queryFriends(context, where);
            // Starting from "" means the first row gets a header unless its sort is "". A header
            // is added whenever sort differs from the previous row, so one header per key needs
            // rows already ordered by sort. For example, sorts A, A, B give: header A, friend,
            // friend, header B, friend.
            String lastSort = "";
            for (int s = 0; s < items.size(); s++) {
                Friend item = items.get(s);
                String sortKey = item.getSort();
                if (!sortKey.equals(lastSort)) {
                    //添加一个排序项目
                    FriendsZhuLiuItem friendsZhuLiuItem = new FriendsZhuLiuItem();
                    friendsZhuLiuItem.setType(2);
                    friendsZhuLiuItem.setText(sortKey);
                    Node fnode = new Node(item.getSort(), item.getSort());
                    fnode.setParent(root);
                    fnode.setDianhua(item.getMobile());
                    fnode.setIskeyindex(true);
                    fnode.setHidden(true);
                    //设置朋友索引项
                    friendsZhuLiuItem.setNode(fnode);
                    // The section position is the row index in the query result, not the index in
                    // root's children, which also counts headers. In the A, A, B example, header B
                    // gets 2 but sits at child index 3.
                    friendsZhuLiuItem.setSectionPosition(s);
                    fnode.setFriendsZhuLiuItem(friendsZhuLiuItem);
                    root.add(fnode);
                }
                lastSort = sortKey;
                sortKey = item.getSort();
                Node fnode;
                if (item.getType().equals(AppConfig.getInstance().getDefaultRole())) {
                    fnode = new Node(item.getRealName(), item.getUserId());
                    fnode.setDianhua(item.getMobile());
                    fnode.setClass(false);
                } else {
                    fnode = new Node(item.getRealName(), item.getUserId());
                    fnode.setDianhua(item.getMobile());
                    fnode.setClass(false);
                }
                fnode.setIcon(AppConfig.getInstance().getBackupAddress() + item.getHeader_image_url());
                fnode.setParent(root);
                fnode.setSortKey(sortKey);
                FriendsZhuLiuItem friendsZhuLiuItem = new FriendsZhuLiuItem();
                friendsZhuLiuItem.setType(0);
                friendsZhuLiuItem.setText(fnode.getText());
                fnode.setHidden(true);
                friendsZhuLiuItem.setNode(fnode);
                friendsZhuLiuItem.setSectionPosition(s);
                fnode.setFriendsZhuLiuItem(friendsZhuLiuItem);
                root.add(fnode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleared here as well, whatever happened in the search.
            initializing = false;
        }

        return root;
    }

    /**
     * With a cached tree, the lookup key must match the one loadAllData built. For GG it is
     * groupId + userType + groupName, where groupName must be the role value appended during
     * loading; for other types it is groupId + userType. A missing key returns null. The node
     * returned is the cached object itself, so changes to it affect the cache.
     */
    public synchronized Node getGroupNode(Context context,String groupId,String userType,String groupName) {
        Node groupNode = null;
        try {
            Node root=getCachedTree(context);
            if(root!=null){
                if(userType.equals("GG")) {
                    groupNode = root.getGroupArrayMap().get(groupId+userType+groupName);
                }else{
                    groupNode = root.getGroupArrayMap().get(groupId+userType);
                }
            }else{
                // Without a cache, the group is built from the database, and groupName is passed
                // on as the role filter for its members.
                groupNode = buildGroupNode(context, groupId,userType,groupName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupNode;
    }

    /**
     * Synchronized on the singleton, so two full loads never overlap. Because the cache is cleared
     * first, a getTree call made meanwhile (not synchronized) finds no cache and builds its own
     * tree from the database.
     */
    public synchronized Node loadAllData(Context context) {
        long begin=System.currentTimeMillis();
        ArrayMap<String, Node> frindMap = new ArrayMap<>();
        ArrayMap<String, Node> groupMap = new ArrayMap();
        Node root = null;
        try {
            clearCache(context);
            initializing=true;
            root = new Node("title", "0");
            root.setIcon("title");
            GroupDao gdao = new GroupDao();
            List<FriendGroup> groups = gdao.getGroupList(context,gdao);
            User user = UserDbUtil.getCurrentUser(context);
            FriendDao dao = new FriendDao();
            //创建分组
            for (int i = 0, len = groups.size(); i < len; i++) {
                FriendGroup gitem = groups.get(i);
                // GG groups are split by the current user's role. The default role gets both a
                // parent-suffixed and a student-suffixed node. The parent role gets only the
                // parent node and the student role only the student node. Any other user type gets
                // no node for GG groups.
                if (gitem.getUserType().equals("GG")) {
                    Node gnode;
                    if (user.getType().equals(AppConfig.getInstance().getDefaultRole())) {
                        //分别构造家长分组和学生分组
                        gnode = new Node(gitem.getGroupName() +AppConfig.parentGroupName, gitem.getGroupId());
                        setupGroupNode(root,gitem,i,gnode);
                        List<Friend> items = dao.getGroupMembers(context,gitem.getGroupId(), gitem.getUserType(), AppConfig.getInstance().getParentRole());
                        gnode.setRenShu(items.size());
                        addFriends(frindMap, items, gnode);
                        // Map key is id + type + role. For group "12" of type GG and the parent
                        // role value p, the key is "12GG" followed by p, which is what
                        // getGroupNode rebuilds from its arguments.
                        groupMap.put(gitem.getGroupId() + gitem.getUserType() + AppConfig.getInstance().getParentRole(), gnode);

                        gnode = new Node(gitem.getGroupName() +AppConfig.studentGroupName, gitem.getGroupId());
                        setupGroupNode(root,gitem,i,gnode);
                        items = dao.getGroupMembers(context,gitem.getGroupId(), gitem.getUserType(), AppConfig.getInstance().getStudentRole());
                        gnode.setRenShu(items.size());
                        addFriends(frindMap, items, gnode);
                        groupMap.put(gitem.getGroupId() + gitem.getUserType() + AppConfig.getInstance().getStudentRole(), gnode);

                    } else if (user.getType().equals(AppConfig.getInstance().getParentRole())) {
                        gnode = new Node(gitem.getGroupName() +AppConfig.parentGroupName, gitem.getGroupId());
                        setupGroupNode(root,gitem,i,gnode);

                        List<Friend> items = dao.getGroupMembers(context,gitem.getGroupId(), gitem.getUserType(), AppConfig.getInstance().getParentRole());
                        gnode.setRenShu(items.size());
                        addFriends(frindMap, items, gnode);
                        groupMap.put(gitem.getGroupId() + gitem.getUserType() + AppConfig.getInstance().getParentRole(), gnode);
                    } else if (user.getType().equals(AppConfig.getInstance().getStudentRole())) {
                        gnode = new Node(gitem.getGroupName() + AppConfig.studentGroupName, gitem.getGroupId());
                        setupGroupNode(root,gitem,i,gnode);

                        List<Friend> items = dao.getGroupMembers(context,gitem.getGroupId(), gitem.getUserType(), AppConfig.getInstance().getStudentRole());
                        gnode.setRenShu(items.size());
                        addFriends(frindMap, items, gnode);
                        groupMap.put(gitem.getGroupId() + gitem.getUserType() + AppConfig.getInstance().getStudentRole(), gnode);
                    }

                } else {
                    Node gnode = new Node(gitem.getGroupName(), gitem.getGroupId());
                    setupGroupNode(root,gitem,i,gnode);
                    // Non-GG groups pass "" as the role, and their map key is just id + type.
                    List<Friend> items = dao.getGroupMembers(context,gitem.getGroupId(), gitem.getUserType(), "");
                    gnode.setRenShu(items.size());
                    addFriends(frindMap, items, gnode);
                    groupMap.put(gitem.getGroupId() + gitem.getUserType(), gnode);
                }
            }
            //缓存分组hashmap
            root.setGroupArrayMap(groupMap);
            //新建”所有联系人“节点
            Node allFriendNode=buildRootWithAll(context, frindMap);
            root.setAllNode(allFriendNode);

            // Only reached when nothing above threw. On an exception, the partly built root is
            // still returned but not cached, and the cache stays cleared.
            cacheTree(context,root);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            initializing = false;
        }
        System.out.println("init data use time:" + (System.currentTimeMillis() - begin));

        return root;

    }

    /**
     * Same shape as buildAllContacts, but the friend nodes are clones of the ones already built
     * per group. Each clone is re-parented to the all-contacts node, and no database query runs
     * here.
     */
    private Node buildRootWithAll(Context context,ArrayMap<String, Node> frindMap) {
        Node root = new Node("-1", "-1");
        root.setIcon("title");
        root.setExpanded(false);
        Node gnode = new Node("所有联系人", "所有联系人");
        gnode.setClass(true);
        gnode.setLabel("aaaa");
        gnode.setIcon("class.png");
        gnode.setParent(root);
        List<Node> children=cloneChildren(context,gnode,frindMap);
        // Equals the number of distinct user ids collected while building the groups.
        gnode.setRenShu(children.size());
        gnode.setChildren(children);
        root.add(gnode);
        return root;
    }

    /**
     * A failure is printed and swallowed. The tree then stays uncached, and the next getTree
     * builds from the database again.
     */
    private void cacheTree(Context context,Node root){
        try {
            ((UxinApplication) context.getApplicationContext()).getCache().put(cacheKey, root);
            Logger.logInfo("通讯录数据缓存成功");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Unlike loadAllData, this ignores the user's role: every GG group yields both the parent and
     * the student node. Other groups get only a member count from countMembers and no member
     * nodes. The result is not cached, and its allNode comes from buildAllContacts.
     */
    private Node buildTreeFromDb(Context context){
        ArrayMap<String, Node> groupMap = new ArrayMap();

        Node root = null;
        try {
            root = new Node("title", "0");
            root.setIcon("title");
            GroupDao gdao = new GroupDao();
            List<FriendGroup> groups = gdao.getGroupList(context,gdao);
            FriendDao dao = new FriendDao();
            int groupSize=groups.size();
            //创建分组
            for (int i = 0; i < groupSize; i++) {
                FriendGroup gitem = groups.get(i);
                if (gitem.getUserType().equals("GG")) {
                    Node gnode;
                    //分别构造家长分组和学生分组
                    gnode = new Node(gitem.getGroupName() +AppConfig.parentGroupName, gitem.getGroupId());
                    setupGroupNode(root,gitem,i,gnode);
                    List<Friend> items = dao.getGroupMembers(context,gitem.getGroupId(), gitem.getUserType(), AppConfig.getInstance().getParentRole());
                    gnode.setRenShu(items.size());
                    addFriends(groupMap, items, gnode);
                    gnode = new Node(gitem.getGroupName() +AppConfig.studentGroupName, gitem.getGroupId());
                    setupGroupNode(root,gitem,i,gnode);
                    items = dao.getGroupMembers(context,gitem.getGroupId(), gitem.getUserType(), AppConfig.getInstance().getStudentRole());
                    gnode.setRenShu(items.size());
                    addFriends(groupMap, items, gnode);

                } else {
                    Node gnode = new Node(gitem.getGroupName(), gitem.getGroupId());
                    gnode.setClass(true);
                    gnode.setData(gitem);
                    gnode.setLabel(gitem.getGroupName());
                    int renshu = gdao.countMembers(context,gitem.getGroupId(), gitem.getUserType());
                    gnode.setRenShu(renshu);
                    gnode.setType(gitem.getUserType());
                    gnode.setIcon(gitem.getHeaderImageUrl());
                    gnode.setParent(root);
                    // A group id of "-2" marks the node as virtual; filterByType keeps exactly
                    // these for the default role.
                    gnode.setIs_virtual("-2".equals(gitem.getGroupId()));
                    root.add(gnode);
                    FriendsZhuLiuItem friendsZhuLiuItem = new FriendsZhuLiuItem();
                    friendsZhuLiuItem.setType(1);
                    friendsZhuLiuItem.setText(gnode.getText());
                    friendsZhuLiuItem.setNode(gnode);
                    friendsZhuLiuItem.getNode().setHidden(true);
                    friendsZhuLiuItem.setSectionPosition(i);
                    gnode.setFriendsZhuLiuItem(friendsZhuLiuItem);
                }
            }
            root.setAllNode(buildAllContacts(context));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return root;
    }
//复制分组节点（不含成员）
    private Node copyTree(Node root){
        ArrayMap<String, Node> groupNodeMap=new ArrayMap();
        Node rootNew=null;
        try {
            rootNew=new Node("title", "0");
            rootNew.setIcon("title");
            rootNew.setAllNode(root.getAllNode());
            List<Node> gns=root.getChildren();
            for (Node gn:gns
                 ) {
                Node gnode = new Node(gn.getText(), gn.getValue());
                gnode.setClass(true);
                gnode.setData(gn.getData());
                gnode.setLabel(gn.getLabel());
                gnode.setRenShu(gn.getRenShu());
                gnode.setType(gn.getType());
                gnode.setIcon(gn.getIcon());
                gnode.setParent(rootNew);
                gnode.setIs_virtual(gn.isIs_virtual());
                rootNew.add(gnode);
                FriendsZhuLiuItem friendsZhuLiuItem = new FriendsZhuLiuItem();
                friendsZhuLiuItem.setType(1);
                friendsZhuLiuItem.setText(gnode.getText());
                friendsZhuLiuItem.setNode(gnode);
                friendsZhuLiuItem.getNode().setHidden(true);
                gnode.setFriendsZhuLiuItem(friendsZhuLiuItem);

            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return rootNew;
    }

    //复制单个节点的属性
    private Node copyNode(Node node) {
        Node copy = new Node(node.getText(), node.getValue());
        copy.setAllNode(node.getAllNode());
        copy.setCheck_state(node.getCheck_state());
        copy.setChildren(node.getChildren());
        copy.setChoseRenShu(node.getRenShu());
        copy.setDianhua(node.getDianhua());
        copy.setExpanded(node.isExpanded());
        copy.setFriendsZhuLiuItem(node.getFriendsZhuLiuItem());
        copy.setGroupArrayMap(node.getGroupArrayMap());
        copy.setHidden(node.isHidden());
        copy.setIcon(node.getIcon());
        copy.setIs_virtual(node.isIs_virtual());
        return copy;
    }

    /**
     * Returns true for the type codes "3", "6" and "7" only; a null argument throws.
     */
    protected boolean isSpecialUserType(String usertype){
        if(usertype.equals("3")||usertype.equals("6")||usertype.equals("7")){
            return true;
        }else{
            return false;
        }
    }
/*********
 * 保留以学生分组后缀结尾的群组分组
 */
private Node filterGroupsWithSuffixZ(Node root) {
    Node node = new Node("-1", "-1");
    node.setIcon("title");
    try {
        List<Node> nodes = root.getChildren();
        List<Node> filteredNodes = new ArrayList<Node>();
        for (int i = 0; i < nodes.size(); i++) {
            Node fn = nodes.get(i);
            if (fn.getType().equals("GG")) {//GROUPS;
                if (fn.getText().endsWith(AppConfig.studentGroupName)) {
                    filteredNodes.add(fn);
                }
            }
        }
        node.setChildren(filteredNodes);
    } catch (Exception err) {

    }
    return node;
}

/**
 * Mirror of filterGroupsWithSuffixZ, keeping GG groups whose text ends with the parent suffix,
 * with the same sharing and exception behaviour.
 */
private Node filterGroupsWithSuffixY(Node root) {
    Node node = new Node("-1", "-1");
    node.setIcon("title");
    try {
        List<Node> nodes = root.getChildren();
        List<Node> filteredNodes = new ArrayList<Node>();
        for (int i = 0; i < nodes.size(); i++) {
            Node n = nodes.get(i);
            if (n.getType().equals("GG")) {//GROUPS;
                if (n.getText().endsWith(AppConfig.parentGroupName)) {
                    filteredNodes.add(n);
                }
            }

        }
        node.setChildren(filteredNodes);
    } catch (Exception err) {

    }
    return node;
}

    /**
     * Note the argument order: the node's text is the group id and its value is userType, unlike
     * the other builders. Members come from getGroupMembers with groupName as the role argument.
     * Headers and friend nodes are built as in addFriends, but without its empty-sort check. A
     * null sort throws at equals, and the group is returned with only the members added before it.
     */
    private Node buildGroupNode(Context context,String id,String userType, String groupName){
        Node gnode = new Node(id, userType);
        try {
            GroupDao gdao = new GroupDao();
            FriendDao dao = new FriendDao();
            gnode.setClass(true);
            gnode.setIs_virtual("-2".equals(id));
            FriendsZhuLiuItem friendsZhuLiuItem = new FriendsZhuLiuItem();
            friendsZhuLiuItem.setType(1);
            friendsZhuLiuItem.setText(gnode.getText());
            friendsZhuLiuItem.setNode(gnode);
            friendsZhuLiuItem.getNode().setHidden(true);
            gnode.setFriendsZhuLiuItem(friendsZhuLiuItem);

            List<Friend> friends = dao.getGroupMembers(context,id, userType, groupName);
            // The count is taken before any headers are added, so it counts friends only.
            int renshu = friends.size();
            gnode.setRenShu(renshu);
            String lastSort = "";
            String avatarBackAddress = AppConfig.getInstance().getBackupAddress();
            for (int j = 0; j < renshu; j++) {
                Friend fd = friends.get(j);
                String sort = fd.getSort();
                if (!sort.equals(lastSort)) {
                    //添加一个排序项目
                    FriendsZhuLiuItem friendsZhuLiuItem1 = new FriendsZhuLiuItem();
                    friendsZhuLiuItem1.setType(2);
                    friendsZhuLiuItem1.setText(sort);
                    Node fnode2 = new Node(fd.getSort(), fd.getSort());
                    fnode2.setData(fd.getSort());
                    fnode2.setParent(gnode);
                    fnode2.setDianhua(fd.getMobile());
                    fnode2.setIskeyindex(true);
                    fnode2.setHidden(true);
                    //设置朋友索引项
                    friendsZhuLiuItem1.setNode(fnode2);
                    friendsZhuLiuItem1.setSectionPosition(j);
                    fnode2.setFriendsZhuLiuItem(friendsZhuLiuItem1);
                    gnode.add(fnode2);
                }
                // Updated after the header check, so the next friend is compared with this one's
                // sort.
                lastSort = sort;
                sort = fd.getSort();
                Node fnode;
                if (fd.getType().equals(AppConfig.getInstance().getDefaultRole())) {
                    fnode = new Node(fd.getRealName(), fd.getUserId());
                    fnode.setData(fd);
                    fnode.setDianhua(fd.getMobile());
                    fnode.setClass(false);
                } else {
                    fnode = new Node(fd.getRealName(), fd.getUserId());
                    fnode.setDianhua(fd.getMobile());
                    fnode.setClass(false);
                    fnode.setData(fd);
                }
                fnode.setIcon(avatarBackAddress + fd.getHeader_image_url());
                fnode.setParent(gnode);
                fnode.setSortKey(sort);
                gnode.add(fnode);
                FriendsZhuLiuItem friendsZhuLiuItem1 = new FriendsZhuLiuItem();
                friendsZhuLiuItem1.setType(0);
                friendsZhuLiuItem1.setText(fnode.getText());
                fnode.setHidden(true);
                friendsZhuLiuItem1.setNode(fnode);
                friendsZhuLiuItem1.setSectionPosition(j);
                fnode.setFriendsZhuLiuItem(friendsZhuLiuItem1);
            }
        } catch (Exception e) {
			e.printStackTrace();
		}
        return gnode;
    }
    /**
     * Iteration follows ArrayMap's internal order, not the order the friends were added. Only
     * friend nodes are in the map, since addFriends never puts headers in it, so the all-contacts
     * list has no headers.
     */
    private List<Node> cloneChildren(Context context,Node parent,ArrayMap<String, Node> frindMap){
        List<Node> children=new ArrayList<>();
        Iterator it = frindMap.entrySet().iterator();
        while (it.hasNext()) {
             Map.Entry<String, Node> entry = (Map.Entry) it.next();
            Node node = entry.getValue();
            Node child=node.clone();
            child.setParent(parent);

            children.add(child);
        }
        return  children;
    }

    /**
     * For the default role, keeps groups marked virtual (id "-2"); for every other role, keeps
     * groups of type "TG". The role is read once before the loop. A failure leaves the returned
     * root without a filtered list.
     */
    private Node filterByType(Context context, Node root) {
        Node node = new Node("-1", "-1");
        node.setIcon("title");
        try {
            String tp = UserDbUtil.getCurrentUser(context).getType();
            List<Node> nodes = root.getChildren();
            List<Node> filteredNodes = new ArrayList<Node>();
            for (int i = 0; i < nodes.size(); i++) {
                //过滤出班级群(GROUP_CLASS->TG)
                if (tp.equals(AppConfig.getInstance().getDefaultRole())) {
                    Node n = nodes.get(i);
                    if (n.isIs_virtual() == true) {
                        filteredNodes.add(n);
                    }
                } else {
                    Node n = nodes.get(i);
                    if (n.getType().equals("TG")) {
                        filteredNodes.add(n);
                    }
                }
            }
            node.setChildren(filteredNodes);
        } catch (Exception err) {

        }
        return node;
    }
    /**
     * Unlike filterGroupsWithSuffixZ, this ignores the group type and drops any child whose text
     * ends with the student suffix.
     */
    private Node excludeSuffixZ(Node root) {
        Node node = new Node("-1", "-1");
        node.setIcon("title");
        try {
            List<Node> nodes = root.getChildren();
            List<Node> filteredNodes = new ArrayList<Node>();
            for (int i = 0; i < nodes.size(); i++) {
                Node n = nodes.get(i);
                if (!n.getText().endsWith(AppConfig.studentGroupName)) {
                    filteredNodes.add(n);
                }
            }
            node.setChildren(filteredNodes);
        } catch (Exception err) {

        }
        return node;
    }
    /**
     * Drops any child whose text ends with the parent suffix, whatever its type.
     */
    private Node excludeSuffixY(Node root) {
        Node node = new Node("-1", "-1");
        node.setIcon("title");
        try {
            List<Node> nodes = root.getChildren();
            List<Node> filteredNodes = new ArrayList<Node>();
            for (int i = 0; i < nodes.size(); i++) {
                Node n = nodes.get(i);
                if (!n.getText().endsWith(AppConfig.parentGroupName)) {
                    filteredNodes.add(n);
                }
            }
            node.setChildren(filteredNodes);
        } catch (Exception err) {

        }
        return node;
    }
    /**
     * Keeps only children of type "CG", under a new "-1" root, sharing the node objects.
     */
    private Node filterCgChildren(Node root) {
        Node node = new Node("-1", "-1");
        node.setIcon("title");
        try {
            List<Node> nodes = root.getChildren();
            List<Node> filteredNodes = new ArrayList<Node>();
            for (int i = 0; i < nodes.size(); i++) {
                Node n = nodes.get(i);
                if (n.getType().equals("CG")) {
                    filteredNodes.add(n);
                }
            }
            node.setChildren(filteredNodes);
        } catch (Exception err) {

        }
        return node;
    }

    /**
     * Adds gnode to root straight away, so root's children follow the order of the group list.
     * Both nodes built from one GG group get the same section position i. For example, the group
     * at index 3 yields two nodes, both with position 3.
     */
    private void setupGroupNode(Node root,FriendGroup gitem,int i,Node gnode){
        gnode.setData(gitem);
        gnode.setClass(true);
        gnode.setLabel(gitem.getGroupName());
        gnode.setType(gitem.getUserType());
        gnode.setIcon(gitem.getHeaderImageUrl());
        gnode.setParent(root);
        gnode.setIs_virtual("-2".equals(gitem.getGroupId()));
        root.add(gnode);
        FriendsZhuLiuItem friendsZhuLiuItem = new FriendsZhuLiuItem();
        friendsZhuLiuItem.setType(1);
        friendsZhuLiuItem.setText(gnode.getText());
        friendsZhuLiuItem.setNode(gnode);
        friendsZhuLiuItem.getNode().setHidden(true);
        friendsZhuLiuItem.setSectionPosition(i);
        gnode.setFriendsZhuLiuItem(friendsZhuLiuItem);
    }
    /**
     * Adds headers and friend nodes to gnode in row order and records each friend in auxMap by
     * user id, replacing an earlier entry for the same id. A friend with an empty or null sort
     * gets no header, but still becomes lastSort. For example, sorts "A", "", "A" give: header A,
     * friend, friend, header A, friend.
     */
    private void addFriends(ArrayMap<String, Node> auxMap, List<Friend> items, Node gnode) {
        String lastSort = "";
        String avatarBackAddress = AppConfig.getInstance().getBackupAddress();
        for (int s = 0; s < items.size(); s++) {
            Friend fd = items.get(s);
            String sort = fd.getSort();
            if (!TextUtils.isEmpty(fd.getSort())) {
                if (!sort.equals(lastSort)) {
                    //添加一个排序项目
                    FriendsZhuLiuItem friendsZhuLiuItem = new FriendsZhuLiuItem();
                    friendsZhuLiuItem.setType(2);
                    friendsZhuLiuItem.setText(sort);
                    Node fnode = new Node(fd.getSort(), fd.getSort());
                    fnode.setParent(gnode);
                    fnode.setData(sort);
                    fnode.setDianhua(fd.getMobile());
                    fnode.setIskeyindex(true);
                    fnode.setHidden(true);
                    //设置朋友索引项
                    friendsZhuLiuItem.setNode(fnode);
                    friendsZhuLiuItem.setSectionPosition(s);
                    fnode.setFriendsZhuLiuItem(friendsZhuLiuItem);
                    gnode.add(fnode);
                }
            }
            // Set even when sort is empty, so the next non-empty sort always differs and gets its
            // own header.
            lastSort = sort;

            sort = fd.getSort();
            //放入朋友
            Node fnode;
            if (fd.getType().equals(AppConfig.getInstance().getDefaultRole())) {
                fnode = new Node(fd.getRealName(), fd.getUserId());
                fnode.setDianhua(fd.getMobile());
                fnode.setClass(false);
                fnode.setData(fd);
            } else {
                fnode = new Node(fd.getRealName(), fd.getUserId());
                fnode.setDianhua(fd.getMobile());
                fnode.setClass(false);
                fnode.setData(fd);
            }
            fnode.setIcon(avatarBackAddress + fd.getHeader_image_url());
            fnode.setParent(gnode);
            fnode.setSortKey(sort);
            // The friend is added directly after its header, if any, so each header precedes the
            // friends that share its key.
            gnode.add(fnode);
            FriendsZhuLiuItem friendsZhuLiuItem = new FriendsZhuLiuItem();
            friendsZhuLiuItem.setType(0);
            friendsZhuLiuItem.setText(fnode.getText());
            fnode.setHidden(true);
            friendsZhuLiuItem.setNode(fnode);
            friendsZhuLiuItem.setSectionPosition(s);
            fnode.setFriendsZhuLiuItem(friendsZhuLiuItem);
            // The key is the friend's user id, the node's value, which gives the de-duplication
            // used by buildRootWithAll.
            auxMap.put(fnode.getValue(), fnode);
        }
    }

}
