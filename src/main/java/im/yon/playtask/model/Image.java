package im.yon.playtask.model;

import android.support.annotation.Nullable;

import java.io.Serializable;

import lombok.Data;

/**
 * An uploaded image as the server stores it. Carried inside a Memorial, so it is Serializable.
 */
@Data
public class Image implements Serializable {

    int id;
    String url;
    int width;
    int height;
    String orientation;
    @Nullable Long originalTime;

}
