/*
 * Lombok data holder pairing a session id with its User.
 */
package im.yon.playtask.model;

import lombok.Data;

@Data
public class Session {
    String id;
    User user;
}
