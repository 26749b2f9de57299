/*
 * Lets an activity pick or photograph an image and then upload it. select opens a chooser that
 * offers content pickers and a camera capture into a temp file, and parseActivityResult records
 * the Uri that comes back. upload fetches a token from the API, decodes the image and re-encodes
 * it as JPEG, sends it with the Qiniu UploadManager, and then registers the result through
 * API.image.createImage. The imageUri field links these steps in that order. The optional listener
 * gets progress updates and is polled for cancellation.
 */
package im.yon.playtask.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import im.yon.playtask.R;
import im.yon.playtask.api.API;
import im.yon.playtask.api.ApiException;
import im.yon.playtask.api.Response;
import im.yon.playtask.model.Image;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.schedulers.Schedulers;

public class ImageUploader {
    /**
     * The name is fixed, so each capture overwrites the same file in the app's external pictures
     * directory.
     */
    public static final String TEMP_IMAGE_NAME = "image.tmp";
    Activity activity;
    Uri imageUri;
    @Nullable
    ImageUploaderListener listener;

    public void setListener(@Nullable ImageUploaderListener listener) {
        this.listener = listener;
    }

    public ImageUploader(Activity activity) {
        this.activity = activity;
    }

    /**
     * The permission request is asynchronous, so the chooser opens even before the user answers.
     * requestCode is passed through so the caller's onActivityResult can tell this result apart.
     */
    public void select(int requestCode) {
        if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this.activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    24);
        }

        Intent intentPick = new Intent(Intent.ACTION_GET_CONTENT);
        intentPick.setType("image/*");

        Intent intentChooser = Intent.createChooser(intentPick, activity.getString(R.string.image_uploader_select_image));

        Intent intentCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File imagePath = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                newFile = new File(imagePath, TEMP_IMAGE_NAME);
        // Set before launching because a camera result may carry no data Uri, and
        // parseActivityResult then falls back to this temp-file Uri.
        imageUri = Uri.fromFile(newFile);

        intentCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(newFile));
        // Adds the camera as an extra choice beside the content pickers.
        intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentCapture});

        activity.startActivityForResult(intentChooser, requestCode);
    }

    /**
     * Uploads go to the Qiniu SDK's own host unless the setting playtask.upload_host names another.
     */
    public static UploadManager newUploadManager() {
        String host = System.getProperty("playtask.upload_host");
        if (host == null) {
            return new UploadManager();
        }
        ServiceAddress address = new ServiceAddress(host);
        return new UploadManager(new Configuration.Builder().zone(new Zone(address, address)).build());
    }

    public Observable<Response<Image>> upload() {
        if (imageUri == null) {
            // Nothing has been selected, so the stream emits a single null instead of an error,
            // and subscribers must handle null.
            return Observable.just(null);
        }

        final UploadManager uploadManager = newUploadManager();

        return API.image.getQiniuTokens()
                .flatMap(response -> Observable.<JSONObject>create(subscriber -> {
                    if (!response.isSuccess()) {
                        subscriber.onError(new ApiException(response));
                        return;
                    }

                    UploadOptions options = new UploadOptions(null, null, true,
                            (key, percent) -> {
                                if (listener != null) {
                                    listener.setProgress((int) (percent * 100));
                                }
                            },
                            () -> listener != null && listener.shouldCancelUpload());

                    Bitmap bitmap;

                    // Content Uris from a picker must be opened through the ContentResolver, while
                    // the camera's file Uri is decoded from its path.
                    if ("content".equals(imageUri.getScheme())) {
                        try {
                            final InputStream imageStream = activity.getContentResolver().openInputStream(imageUri);
                            bitmap = BitmapFactory.decodeStream(imageStream);
                            imageStream.close();
                        } catch (IOException e) {
                            throw new RuntimeException("Can not open image file.");
                        }
                    } else {
                        bitmap = BitmapFactory.decodeFile(imageUri.getPath());
                    }

                    // Decoding yields null when the image cannot be read, for example without read
                    // permission, and that is the case the message names.
                    if (bitmap == null) {
                        throw new RuntimeException(activity.getString(R.string.require_read_external_permission));
                    }

                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Whatever the source format was, the bytes sent are JPEG at quality 60.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);

                    // The key is null, and the token from the first API response authorizes the
                    // upload.
                    uploadManager.put(baos.toByteArray(), null, response.getData(),
                            (key, info, res) -> {
                                if (!info.isOK()) {
                                    subscriber.onError(new Throwable(info.toString()));
                                    return;
                                }

                                // res is the JSON body from the upload server; the next step reads
                                // url, orientation, width and height from it.
                                subscriber.onNext(res);
                                subscriber.onCompleted();
                            }, options);
                }).observeOn(Schedulers.io()))
                .flatMap(uploadResult -> {
                    try {
                        String path = uploadResult.getString("url"),
                                orientation = uploadResult.getString("orientation");
                        int width = uploadResult.getInt("width"),
                                height = uploadResult.getInt("height");
                        // Stays null when the content query returns no row.
                        Long originalTime = null;

                        if ("content".equals(imageUri.getScheme())) {
                            Cursor cursor = activity.getContentResolver().query(imageUri, new String[]{MediaStore.Images.ImageColumns.DATE_ADDED}, null, null, null);
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                // MediaStore DATE_ADDED is in seconds, so it is scaled to
                                // milliseconds.
                                originalTime = cursor.getLong(0) * 1000L;
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                        } else {
                            // A file Uri here comes from a fresh camera capture, so the current
                            // time stands in for the capture time.
                            originalTime = DateUtil.now();
                        }

                        return API.image.createImage(path, orientation, width, height, originalTime);
                    } catch (JSONException e) {
                        // A missing or mistyped field in the upload reply reaches the subscriber
                        // as an error instead of being thrown.
                        return Observable.error(e);
                    }
                });
    }

    @Nullable
    public Uri parseActivityResult(int resultCode, Intent data) {
        // On success, a picker's Uri replaces the field. When the result carries no Uri, the
        // temp-file Uri from select is kept and returned. A cancelled result returns null and
        // leaves the field unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {
                imageUri = data.getData();
            }
            return imageUri;
        }
        return null;
    }

    /**
     * setProgress receives values from 0 to 100, and shouldCancelUpload is polled by the SDK while
     * the upload runs.
     */
    public interface ImageUploaderListener {
        void setProgress(int percent);

        boolean shouldCancelUpload();
    }
}
