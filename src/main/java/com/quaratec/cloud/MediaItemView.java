package com.quaratec.cloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;

/**
 * One media thumbnail cell, with a play mark for videos.
 */
public class MediaItemView extends RelativeLayout {

    public interface Listener {
        void onClick(Media media);
    }

    private ImageView mThumbnailImageView;
    private ImageView mPlayImageView;

    public MediaItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_media_grid_item, this, true);
        mThumbnailImageView = (ImageView) findViewById(R.id.view_media_grid_item_iv_thumbnail);
        mPlayImageView = (ImageView) findViewById(R.id.view_media_grid_item_iv_media_type_video);
    }

    public void setMedia(Media media) {
        mPlayImageView.setVisibility("video".equals(media.getType()) ? View.VISIBLE : View.GONE);
        if (media.getThumbnail() != null) {
            Glide.with(getContext())
                    .load(media.getThumbnail().getUrl())
                    .skipMemoryCache(CoPhotoApplication.PRE_ART_RUNTIME)
                    .into(mThumbnailImageView);
        }
    }
}
