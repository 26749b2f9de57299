package im.yon.yndroid.ios;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import im.yon.yndroid.R;
import im.yon.yndroid.drawable.PlaceholderDrawable;
import im.yon.yndroid.qiniu.QiniuImage;

/**
 * One row of a grouped table: an optional icon on the left, a title with an optional description
 * under it, and on the right an optional text, icon or toggle switch. Parts that are never set
 * stay hidden. It is a RelativeLayout, so callers may add their own views with RelativeLayout
 * rules.
 */
public class StaticTableViewCell extends RelativeLayout {
    ImageView iconImageView;
    TextView titleTextView;
    TextView descriptionTextView;
    TextView rightDescriptionTextView;
    ImageView rightIconImageView;
    Switch toggle;

    public StaticTableViewCell(Context context) {
        this(context, null);
    }

    public StaticTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.yndroid_static_table_view_cell, this);

        int padding = getResources().getDimensionPixelSize(R.dimen.yndroid_cell_padding);
        setPadding(padding, 0, padding, 0);
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.yndroid_cell_min_height));
        setBackgroundColor(getResources().getColor(R.color.yndroid_cell_background));

        iconImageView = (ImageView) findViewById(R.id.yndroid_cell_icon);
        titleTextView = (TextView) findViewById(R.id.yndroid_cell_title);
        descriptionTextView = (TextView) findViewById(R.id.yndroid_cell_description);
        rightDescriptionTextView = (TextView) findViewById(R.id.yndroid_cell_right_description);
        rightIconImageView = (ImageView) findViewById(R.id.yndroid_cell_right_icon);
        toggle = (Switch) findViewById(R.id.yndroid_cell_toggle);
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setTitle(int resId) {
        titleTextView.setText(resId);
    }

    public void setDescription(String description) {
        showText(descriptionTextView, description);
    }

    public void setDescription(int resId) {
        showText(descriptionTextView, getResources().getString(resId));
    }

    public void setRightDescription(String description) {
        showText(rightDescriptionTextView, description);
    }

    public void setIcon(QiniuImage image) {
        showImage(iconImageView, image);
    }

    public void setRightIcon(QiniuImage image) {
        showImage(rightIconImageView, image);
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public TextView getDescriptionTextView() {
        return descriptionTextView;
    }

    /**
     * The cell shows its toggle once a caller asks for it.
     */
    public Switch getToggle() {
        toggle.setVisibility(VISIBLE);
        return toggle;
    }

    public void setToggleListener(CompoundButton.OnCheckedChangeListener listener) {
        getToggle().setOnCheckedChangeListener(listener);
    }

    /**
     * Null or empty text hides the view.
     */
    void showText(TextView textView, String text) {
        textView.setText(text);
        textView.setVisibility(text == null || text.equals("") ? GONE : VISIBLE);
    }

    /**
     * The view takes the image's size when it has one.
     */
    void showImage(ImageView imageView, QiniuImage image) {
        if (image.width > 0 && image.height > 0) {
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = image.width;
            layoutParams.height = image.height;
            imageView.setLayoutParams(layoutParams);
        }
        imageView.setVisibility(VISIBLE);
        Glide.with(getContext())
                .load(image)
                .placeholder(new PlaceholderDrawable(getContext()))
                .into(imageView);
    }
}
