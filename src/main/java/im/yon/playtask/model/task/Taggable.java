/*
 * Item that carries tags: lists, checks, adds and removes them, and reports its name and type.
 */
package im.yon.playtask.model.task;

import java.io.Serializable;
import java.util.List;

public interface Taggable extends Serializable{
    List<Tag> getTags();
    boolean isTagged(Tag tag);
    void tag(Tag tag);
    void untag(Tag tag);
    String getTaggableName();
    int getTaggableType();
}
