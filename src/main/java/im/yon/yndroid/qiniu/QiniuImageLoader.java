package im.yon.yndroid.qiniu;

import android.content.Context;

import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;

import java.io.InputStream;

/**
 * Lets Glide load a QiniuImage: its url, with Qiniu's imageView2 thumbnail query when the image
 * carries a size (fitted inside width x height, aspect kept). Registered by QiniuGlideModule.
 */
public class QiniuImageLoader extends BaseGlideUrlLoader<QiniuImage> {

    public QiniuImageLoader(ModelLoader<GlideUrl, InputStream> urlLoader) {
        super(urlLoader);
    }

    @Override
    protected String getUrl(QiniuImage model, int width, int height) {
        // An empty url makes Glide fail the load, so the placeholder stays.
        if (model.url == null || model.url.equals("") || model.width <= 0 || model.height <= 0) {
            return model.url;
        }
        return model.url + "?imageView2/2/w/" + model.width + "/h/" + model.height;
    }

    public static class Factory implements ModelLoaderFactory<QiniuImage, InputStream> {
        @Override
        public ModelLoader<QiniuImage, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new QiniuImageLoader(factories.buildModelLoader(GlideUrl.class, InputStream.class));
        }

        @Override
        public void teardown() {
        }
    }
}
