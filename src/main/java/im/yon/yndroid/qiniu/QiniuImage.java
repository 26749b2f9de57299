package im.yon.yndroid.qiniu;

import java.io.Serializable;

/**
 * An image stored on Qiniu. With a width and height above zero it is loaded as a thumbnail of that
 * size (see QiniuImageLoader); without them, as stored. Serializable so it travels in intents.
 */
public class QiniuImage implements Serializable {
    public String url;
    public int width;
    public int height;

    public QiniuImage(String url) {
        this(url, 0, 0);
    }

    public QiniuImage(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }
}
