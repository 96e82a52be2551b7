/*
 * Base ListActivity for friend-list screens that supplies shared helpers to subclasses. It
 * provides a back button that hides the soft keyboard before finishing, a click binding that opens
 * FriendsSearchActivity with a "type" extra, scroll syncing for a PinnedSectionListView, and side
 * bar toggling. onCreate registers every instance with ActivityRegistry.
 */
package com.ralnodor.hdketang.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.ActivityRegistry;
import com.ralnodor.hdketang.entity.Node;
import com.ralnodor.hdketang.util.PinnedSectionListView;
import com.ralnodor.hdketang.widget.SideBar;

public class FriendsAbstractActivity extends ListActivity {

    /**
     * getCurrentFocus() returns null when no view has focus, and the resulting
     * NullPointerException is caught and only printed.
     */
    private void hideSoftInput() {
        try {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Expects the layout to contain R.id.image_btn_left; the keyboard is hidden before finish so
     * it does not stay open over the previous screen.
     */
    protected void setupBackButton(final Context context) {
        ImageButton back = (ImageButton)findViewById(R.id.image_btn_left);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                finish();
            }
        });
    }

    /**
     * The given type is passed as the "type" extra to FriendsSearchActivity on each click.
     */
    protected void bindSearchClick(View view, final String type){
        try{
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(FriendsAbstractActivity.this, FriendsSearchActivity.class);
                    it.putExtra("type", type);
                    startActivity(it);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the list only when both nodes are non-null. If the current item's section lies after
     * the level node's and sectionCount is positive, it selects that section's position when pos
     * is below sectionCount; otherwise it selects pos minus sectionCount (sectionCount 3, pos 5
     * selects row 2). For the same section, it jumps back to the section position only when the
     * list has scrolled past it. An earlier section, or sectionCount 0, leaves the list unchanged.
     */
    protected void scrollToSection(PinnedSectionListView listview, Node levelNode, Node currentItem, int sectionCount, int pos) {
        if (currentItem != null) {
            if (levelNode != null) {
                if (currentItem.getSectionPosition() > levelNode.getSectionPosition()) {
                    if (sectionCount > 0) {
                        if (pos < sectionCount) {
                            listview.setSelection(currentItem.getSectionPosition());
                        } else {
                            listview.setSelection(pos - sectionCount);
                        }
                    }
                }else{
                    if(currentItem != null && currentItem.getSectionPosition() == levelNode.getSectionPosition()){
                        if(sectionCount > 0 && listview.getFirstVisiblePosition() > currentItem.getSectionPosition()){
                            listview.setSelection(currentItem.getSectionPosition());
                        }
                    }
                }
            }
        }
    }

    /**
     * Hiding uses GONE, so the bar also gives up its layout space; a null sideBar only prints the
     * exception.
     */
    protected void setSideBarVisible(SideBar sideBar, boolean visible){
        try {
            if(visible)
                sideBar.setVisibility(View.VISIBLE);
            else
                sideBar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityRegistry.getInstance().register(this);
    }
}
