/*
 * Lombok data holder for a title, a Long time, a sum and a count.
 */
package im.yon.playtask.model;

import lombok.Data;

@Data
public class StatisticEntry {
    String title;
    Long time;
    double sum;
    int count;
}
