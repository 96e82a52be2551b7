/*
 * Displays one media resource at full size. onCreateView reads the resource from the fragment
 * arguments, checks the file suffix of its path, and shows it either as an animated GIF through
 * Glide or as a still image through Universal Image Loader with a progress bar. Both image views
 * sit in the same item_gif layout, and only the one for the chosen branch is made visible. The
 * loader and display options are set in the no-argument constructor, which the resource
 * constructor calls first, so both are ready before onCreateView runs.
 */
package com.ralnodor.hdketang.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.entity.VcomResourse;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.ralnodor.hdketang.util.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

@SuppressLint({"ValidFragment", "InflateParams"})
public class MediaFragment extends Fragment {

    private ImageView gifView;

    private ImageView picView;

    private View rootView;

    private VcomResourse resource;

    // Universal Image Loader singleton, fetched at construction and used only on the still-image
    // branch.
    private ImageLoader imageLoader;

    // Options from DisplayOptions.diskCacheOptions, passed to every displayImage call.
    private DisplayImageOptions displayOptions;


    public MediaFragment() {
        imageLoader = ImageLoader.getInstance();
        displayOptions = DisplayOptions.diskCacheOptions();
    }


    // The resource is also kept in the arguments, which the framework hands to the instance it
    // makes with the no-argument constructor after a rotation or a process restore.
    public MediaFragment(VcomResourse resource) {
        this();
        this.resource = resource;
        Bundle args = new Bundle();
        args.putSerializable("resource", resource);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The resource is read from the arguments, not the field, because a recreated instance has
        // a null field but the same arguments.
        resource = (VcomResourse) getArguments().getSerializable("resource");
        rootView = inflater.inflate(R.layout.item_gif, null);


        // The suffix of resource.path, as ActivityHelper.isGif judges it, picks the branch: a GIF
        // goes to Glide and any other file goes to the image loader.
        if (ActivityHelper.isGif(DateUtil2.getFileSuffix(resource.path))) {
            gifView = (ImageView) rootView.findViewById(R.id.gif_view);
            gifView.setVisibility(View.VISIBLE);

            // asGif makes Glide decode an animated drawable, and DiskCacheStrategy.SOURCE caches
            // the downloaded original rather than resized copies; the placeholder shows until the
            // GIF arrives.
            Glide.with(getActivity())
                    .load(resource.path)
                    .asGif()
                    .placeholder(R.drawable.download_image_icon)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(gifView);

        } else {
            picView = (ImageView) rootView.findViewById(R.id.pic_view);
            picView.setVisibility(View.VISIBLE);
            // Final so the anonymous listener below can reach it; the listener shows it when
            // loading starts and hides it on failure or on completion.
            final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.loading);
            imageLoader.displayImage(resource.path, picView, displayOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                }
            });

        }


        Logger.logInfo("GifFragment 初始化");
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

    }


}
