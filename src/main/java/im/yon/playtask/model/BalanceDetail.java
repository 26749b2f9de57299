/*
 * Lombok data holder for one transaction record; the four int constants are the status codes the
 * class defines.
 */
package im.yon.playtask.model;

import lombok.Data;

/**
 * 交易记录
 */
@Data
public class BalanceDetail {
    public static final int NORMAL = 0;
    public static final int PROCESSING = 1;
    public static final int FAILED = 2;
    public static final int SUCCESS = 3;

    int amount;
    int status;
    String title;
    long createdTime;
}
