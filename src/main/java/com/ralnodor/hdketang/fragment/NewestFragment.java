/*
 * Lists messages of one type in a pull-to-refresh list that pages from the bottom. The constructor
 * takes the first messages, and initContent, which the base class calls during onCreateView,
 * builds the list and adapter around them. Pulling up runs LoadMessagesTask, which reads the next
 * page from MessageDao off the main thread and appends it. A row click opens the message's detail,
 * and a long click installs a delete-confirmation dialog on the list rows.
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
import com.ralnodor.hdketang.adapter.MessageAdapter2;
import com.ralnodor.hdketang.adapter.listener.MessageActionListener;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.entity.Categorys;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.util.Logger;
import com.valrivel.common.async.FixedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class NewestFragment extends PullRefreshFragment {

    private MessageAdapter2 messageAdapter;

    /**
     * Loaded messages. Their count is the paging position for the next query, and this list is
     * what the adapter is given.
     */
    private List<Message> messages;

    private int messageType;

    private MessageDao messageDao;

    /**
     * Starts with an empty list so count-based paging works; messageType stays 0 and categorys
     * stays unset.
     */
    public NewestFragment() {
        this.messages = new ArrayList<Message>();
    }

    public NewestFragment(Categorys categorys, List<Message> messages, int messageType) {
        this.categorys = categorys;
        this.messages = messages;
        this.messageType = messageType;


    }

    @Override
    void initContent() {
        rootView = inflater.inflate(R.layout.common_ptr_list_view, null);
        ptrListView = (PullToRefreshListView) rootView.findViewById(R.id.lv_ptr);
        lvInner = ptrListView.getRefreshableView();

        // adapterListener is already set here, because field initializers run at construction,
        // well before onCreateView.
        messageAdapter = new MessageAdapter2(mActivity, new ArrayList<Message>(), adapterListener);
        lvInner.setAdapter(messageAdapter);
        messageAdapter.setList(messages);
        messageDao = new MessageDao();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base onCreateView runs initContent and setupListView, which fill rootView; its own
        // return value is dropped and rootView is returned instead.
        super.onCreateView(inflater, container, savedInstanceState);


        Logger.logInfo("NewestFragment 初始化");
        return rootView;
    }


    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        //查询数据

        new LoadMessagesTask().execute();

    }


    protected class LoadMessagesTask extends FixedAsyncTask<Void, Void, List<Message>> {

        @Override
        protected List<Message> doInBackground(Void... params) {
            return queryMessages();
        }

        @Override
        protected void onPostExecute(List<Message> result) {
            // Ends the pull indicator first, whatever the result, so the list can be pulled again.
            ptrListView.onRefreshComplete();
            //查询的结果不为null
            if (result != null && result.size() > 0) {
                //添加到原始数据
                appendMessages(result);

            } else {  //消息查询完了
                // Nothing came back: with no messages at all the host reloads this type, otherwise
                // a toast says there is no more.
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
    private List<Message> queryMessages() {
        // Pages by count: with 10 messages loaded it passes 10 and pageSize 5, so the query
        // continues after what is already shown.
        return messageDao.queryMessagesByType(messageType, messages.size(), pageSize);

    }

    /**
     * 将查询的数据追加到原始数据中
     *
     * @param messages 查询的消息数据
     */
    private void appendMessages(List<Message> messages) {
        // Adds the page to the field list, not to the parameter of the same name, then redraws the
        // list.
        this.messages.addAll(messages);
        messageAdapter.notifyDataSetChanged();
    }



    MessageActionListener adapterListener = new MessageActionListener() {

        @Override
        public void onMessageClick(Message message) {

            ActivityHelper.openMessageDetail(mActivity, message);
        }

        @Override
        public void onMessageLongClick(Message message) {
            // Shows no dialog itself: it installs an item-long-click listener on the inner list,
            // and that listener raises the delete dialog for the row under the press.
            setupLongClick();

        }

        private boolean setupLongClick() {
            lvInner.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    final Message message = (Message) parent.getItemAtPosition(position);
                    new AlertDialog.Builder(mActivity, AlertDialog.THEME_HOLO_LIGHT).setTitle("是否删除该记录？")
                            .setNegativeButton("取消", null).
                            setTitle("是否删除该记录？").setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Deletes the message from the database, drops it from the
                                // in-memory list and asks the host to reload this type; any
                                // exception is only printed.
                                messageDao.deleteMessageById(mActivity, message.message_id);
                                messages.remove(message);
                                ActivityHelper.reloadMessages(mActivity, messageType);


                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }).create().show();


                    return true;
                }
            });

            return true;
        }

    };

}
