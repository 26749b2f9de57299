package im.yon.playtask.controller.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import im.yon.playtask.R;
import im.yon.playtask.util.ViewUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the image given in the intent data to its centre square and, on confirm, writes it as a
 * JPEG to the Uri in the "save_to" extra, then finishes with RESULT_OK.
 */
public class CropperActivity extends AppCompatActivity {
    public static final String SAVE_TO_EXTRA = "save_to";
    /**
     * Longest side of the saved square; smaller images keep their size.
     */
    static final int MAX_SIZE = 640;

    Bitmap cropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.activity_cropper_title);

        cropped = crop(getIntent().getData());
        if (cropped == null) {
            ViewUtil.toast(this, R.string.activity_cropper_error);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(cropped);
        setContentView(imageView);
    }

    Bitmap crop(Uri uri) {
        if (uri == null) {
            return null;
        }
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }

        // The largest square around the centre: 800x600 gives the 600x600 from x 100.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap,
                (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
        if (size > MAX_SIZE) {
            square = Bitmap.createScaledBitmap(square, MAX_SIZE, MAX_SIZE, true);
        }
        return square;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.yn_bar_button, menu);
        menu.findItem(R.id.bar_button).setTitle(R.string.activity_cropper_done);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.bar_button) {
            Uri saveTo = getIntent().getParcelableExtra(SAVE_TO_EXTRA);
            try (OutputStream out = getContentResolver().openOutputStream(saveTo)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException | SecurityException e) {
                ViewUtil.toast(this, e.getMessage());
                return true;
            }
            setResult(RESULT_OK, new Intent().setData(saveTo));
            finish();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
