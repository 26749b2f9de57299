/*
 * Lombok data holder describing an available version: name, numeric code, url and description.
 */
package im.yon.playtask.model;

import lombok.Data;

@Data
public class LatestVersion {
    String versionName;
    int versionCode;
    String url;
    String description;
}
