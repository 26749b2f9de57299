/*
 * Table-backed record pairing one User with one UserGroup.
 */
package im.yon.playtask.model;

public class GroupAssociation extends Table<GroupAssociation> {
    User user;
    UserGroup userGroup;
}
