/*
 * Shows the signed-in user's profile as a grouped static table (avatar, nickname and account in
 * the first section, change password in the second) and lets the user edit the avatar and
 * nickname. Changing the avatar takes three steps: a gallery-or-camera chooser, then
 * CropperActivity, which writes into tempAvatarUri, then an Rx chain that fetches an upload token,
 * uploads the file to Qiniu, registers the image on the server and sets it as the avatar. A
 * nickname edit is a single API call made from an alert dialog. Both flows store their work in the
 * shared subscription and progressDialog fields, so only the latest request can be cancelled or
 * cleaned up in onDestroy. After a success the local user is saved and the adapter is told to
 * refresh, which reruns configureCell.
 */
package im.yon.playtask.controller.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import im.yon.playtask.R;
import im.yon.playtask.api.API;
import im.yon.playtask.api.ApiException;
import im.yon.playtask.api.ApiSubscriber;
import im.yon.playtask.api.Response;
import im.yon.playtask.controller.common.AlertFragment;
import im.yon.playtask.model.Image;
import im.yon.playtask.model.User;
import im.yon.playtask.util.DateUtil;
import im.yon.playtask.util.ImageUploader;
import im.yon.playtask.util.UserUtil;
import im.yon.playtask.util.ViewUtil;
import im.yon.yndroid.ios.GroupedTableViewAdapter;
import im.yon.yndroid.ios.IndexPath;
import im.yon.yndroid.ios.StaticTableViewCell;
import im.yon.yndroid.qiniu.QiniuImage;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class PersonalActivity extends AppCompatActivity
                              implements GroupedTableViewAdapter.Delegate {

    //request codes
    public static final int AVATAR_REQUEST_CODE = 0x00;
    /**
     * These two codes tell onActivityResult which step has finished; a successful avatar pick
     * always starts the crop step.
     */
    public static final int CROP_REQUEST_CODE = 0x01;

    //temporary file name to save avatar
    public static final String TEMP_AVATAR_NAME = "avatar.tmp";


    /**
     * Created in onCreate with this activity as its delegate; the adapter asks the delegate
     * methods below for layout and content, and notifyDataSetChanged makes it ask again.
     */
    GroupedTableViewAdapter groupedTableViewAdapter;
    /**
     * Set when the avatar cell is clicked, and kept across a recreation. The same file is the
     * camera output, the crop source when no content URI comes back, the crop destination, and the
     * file that is uploaded.
     */
    Uri tempAvatarUri;

    /**
     * Read by the Qiniu cancellation signal while a file is being put. It is reset to false before
     * each upload and set to true by the dialog's cancel listener or by onDestroy.
     */
    boolean cancelQiniuUpload;  //indicate qiniu uploading should be canceled

    /**
     * Holds whichever request is in flight, nickname or avatar; starting a new one overwrites the
     * field, so only the newest can be unsubscribed.
     */
    Subscription subscription;
    /**
     * Replaced on each request and kept in a field so that subscriber callbacks and onDestroy can
     * dismiss it.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);
        // The activity can be recreated while the camera or cropper is in front; without this
        // restore tempAvatarUri would be null when the result arrives.
        if (savedInstanceState != null) {
            tempAvatarUri = savedInstanceState.getParcelable("temp_avatar_uri");
        }

        ListView listView = (ListView) findViewById(R.id.list_view);
        groupedTableViewAdapter = new GroupedTableViewAdapter(this, this, listView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops callbacks into this destroyed activity, but the callback-based Qiniu
        // put is not tied to the subscription, so the flag is also raised to stop the upload
        // itself.
        if (subscription != null) {
            subscription.unsubscribe();
            cancelQiniuUpload = true;
        }
        // A dialog still showing when the activity is destroyed would leak its window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads back.
        outState.putParcelable("temp_avatar_uri", tempAvatarUri);
    }

    @Override
    public int numberOfSections() {
        // Section 0 holds the account rows and section 1 holds the password row.
        return 2;
    }

    @Override
    public int numberOfRowsInSection(int section) {
        // Three rows in section 0 (avatar, nickname, account) and one row in any other section.
        return section == 0 ? 3 : 1;
    }

    @Override
    public void configureCell(StaticTableViewCell cell, IndexPath indexPath) {
        // The current user is read afresh on each call, so values saved after an edit show up once
        // the adapter is notified.
        if (indexPath.section == 0) { //account
            User user = UserUtil.getCurrentUser();
            switch (indexPath.row) {
                case 0: { //avatar
                    cell.setTitle(getString(R.string.activity_personal_avatar));
                    int avatarSize = getResources().getDimensionPixelSize(R.dimen.avatar_large);
                    // Asks for a square image of the large avatar size in pixels, for example 96
                    // by 96 if the dimension resolves to 96px.
                    QiniuImage qiniuImage = new QiniuImage(user.getAvatarUrl(), avatarSize, avatarSize);
                    cell.setRightIcon(qiniuImage);
                    break;
                }
                case 1: //nickname
                    cell.setTitle(getString(R.string.activity_personal_nickname));
                    cell.setRightDescription(user.getNickname());
                    break;
                case 2: //account
                    cell.setTitle(getString(R.string.activity_personal_account));
                    cell.setRightDescription(user.getAccount());
                    break;
            }
        }
        else if (indexPath.section == 1) {
            switch (indexPath.row) {
                case 0: //change password
                    cell.setTitle(R.string.activity_personal_change_password);
                    break;
            }
        }
    }

    @Override
    public boolean isCellEnabled(IndexPath indexPath) {
        // Only the account row (section 0, row 2) is disabled; onCellClicked has no case for it
        // either.
        return !(indexPath.section == 0 && indexPath.row == 2);
    }

    @Override
    public String titleHeaderForSection(int section) {
        // Every section returns an empty header title.
        return "";
    }

    @Override
    public String titleFooterForSection(int section) {
        // Every section returns an empty footer title.
        return "";
    }

    @Override
    public void onCellClicked(IndexPath indexPath) {
        if (indexPath.section == 0) { //account
            final User user = UserUtil.getCurrentUser();
            switch (indexPath.row) {
                case 0: { //avatar
                    /*
                     * Choose image from gallery, or camera
                     * And save to temporary path
                     */
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    // The gallery content picker is the chooser's main target and the camera is
                    // added as an extra initial intent, so both appear in one list.
                    intent.setType("image/*");
                    Intent chooser = Intent.createChooser(intent, getString(R.string.activity_personal_select_avatar));

                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    File temp = new File(dir, TEMP_AVATAR_NAME);
                    // Stored before launching so that onActivityResult and a recreated activity
                    // know the file; the same file name is reused, so each pick overwrites the
                    // previous one.
                    tempAvatarUri = Uri.fromFile(temp);
                    // With EXTRA_OUTPUT the camera writes the full-size photo to this file instead
                    // of returning it in the result intent.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temp));
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
                    startActivityForResult(chooser, AVATAR_REQUEST_CODE);
                    break;
                }
                case 1: { //nickname
                    final AlertFragment alert = new AlertFragment();
                    alert.setTitle(getString(R.string.activity_personal_nickname_alert_title));

                    final EditText input = new EditText(this);
                    String nickname = UserUtil.getCurrentUser().getNickname();
                    input.setText(nickname);
                    input.setHint(R.string.activity_personal_nickname);
                    // Places the cursor after the current nickname so the user can append to it or
                    // delete from the end.
                    input.setSelection(nickname.length());
                    alert.setInput(input);

                    alert.setOnClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            final String nickname= input.getText().toString();
                            // Only an exactly empty string is rejected; a nickname made only of
                            // spaces is sent to the server.
                            if ("".equals(nickname)) { //empty nickname
                                ViewUtil.toast(PersonalActivity.this, getString(R.string.activity_personal_empty_nickname));
                                return;
                            }

                            // A new dialog is made for each submit and stored in the shared field,
                            // so onDestroy can dismiss it.
                            progressDialog = new ProgressDialog(PersonalActivity.this);
                            progressDialog.setMessage(getString(R.string.wait_for_a_moment));

                            // The request runs on the io scheduler and its callbacks run on the
                            // main thread. The sid comes from the user captured when the row was
                            // clicked.
                            subscription = API.user.changeNickname(user.getSid(), nickname)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new ApiSubscriber<Object>(PersonalActivity.this, true) {
                                        @Override
                                        public void next(Object object) {
                                            //nothing to work
                                        }

                                        @Override
                                        public void error(Throwable t) {
                                            progressDialog.dismiss();
                                        }

                                        @Override
                                        public void completed() {
                                            // The local nickname changes only in completed, after
                                            // the server call has ended without error, and is
                                            // persisted before the table is refreshed.
                                            UserUtil.getCurrentUser().setNickname(nickname);
                                            UserUtil.getCurrentUser().save();

                                            dialog.dismiss();
                                            progressDialog.dismiss();
                                            groupedTableViewAdapter.notifyDataSetChanged();
                                        }
                                    });
                            // Attached after subscribing; cancelling unsubscribes, so completed
                            // never runs and the local nickname stays as it was.
                            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    subscription.unsubscribe();
                                }
                            });
                            progressDialog.show();
                        }
                    });
                    alert.show(getSupportFragmentManager(), "nickname");
                    break;
                }
            }
        }
        else if (indexPath.section == 1) {
            switch (indexPath.row) {
                case 0: //change password
                    startActivity(new Intent(this, PasswordActivity.class));
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, such as backing out of the chooser or cropper, is ignored and
        // leaves tempAvatarUri unchanged.
        if (resultCode == RESULT_OK) {

            //select avatar, or capture one
            if (requestCode == AVATAR_REQUEST_CODE) {
                // A gallery pick returns a content URI in data. A camera capture returns no data
                // URI because the photo went to the temp file, so the file is used as the crop
                // source. In both cases the cropper saves into the temp file, so for a camera
                // photo the source and destination are the same file.
                Intent intent = new Intent(this, CropperActivity.class);

                //gallery select, or capture a new one
                if (data == null || data.getData() == null)
                    intent.setData(tempAvatarUri);
                else
                    intent.setData(data.getData());

                //tell cropper where to save cropped avatar
                intent.putExtra(CropperActivity.SAVE_TO_EXTRA, tempAvatarUri);
                // The crop result intent is not read; the upload step reads the temp file
                // directly.
                startActivityForResult(intent, CROP_REQUEST_CODE);
            }
            else if (requestCode == CROP_REQUEST_CODE) { //upload cropped avatar to server

                /*
                 * Upload cropped avatar to qiniu server
                 * with upload progress
                 */
                cancelQiniuUpload = false;
                // Sets up a horizontal determinate dialog from 0 to 100, which the upload's
                // progress callback moves.
                final UploadManager uploadManager = ImageUploader.newUploadManager();
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(false);
                progressDialog.setTitle(getString(R.string.activity_personal_modify_avatar));
                progressDialog.setMessage(getString(R.string.activity_personal_avatar_uploading));
                progressDialog.setMax(100);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                // The chain runs token → Qiniu upload → createImage → changeAvatar, each step
                // flat-mapped from the previous one. A failure at any step reaches the
                // subscriber's error instead of the later steps.
                subscription = API.image.getQiniuTokens()
                        /*
                         * Upload to qiniu server and get the new avatar url.
                         */
                        .flatMap(new Func1<Response<String>, Observable<JSONObject>>() {
                            @Override
                            public Observable<JSONObject> call(final Response<String> response) {
                                // getQiniuTokens emits a Response whose data is the upload token
                                // passed to put().
                                // The upload is wrapped in Observable.create because UploadManager
                                // reports through a callback. observeOn(io) after it keeps the
                                // later server calls on io, whatever thread the callback uses.
                                return Observable.create(new Observable.OnSubscribe<JSONObject>() {
                                    @Override
                                    public void call(final Subscriber<? super JSONObject> subscriber) {
                                        // A failed token response ends the chain as an
                                        // ApiException before any upload starts.
                                        if (!response.isSuccess()) {
                                            subscriber.onError(new ApiException(response));
                                            return;
                                        }

                                        UploadOptions options = new UploadOptions(null, null, true,
                                                new UpProgressHandler() {
                                                    @Override
                                                    public void progress(String key, double percent) {
                                                        // Qiniu reports a fraction, so it is scaled to the 0
                                                        // to 100 range and truncated; 0.427 becomes 42 and
                                                        // 0.999 becomes 99.
                                                        progressDialog.setProgress((int) (percent * 100));
                                                    }
                                                }, new UpCancellationSignal() {
                                            @Override
                                            public boolean isCancelled() {
                                                // Polled during the put, so setting the flag from
                                                // cancel or onDestroy stops the transfer.
                                                return cancelQiniuUpload;
                                            }
                                        });
                                        // Uploads the local path of the temp file with a null key
                                        // and the token from the first response.
                                        uploadManager.put(tempAvatarUri.getPath(), null, response.getData(),
                                                new UpCompletionHandler() {
                                                    @Override
                                                    public void complete(String key, ResponseInfo info, JSONObject response) {
                                                        // On success the JSON body from Qiniu is emitted
                                                        // once and the stream completes; on failure the
                                                        // ResponseInfo text is carried in the error.
                                                        if (info.isOK()) {
                                                            subscriber.onNext(response);
                                                            subscriber.onCompleted();
                                                        }
                                                        else
                                                            subscriber.onError(new Throwable(info.toString()));
                                                    }
                                                }, options);
                                    }
                                }).observeOn(Schedulers.io());
                            }
                        })
                        /*
                         * Create new avatar with url returned by qiniu on
                         * server database
                         */
                        .flatMap(new Func1<JSONObject, Observable<Response<Image>>>() {
                            @Override
                            public Observable<Response<Image>> call(JSONObject object) {
                                Observable<Response<Image>> ret;
                                try {
                                    // Any of these four keys missing from the upload response
                                    // throws JSONException, which is turned into an error
                                    // Observable so it reaches the subscriber's error path instead
                                    // of escaping the function.
                                    String url = object.getString("url");
                                    String orientation = object.getString("orientation");
                                    int width = object.getInt("width");
                                    int height = object.getInt("height");
                                    // DateUtil.now() is sent as the image's timestamp together
                                    // with the size and orientation read from the upload response.
                                    ret = API.image.createImage(url, orientation, width, height, DateUtil.now());
                                } catch (JSONException e) {
                                    ret = Observable.error(e);
                                }

                                return ret;
                            }
                        })
                        /*
                         * Change current user's avatar
                         */
                        .flatMap(new Func1<Response<Image>, Observable<Response<Image>>>() {
                            @Override
                            public Observable<Response<Image>> call(final Response<Image> response) {
                                // Uses the id of the image just created. The map passes the
                                // createImage response on so the subscriber receives the Image,
                                // and it throws an ApiException when changeAvatar fails, which Rx
                                // delivers as an error.
                                return API.user.changeAvatar(UserUtil.getCurrentUser().getSid(), response.getData().getId())
                                        .map(new Func1<Response<Object>, Response<Image>>() {
                                            @Override
                                            public Response<Image> call(Response<Object> avatarResponse) {
                                                if (!avatarResponse.isSuccess())
                                                    throw new ApiException(avatarResponse);

                                                return response;
                                            }
                                        });
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ApiSubscriber<Image>(PersonalActivity.this, true, true) {
                            @Override
                            public void next(Image image) {
                                // The local avatar URL is saved here; the table is redrawn in
                                // completed, which makes configureCell load the new URL.
                                User user = UserUtil.getCurrentUser();
                                user.setAvatarUrl(image.getUrl());
                                user.save();
                            }

                            @Override
                            public void error(Throwable t) {
                                progressDialog.dismiss();
                            }

                            @Override
                            public void completed() {
                                progressDialog.dismiss();

                                groupedTableViewAdapter.notifyDataSetChanged();
                            }
                        });

                // Unsubscribing alone would leave the Qiniu put running, so cancel also raises the
                // flag that its cancellation signal reads.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        subscription.unsubscribe();
                        cancelQiniuUpload = true;
                    }
                });

                // Shown after subscribing; because the chain starts on the io scheduler, the
                // dialog appears while the token request is already underway.
                progressDialog.show();
            }
        }
    }

}
