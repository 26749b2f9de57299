/*
 * Contract for a scored, titled, timed entry that can be deleted or cancelled.
 */
package im.yon.playtask.model;

public interface Bill {
    void deleteBill();
    void cancelBill();
    long getBillScore();
    String getBillTitle();
    int getBillBronze();
    long getBillTime();
}
