/*
 * Table row type with a single name field and no behaviour of its own.
 */
package im.yon.playtask.model;

public class UserGroup extends Table<UserGroup> {
    String name;
}
