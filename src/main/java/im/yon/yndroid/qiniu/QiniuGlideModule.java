package im.yon.yndroid.qiniu;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

/**
 * Registers QiniuImageLoader so that Glide.with(...).load(QiniuImage) works everywhere. Declared in
 * the manifest's application as meta-data with the value "GlideModule".
 */
public class QiniuGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        glide.register(QiniuImage.class, InputStream.class, new QiniuImageLoader.Factory());
    }
}
