package im.yon.yndroid.drawable;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import im.yon.yndroid.R;

/**
 * Plain solid colour shown in place of an image while it loads.
 */
public class PlaceholderDrawable extends ColorDrawable {
    public PlaceholderDrawable(Context context) {
        super(context.getResources().getColor(R.color.yndroid_placeholder));
    }
}
