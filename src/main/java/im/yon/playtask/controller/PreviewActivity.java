/*
 * Shows one image full screen with zoom, closes on a single tap, and can return which of two
 * caller-labelled buttons was pressed. onCreate starts the activity indicator and then requests up
 * to two images: an optional low-resolution thumbnail and the full image. The indicator's running
 * state is the shared signal between them. The thumbnail is only shown while the indicator still
 * runs, and the full image stops the indicator, so a slow thumbnail cannot replace the full image.
 * A button is shown only when the caller supplies its text.
 */
package im.yon.playtask.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;

import im.yon.playtask.R;
import im.yon.yndroid.qiniu.QiniuImage;
import im.yon.yndroid.widget.ActivityIndicator;

import org.joda.time.DateTime;

import uk.co.senab.photoview.DefaultOnDoubleTapListener;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PreviewActivity extends AppCompatActivity {
    public static final String BUTTON_RESULT_EXTRA = "button_result_extra";
    public static final String LEFT_BUTTON_EXTRA = "left_button";
    public static final String RIGHT_BUTTON_EXTRA = "right_button";
    public static final String QINIU_THUMB_EXTRA = "qiniu_thumb";
    public static final String URL_EXTRA = "url";
    /**
     * The result intent carries one of these two values under BUTTON_RESULT_EXTRA, always with
     * RESULT_OK.
     */
    public static final int LEFT_BUTTON_CLICKED = 0;
    public static final int RIGHT_BUTTON_CLICKED = 1;

    /**
     * This is not final, so any code can change the zoom target that double tap uses.
     */
    public static float MAX_SCALE = 1.5f;

    @Bind(R.id.image_view) ImageView imageView;
    @Bind(R.id.activity_indicator) ActivityIndicator activityIndicator;
    @Bind(R.id.left_button) Button leftButton;
    @Bind(R.id.right_button) Button rightButton;

    PhotoViewAttacher photoViewAttacher;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview);
        ButterKnife.bind(this);

        photoViewAttacher = new PhotoViewAttacher(imageView);
        photoViewAttacher.setOnDoubleTapListener(new DefaultOnDoubleTapListener(photoViewAttacher) {
            @Override
            public boolean onDoubleTap(MotionEvent ev) {
                try {
                    float scale = photoViewAttacher.getScale();
                    float x = ev.getX();
                    float y = ev.getY();
                    // Double tap switches between two levels around the tapped point. At scale 1.0
                    // it zooms to 1.5. At 1.5 or above it returns to the attacher's minimum scale.
                    if (scale < MAX_SCALE) {
                        photoViewAttacher.setScale(MAX_SCALE, x, y, true);
                    } else {
                        photoViewAttacher.setScale(photoViewAttacher.getMinimumScale(), x, y, true);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // Ignored: the scale stays as it is
                }
                // Returning true marks the double tap as consumed.
                return true;
            }
        });
        // A single tap on the image closes the preview without calling setResult, so the caller
        // gets no button result.
        photoViewAttacher.setOnViewTapListener((view, x, y) -> finish());

        Intent intent = getIntent();
        // URL_EXTRA is required: url is dereferenced below with no null check.
        String url = intent.getStringExtra(URL_EXTRA);
        QiniuImage qiniuThumb = (QiniuImage) intent.getSerializableExtra(QINIU_THUMB_EXTRA);
        // The indicator is started before either load, because the thumbnail callback uses its
        // running state to decide whether to show the thumbnail.
        activityIndicator.start();

        if (qiniuThumb != null) {
            Glide.with(this).load(qiniuThumb).dontAnimate().into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(
                        GlideDrawable resource,
                        GlideAnimation<? super GlideDrawable> glideAnimation) {
                    // The indicator is still running only if the full image has not arrived yet,
                    // so a late thumbnail is ignored.
                    if (activityIndicator.isAnimating()) {
                        imageView.setImageDrawable(resource);
                        // The attacher is updated after every drawable change so its zoom matrix
                        // matches the new image size.
                        photoViewAttacher.update();
                    }
                }
            });
        }

        DrawableRequestBuilder requestBuilder;
        // Local file and content URIs are loaded as given. The current-time signature gives each
        // opening a new cache key, so a changed file at the same URI is not served from Glide's
        // cache. Any other url is wrapped in a QiniuImage, passing the screen height and then the
        // width.
        if (url.startsWith("file") || url.startsWith("content")) {
            requestBuilder = Glide.with(this).load(url)
                    .signature(new StringSignature(DateTime.now().toString()));
        } else {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            QiniuImage image =
                    new QiniuImage(url, displayMetrics.heightPixels, displayMetrics.widthPixels);
            requestBuilder = Glide.with(this).load(image);
        }

        // dontAnimate makes the full image replace the thumbnail directly, with no transition.
        requestBuilder.dontAnimate().into(new SimpleTarget<GlideDrawable>() {
            @Override
            public void onResourceReady(
                    GlideDrawable resource,
                    GlideAnimation<? super GlideDrawable> glideAnimation) {
                imageView.setImageDrawable(resource);
                photoViewAttacher.update();
                // Stopping the indicator here also stops any thumbnail that arrives later from
                // being shown.
                activityIndicator.finish();
            }
        });

        String leftButtonText = intent.getStringExtra(LEFT_BUTTON_EXTRA);
        String rightButtonText = intent.getStringExtra(RIGHT_BUTTON_EXTRA);
        // A missing label hides its button with GONE, so it takes no space in the layout.
        if (leftButtonText == null) {
            leftButton.setVisibility(View.GONE);
        } else {
            leftButton.setText(leftButtonText);
            leftButton.setVisibility(View.VISIBLE);
        }

        if (rightButtonText == null) {
            rightButton.setVisibility(View.GONE);
        } else {
            rightButton.setText(rightButtonText);
            rightButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both handlers set RESULT_OK with their own constant and then close the preview.
     */
    @OnClick(R.id.left_button)
    public void onLeftButtonClicked() {
        Intent intent = new Intent();
        intent.putExtra(BUTTON_RESULT_EXTRA, LEFT_BUTTON_CLICKED);
        setResult(RESULT_OK, intent);
        finish();
    }

    @OnClick(R.id.right_button)
    public void onRightButtonClicked() {
        Intent intent = new Intent();
        intent.putExtra(BUTTON_RESULT_EXTRA, RIGHT_BUTTON_CLICKED);
        setResult(RESULT_OK, intent);
        finish();
    }
}
