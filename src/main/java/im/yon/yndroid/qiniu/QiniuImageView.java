package im.yon.yndroid.qiniu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import im.yon.yndroid.drawable.PlaceholderDrawable;

/**
 * ImageView for a QiniuImage of known size: it takes the width it is given, a height that keeps
 * the image's aspect, and loads a thumbnail of exactly its laid-out size. That thumbnail is
 * what getQiniuThumb returns, so a preview can show it at once from Glide's cache. A null image
 * hides the view.
 */
public class QiniuImageView extends ImageView {
    QiniuImage qiniuImage;
    QiniuImage qiniuThumb;

    public QiniuImageView(Context context) {
        this(context, null);
    }

    public QiniuImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setQiniuImage(QiniuImage qiniuImage) {
        this.qiniuImage = qiniuImage;
        this.qiniuThumb = null;
        Glide.clear(this);
        if (qiniuImage == null) {
            setImageDrawable(null);
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        setImageDrawable(new PlaceholderDrawable(getContext()));
        if (hasSize(qiniuImage)) {
            // The thumbnail is loaded in onLayout, once the size for this image is known.
            requestLayout();
        } else {
            qiniuThumb = qiniuImage;
            load();
        }
    }

    public QiniuImage getQiniuThumb() {
        return qiniuThumb;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (qiniuImage == null || !hasSize(qiniuImage)
                || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) ((long) width * qiniuImage.height / qiniuImage.width);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (qiniuImage == null || !hasSize(qiniuImage) || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        if (qiniuThumb == null || qiniuThumb.width != getWidth() || qiniuThumb.height != getHeight()) {
            qiniuThumb = new QiniuImage(qiniuImage.url, getWidth(), getHeight());
            load();
        }
    }

    void load() {
        Glide.with(getContext())
                .load(qiniuThumb)
                .placeholder(new PlaceholderDrawable(getContext()))
                .into(this);
    }

    static boolean hasSize(QiniuImage image) {
        return image.width > 0 && image.height > 0;
    }
}
