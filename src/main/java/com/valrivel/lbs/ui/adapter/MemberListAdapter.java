/*
 * Lists the cards kept by LocalUserStore for the current context and turns a tap into a map action
 * on the hosting activity. The constructor both loads the cards and installs the item click
 * listener on the given ListView, so this adapter should be the one set on that list. reload
 * fetches the cards again into a fresh list.
 */
package com.valrivel.lbs.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.lbs.data.local.LocalUserStore;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.ui.activity.AGDLbsActivity;
import com.valrivel.lbs.ui.activity.GDLbsActivity;

import java.util.ArrayList;

/**
 * 地图页面的成员（学生卡）列表：列出本地保存的当前用户的卡片，点一行就在地图上定位那个学生并收起列表。
 */
public class MemberListAdapter extends BaseListAdapter<PingAnTongUserTable> {

    public MemberListAdapter(Context context, ListView listView) {
        super(context, LocalUserStore.getInstance().getUsers(context));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView positions count header views; with one header, tapping the first card
                // gives position 1 and index 0, while a tap on the header gives -1 and is skipped.
                int index = position - ((ListView) parent).getHeaderViewsCount();
                if (index >= 0 && index < getCount()) {
                    onMemberClick(getItem(index));
                }
            }
        });
    }

    private void onMemberClick(PingAnTongUserTable user) {
        // The adapter's context must be one of the two map activities; with any other context a
        // tap does nothing.
        if (mContext instanceof AGDLbsActivity) {
            AGDLbsActivity activity = (AGDLbsActivity) mContext;
            activity.locateUser(user);
            activity.setMembersVisible(false);
        } else if (mContext instanceof GDLbsActivity) {
            GDLbsActivity activity = (GDLbsActivity) mContext;
            activity.locateUser(user);
            activity.setMembersVisible(false);
        }
    }

    /**
     * 重新读取本地保存的卡片。
     */
    public void reload() {
        // Copies the stored users into a new ArrayList before handing it to setList.
        setList(new ArrayList<PingAnTongUserTable>(LocalUserStore.getInstance().getUsers(mContext)));
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        RowViews.TwoLine row = convertView == null
                ? RowViews.twoLine(mContext) : (RowViews.TwoLine) convertView.getTag();
        PingAnTongUserTable user = getItem(position);
        row.title.setText(user.getCardname() == null ? "" : user.getCardname());
        row.detail.setText(user.getStumobile() == null ? "" : user.getStumobile());
        return row.root;
    }
}
