/*
 * Shows each MemorialLike as a 36dp square image whose avatar Glide loads by wrapping its URL in a
 * QiniuImage, with a shared placeholder shown until the image arrives.
 */
package im.yon.playtask.controller.dungeon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import im.yon.playtask.model.dungeon.MemorialLike;
import im.yon.playtask.util.ViewUtil;
import im.yon.yndroid.drawable.PlaceholderDrawable;
import im.yon.yndroid.qiniu.QiniuImage;

import java.util.List;

class LikesAdapter extends ArrayAdapter<MemorialLike> {
    /**
     * Field initializers run after the super constructor, so getContext() is already set; one
     * request manager and placeholder serve every row.
     */
    RequestManager glide = Glide.with(getContext());
    PlaceholderDrawable placeholder = new PlaceholderDrawable(getContext());

    public LikesAdapter(Context context, List<MemorialLike> list) {
        // getView builds its own ImageView, so no layout resource is inflated here.
        super(context, -1, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only fresh views are set up; recycled ones keep their scale type and size.
        if (convertView == null) {
            convertView = new ImageView(getContext());
            ImageView imageView = (ImageView) convertView;
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    ViewUtil.dp2px(getContext(), 36), ViewUtil.dp2px(getContext(), 36));
            imageView.setLayoutParams(layoutParams);
        }
        MemorialLike like = getItem(position);
        QiniuImage image = new QiniuImage(like.getAvatarUrl());
        glide.load(image)
                .placeholder(placeholder)
                .into((ImageView) convertView);
        return convertView;
    }
}
