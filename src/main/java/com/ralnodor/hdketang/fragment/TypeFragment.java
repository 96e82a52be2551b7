/*
 * Lists recommended messages of one category in a pull-to-refresh list. The constructor supplies
 * the first messages, and initContent builds the adapter on that same list and registers this
 * fragment for row clicks and long clicks. Pulling up runs LoadGroupTask, which fetches more from
 * RecommendMessageDao by the category's item type and appends them. A click opens the message
 * detail, and a long click offers deletion.
 */
package com.ralnodor.hdketang.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.adapter.RecommendMessageAdapter;
import com.ralnodor.hdketang.database.RecommendMessageDao;
import com.ralnodor.hdketang.entity.Categorys;
import com.ralnodor.hdketang.entity.Group;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.util.Logger;
import com.valrivel.common.async.FixedAsyncTask;

import java.util.List;

@SuppressLint("ValidFragment")
public class TypeFragment extends PullRefreshFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private RecommendMessageAdapter groupAdapter;

    private RecommendMessageDao groupDao;

    private List<Message> messages;

    /**
     * Passed to ActivityHelper.reloadMessages when the list runs empty.
     */
    private int messageType;


    public TypeFragment() {

    }

    public TypeFragment(Categorys categorys, List<Message> messages, int messageType) {
        this.categorys = categorys;
        this.messages = messages;
        this.messageType = messageType;
    }

    @Override
    void initContent() {
        rootView = inflater.inflate(R.layout.common_ptr_list_view, null);
        ptrListView = (PullToRefreshListView) rootView.findViewById(R.id.lv_ptr);
        lvInner = ptrListView.getRefreshableView();
        lvInner.setOnItemClickListener(this);
        lvInner.setOnItemLongClickListener(this);

        // The adapter gets the same messages list that appends and deletes later change.
        groupAdapter = new RecommendMessageAdapter(mActivity, messages);
        lvInner.setAdapter(groupAdapter);
        groupAdapter.setList(messages);
        groupDao = new RecommendMessageDao();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Logger.logInfo("TypeFragment 初始化");
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Position 0 is skipped and the rest shift down by one, so position 3 opens adapter item
        // 2; positions past the adapter's count are ignored.
        if (position != 0 && position <= groupAdapter.getCount()) {
            Message resource = groupAdapter.getItem(position - 1);
            // 点击消息进入详情
            ActivityHelper.openMessageDetail(mActivity, resource);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Unlike onItemClick, the row is read through the list's own getItemAtPosition, with no
        // manual shift.
        final Message message = (Message) parent.getItemAtPosition(position);
        new AlertDialog.Builder(mActivity, AlertDialog.THEME_HOLO_LIGHT).setTitle("是否删除该记录？")
                .setNegativeButton("取消", null).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The DAO takes the id as a string. After removal, an empty list makes the host
                // reload this type; otherwise only the list is redrawn.
                groupDao.deleteMessage(mActivity, "" + message.getId());
                messages.remove(message);
                if (messages.size() == 0) {
                    ActivityHelper.reloadMessages(mActivity, messageType);
                } else {
                    groupAdapter.notifyDataSetChanged();
                }


            }
        }).create().show();

        // Returning true consumes the long press, so no item click follows it.
        return true;
    }


    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        //查询数据

        new LoadGroupTask().execute();
    }


    protected class LoadGroupTask extends FixedAsyncTask<Void, Void, Group<Message>> {

        @Override
        protected Group<Message> doInBackground(Void... params) {

            return queryGroup();
        }

        @Override
        protected void onPostExecute(Group<Message> result) {
            // Ends the pull indicator before looking at the result, so the list can be pulled
            // again.
            ptrListView.onRefreshComplete();
            //查询的结果不为null
            if (result != null && result.size() > 0) {
                //添加到原始数据
                appendGroup(result);

            } else {  //消息查询完了
                // Nothing new: with no messages the host reloads this type, otherwise a toast says
                // there is no more.
                if (messages.size() == 0) {
                    ActivityHelper.reloadMessages(mActivity, messageType);
                } else {
                    showToast("没有了");
                }
            }


        }


    }

    /**
     * 查询消息数据
     *
     * @return 查询的消息数据
     */
    private Group<Message> queryGroup() {
        // The current count is the paging position: with 8 messages shown it passes 8 with the
        // category's item type, and no page size is passed.
        Group<Message> resouces = groupDao.getMessagesByItemType(mActivity, categorys.getItem_type(), messages.size());

        return resouces;

    }

    /**
     * 将查询的数据追加到原始数据中
     *
     * @param group 查询的消息数据
     */
    private void appendGroup(Group<Message> group) {
        // Appends to the list the adapter shows, then redraws.
        messages.addAll(group);
        groupAdapter.notifyDataSetChanged();
    }


}
