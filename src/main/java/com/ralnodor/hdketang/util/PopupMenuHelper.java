/*
 * Builds and shows a PopupWindow that offers a list of choices, in one of two layouts chosen by
 * fullScreen. The full-screen layout inflates a ListView fed by ItemListAdapter, and a touch
 * outside the list closes it. The compact layout stacks one TextView per entry in a vertical
 * LinearLayout and places it below a reference view, near the right edge of the screen. Listeners,
 * title and mode are read only while show builds the views, so they must be set before show. Each
 * show replaces popupWindow, and dismiss and getAdapter act on the most recent one.
 */
package com.ralnodor.hdketang.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.BaseItem;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.adapter.ViewHolder;

import java.util.List;

/**
 * Popup列表选择控件
 * 
 * @param <T>
 */
public class PopupMenuHelper<T> {

    /**
     * Null until the first show; each show call assigns a new window.
     */
    public PopupWindow popupWindow;
    /**
     * Read only in show; false selects the compact anchored menu.
     */
    boolean fullScreen = false;
    /**
     * Assigned only on the full-screen path.
     */
    ListView contentList = null;
    /**
     * Stays null until a full-screen show, and getAdapter returns it.
     */
    private BaseAdapter adapter;
    /**
     * Used only by the full-screen layout, and only when it is non-empty.
     */
    String title = "";
    int flag = 0; // 对话框分类标记，便于选择完成后，区分对话框的用途。由调用方指定

    /**
     * Opaque value that the caller stores and reads back through setTag and getTag.
     */
    Object tag;
    View.OnClickListener viewClickListener;
    /**
     * Attached to compact item views when they are created, so a change affects only views built
     * afterwards.
     */
    private View.OnClickListener buttonClickListener;
    /**
     * Passed to the ListView on each full-screen show.
     */
    android.widget.AdapterView.OnItemClickListener itemClickListener;

    public void setOnClickListener(View.OnClickListener listener) {
        buttonClickListener = listener;
    }

    /**
     * 生成按钮视图
     * 
     * @param context
     * @param str
     * @param flag
     * @return
     */
    private Button createButton(Context context, String str, int flag) {
        // The tag carries flag, so one shared click listener can tell the buttons apart through
        // getTag.
        Button button = new Button(context);
        button.setText(str);
        button.setTextColor(context.getResources().getColor(R.color.white));
        button.setTag(flag);
        Rect rect = new Rect();
        rect.left = DensityUtil2.dip2px(context, 8);
        rect.top = DensityUtil2.dip2px(context, 12);
        rect.right = DensityUtil2.dip2px(context, 8);
        rect.bottom = DensityUtil2.dip2px(context, 12);
        button.setPadding(rect.left, rect.top, rect.right, rect.bottom);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(buttonClickListener);
        return button;
    }

    /**
     * 生成纵向菜单视图
     * 
     * @param context
     * @param popList
     * @return
     */
    @SuppressLint("ResourceAsColor")
    public View createItemsView(Context context, List<T> popList) {
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(context.getResources().getColor(R.color.black));
        // Every entry except the last is followed by a divider, so n entries give n TextViews and
        // n-1 dividers. For three entries the order is item, divider, item, divider, item. An
        // empty list gives an empty black layout.
        for (int i = 0; i < popList.size(); i++) {
            String text = popList.get(i).toString();
            // -1 means no icon. Only BaseItem entries can supply a drawable resource id.
            int drawable = -1;
            if (popList.get(i) instanceof BaseItem) {
                BaseItem item = (BaseItem) popList.get(i);
                drawable = item.getDrawable();
            }

            if (i != popList.size() - 1) {
                TextView item = createTextItem(context, text, drawable, i);
                ImageView divider = createDivider(context);
                layout.addView(item);
                layout.addView(divider);
            } else {
                TextView item = createTextItem(context, text, drawable, i);
                layout.addView(item);
            }
        }
        return layout;
    }

    /**
     * 生成文本视图
     * 
     * @param context
     * @param str
     * @param drawable
     * @param flag
     * @return
     */
    public TextView createTextItem(Context context, String str, int drawable, int flag) {
        TextView text = new TextView(context);
        // Skips the icon for the -1 sentinel.
        if (drawable != -1) {
            Drawable img = context.getResources().getDrawable(drawable);
            // setCompoundDrawables draws the drawable within its existing bounds, unlike the
            // WithIntrinsicBounds variant, so without these bounds the icon would not show.
            img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());

            text.setCompoundDrawables(img, null, null, null);
            text.setCompoundDrawablePadding(5);
        }
        text.setText(str);
        // The tag is the entry's index in popList, which lets the shared click listener map a
        // click back to its position.
        text.setTag(flag);
        text.setTextColor(context.getResources().getColor(R.color.white));
        // getDimension already returns pixels, so the PX unit keeps the size from being scaled a
        // second time.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.pop_title_fontsize));
        Rect rect = new Rect();
        rect.left = DensityUtil2.dip2px(context, 8);
        rect.top = DensityUtil2.dip2px(context, 12);
        rect.right = DensityUtil2.dip2px(context, 8);
        rect.bottom = DensityUtil2.dip2px(context, 12);
        text.setPadding(rect.left, rect.top, rect.right, rect.bottom);
        text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        text.setBackgroundColor(context.getResources().getColor(R.color.grey));
        // Items react to clicks only if setOnClickListener was called before show.
        text.setOnClickListener(buttonClickListener);
        return text;
    }

    /**
     * 生成纵向菜单中间间隔视图
     * 
     * @param context
     * @return
     */
    private static ImageView createDivider(Context context) {
        ImageView iView = new ImageView(context);
        iView.setBackgroundResource(R.drawable.dis_popup_side);
        // Spans the full menu width, and its height comes from the divider drawable.
        LinearLayout.LayoutParams divLay = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        iView.setLayoutParams(divLay);
        return iView;
    }

    /**
     * 生成全屏列表视图
     * 
     * @param context
     * @param dataList
     * @return
     */
    @SuppressLint("ResourceAsColor")
    private View createFullScreenView(Context context, List<T> dataList) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.act_popwindow_fullscreen, null);
        // The list and adapter are kept in fields so that getAdapter can reach the adapter after
        // show.
        contentList = (ListView) view.findViewById(R.id.pop_content_list);
        adapter = new ItemListAdapter(context, dataList);

        // The title section is revealed only for a non-empty title; otherwise it keeps the
        // visibility from the layout.
        if (title != null && title.length() > 0) {
            View titleSection = view.findViewById(R.id.title_section);
            titleSection.setVisibility(View.VISIBLE);
            TextView titleTV = (TextView) titleSection.findViewById(R.id.title);
            titleTV.setText(title);
        }

        contentList.setAdapter(adapter);
        contentList.setOnItemClickListener(itemClickListener);
        contentList.requestFocus();
        return view;
    }

    /**
     * Fills a recycled or newly inflated row with the item's toString text in the
     * android.R.id.text1 view.
     */
    private class ItemListAdapter extends BaseListAdapter<T> {
        public ItemListAdapter(Context mContext, List<T> listData) {
            super(mContext, listData);
        }

        @Override
        protected View bindView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A row is inflated only when no recycled view is passed in; otherwise the old row
                // is rebound.
                convertView = mInflater.inflate(R.layout.popup_listview_item, null);
            }
            TextView tv = ViewHolder.get(convertView, android.R.id.text1);
            tv.setText(getItem(position).toString());
            return convertView;
        }
    }

    /**
     * 判断是否触点在view内
     * 
     * @param view
     * @param event
     * @return
     */
    private boolean isTouchInside(View view, MotionEvent event) {
        int[] location = new int[2];
        // Both sides of the comparison use raw screen coordinates, so the check does not depend on
        // which window holds the view. Edges count as inside: for a view at (100,200) sized
        // 300x400, x from 100 to 400 and y from 200 to 600 are inside.
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        if (event.getRawX() < x || event.getRawX() > (x + view.getWidth()) || event.getRawY() < y
            || event.getRawY() > (y + view.getHeight())) {
            return false;
        }
        return true;
    }

    /**
     * 显示菜单 两种展现形式： 1.分类筛选弹出框 2.选择弹出框
     * 
     * @param view
     *            popup显示的参考点
     * @param dataList
     *            数据列表
     */
    public void show(View view, Context context, List<T> dataList) {
        if (fullScreen) {
            final View popuView = createFullScreenView(context, dataList);
            popupWindow = new PopupWindow(popuView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            popupWindow.setAnimationStyle(R.style.AnimationPreview);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            // A background drawable is set so the window can react to outside touches and the back
            // key on older platform versions.
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.alpha(128)));
            OnTouchListener listener = new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    View contentArea = popuView.findViewById(R.id.pop_content_list);
                    if (!isTouchInside(contentArea, event)) {
                        popupWindow.dismiss();
                    }
                    return true;
                }
            };
            popuView.setOnTouchListener(listener);
            // Centered in the window that holds the reference view.
            popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        } else {
            int[] location = new int[2];
            // The compact menu has a fixed width from resources, and its height wraps the items.
            int contentWidth = context.getResources().getDimensionPixelOffset(R.dimen.popupWindow_width);
            // Get the x, y location and store it in the location[] array
            // location[0] = x, location[1] = y.
            view.getLocationOnScreen(location);
            View contentView = createItemsView(context, dataList);
            popupWindow = new PopupWindow(contentView, contentWidth, LayoutParams.WRAP_CONTENT);
            popupWindow.setAnimationStyle(R.style.AnimationPreview);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            // x坐标为屏幕宽度减去边距，y坐标位于参考view下方
            int displayWidth = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                    .getWidth();
            // With NO_GRAVITY, x and y are offsets from the top-left of the screen. For a 1080 px
            // display and a 300 px margin, the menu's left edge sits at x=780.
            int ix = (int) (displayWidth - context.getResources().getDimension(R.dimen.popupWindow_margin));
            // y is the anchor's top plus its height, so the menu opens just below the reference
            // view.
            popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, ix, location[1] + view.getHeight());
        }
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public void dismiss() {
        // popupWindow is null before the first show, so this check prevents a null dereference.
        if (null != popupWindow && popupWindow.isShowing())
            popupWindow.dismiss();
    }

    public void setOnItemClickListener(android.widget.AdapterView.OnItemClickListener listener) {
        // Takes effect at the next full-screen show.
        this.itemClickListener = listener;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setTitle(String title) {
        // Read at the next full-screen show.
        this.title = title;
    }

    public void setFullScreen(boolean fs) {
        // Read at the next show call.
        this.fullScreen = fs;
    }
}
