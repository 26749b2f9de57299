/*
 * Titled entry with a time and score that can be cancelled or deleted.
 */
package im.yon.playtask.model.task;

public interface Bill {
    void cancelBill() ;

    void deleteBill();

    String getBillTitle();

    long getBillTime();

    long getBillScore();
}
