/*
 * Screen for submitting a complaint about a dungeon, made of text plus an optional image. Tapping
 * the image slot picks a picture through ImageUploader, or previews the chosen one with a delete
 * option. submit first uploads the image if there is one, then posts the complaint with the
 * image's id, while a progress dialog is shown. Cancelling that dialog unsubscribes the request
 * and sets a flag that tells the uploader to stop.
 */
package im.yon.playtask.controller.dungeon;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import im.yon.playtask.R;
import im.yon.playtask.api.API;
import im.yon.playtask.api.ApiSubscriber;
import im.yon.playtask.api.Response;
import im.yon.playtask.controller.PreviewActivity;
import im.yon.playtask.model.Image;
import im.yon.playtask.model.dungeon.Dungeon;
import im.yon.playtask.util.ImageUploader;
import im.yon.playtask.util.ViewUtil;

import org.joda.time.DateTime;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DungeonComplainActivity extends AppCompatActivity {
    public static final String DUNGEON_EXTRA = "dungeon_extra";
    @Bind(R.id.content)
    EditText contentEditText;
    @Bind(R.id.select_image)
    ImageView selectImageView;
    ImageUploader uploader;
    Uri imageUri;
    /**
     * Read through the uploader listener's shouldCancelUpload. submit resets it to false, and
     * cancelling the progress dialog sets it to true.
     */
    boolean cancelQiniuUpload = false;
    public static final int PREVIEW_IMAGE_REQUEST_CODE = 0;
    public static final int SELECT_IMAGE_REQUEST_CODE = 1;
    private Dungeon dungeon;
    Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dungeon_complain);
        // The dungeon's id is sent with every complaint in submit.
        dungeon = (Dungeon) getIntent().getSerializableExtra(DUNGEON_EXTRA);
        ButterKnife.bind(this);
        uploader = new ImageUploader(this);
    }

    @OnClick(R.id.select_image)
    public void select() {
        // A non-null imageUri means an image is already chosen, so a tap opens the preview;
        // otherwise it starts picking. The result of either arrives in onActivityResult.
        if (imageUri != null) {
            Intent intent = new Intent(this, PreviewActivity.class);
            intent.putExtra(PreviewActivity.URL_EXTRA, imageUri.toString());
            intent.putExtra(PreviewActivity.LEFT_BUTTON_EXTRA, getString(R.string.activity_new_memorial_button_delete));
            startActivityForResult(intent, PREVIEW_IMAGE_REQUEST_CODE);
        } else {
            uploader.select(SELECT_IMAGE_REQUEST_CODE);
        }
    }

    @OnClick(R.id.submit)
    void submit() {
        final String content = contentEditText.getText().toString();
        // Only the exact empty string is rejected, so whitespace-only text still gets submitted.
        if ("".equals(content)) {
            ViewUtil.toast(this, getString(R.string.activity_dungeon_complain_empty_content));
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(this);
        // Emitting a single null lets the flatMap below run once even with no image, so the
        // complaint is posted without one.
        Observable<Response<Image>> imageObservable = Observable.just(null);
        if (imageUri != null) {
            // Resetting the flag keeps a cancel from an earlier attempt from stopping this upload.
            cancelQiniuUpload = false;
            progressDialog.setTitle(getString(R.string.activity_new_memorial_submit));
            progressDialog.setMessage(getString(R.string.activity_new_memorial_image_uploading));
            // The max matches the 0–100 percent that the uploader reports through setProgress.
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            imageObservable = uploader.upload();
            uploader.setListener(new ImageUploader.ImageUploaderListener() {
                @Override
                public void setProgress(int percent) {
                    progressDialog.setProgress(percent);
                }

                @Override
                public boolean shouldCancelUpload() {
                    return cancelQiniuUpload;
                }
            });
        } else {
            progressDialog.setMessage(getString(R.string.wait_for_a_moment));
        }


        subscription = imageObservable
            .flatMap(new Func1<Response<Image>, Observable<Response<Object>>>() {
                @Override
                public Observable<Response<Object>> call(Response<Image> imageResponse) {
                    // If there is no image, or the upload response is not a success, imageId stays
                    // null and the complaint is still sent without an image.
                    Long imageId = null;
                    if (imageResponse != null && imageResponse.isSuccess()) {
                        imageId = (long) imageResponse.getData().getId();
                    }
                    return API.dungeon.addComplains(dungeon.getId(), content, imageId);
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new ApiSubscriber<Object>(this, true) {
                @Override
                public void next(Object data) {

                }

                @Override
                public void error(Throwable e) {
                    // On error only the dialog closes; the form stays open with its text and
                    // image, so the user can try again.
                    progressDialog.dismiss();
                }

                @Override
                public void completed() {
                    progressDialog.dismiss();
                    finish();
                    ViewUtil.toast(DungeonComplainActivity.this, getString(R.string.submitted));
                }
            });

        // The listener is attached after subscribe, so subscription is already assigned when a
        // cancel arrives.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Unsubscribing drops any later reply. The flag lets an upload that is still
                // running notice the cancel through shouldCancelUpload.
                subscription.unsubscribe();
                cancelQiniuUpload = true;
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A reply after this would dismiss the dialog and finish an activity already gone.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A pick only starts while imageUri is null, so a null result leaves the form unchanged.
        if (requestCode == SELECT_IMAGE_REQUEST_CODE) {
            imageUri = uploader.parseActivityResult(resultCode, data);
            if (imageUri != null) {
                Glide.with(this).load(imageUri)
                        .signature(new StringSignature(DateTime.now().toString()))
                        .into(selectImageView);
            }
        } else if (requestCode == PREVIEW_IMAGE_REQUEST_CODE &&
                resultCode == RESULT_OK &&
                data != null &&
                // the preview's left (delete) button was pressed
                data.getIntExtra(PreviewActivity.BUTTON_RESULT_EXTRA, -1) == PreviewActivity.LEFT_BUTTON_CLICKED) {
            // Clearing the URI makes the next tap pick a new image, and the slot shows the
            // placeholder button again.
            imageUri = null;
            Glide.with(this).load(R.drawable.select_image_button).into(selectImageView);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
