/*
 * Shows pictures that another screen put into the application cache under "resourses", in a
 * ViewPager that opens at the first picture; nothing is shown when the entry is missing or has no
 * content.
 */
package com.ralnodor.hdketang.activity.messages;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.adapter.PicPagerAdapter;
import com.ralnodor.hdketang.entity.ResDescription;

public class GalleryActivity extends BaseActivity {

    private ViewPager picPager;
    private PicPagerAdapter picAdapter;

    private void initToolbar() {
        ImageButton leftButton = (ImageButton) findViewById(R.id.image_btn_left);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title)).setText("查看图片");
    }

    private void initViews() {
        picPager = (ViewPager) this.findViewById(R.id.pic_pager);
    }

    private void loadResources() {
        // The cached object is cast to ResDescription, so the entry must be of that type.
        Object sended = ((UxinApplication) getApplicationContext()).getCache().get("resourses");
        if (sended != null) {
            ResDescription description = (ResDescription) sended;
            if (description != null && description.hasContent()) {
                // The adapter is built only when hasContent is true, so an empty description
                // leaves the pager without an adapter.
                picAdapter = new PicPagerAdapter(getActivityContext(), description.res_list);
                picPager.setAdapter(picAdapter);
                picPager.setCurrentItem(0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_gallery);
        initToolbar();
        initViews();
        loadResources();
    }
}
