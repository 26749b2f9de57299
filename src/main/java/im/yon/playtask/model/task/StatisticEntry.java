/*
 * Lombok data row of a title, time, summed value and count.
 */
package im.yon.playtask.model.task;

import lombok.Data;

@Data
public class StatisticEntry {
    String title;
    Long time;
    double sum;
    int count;
}
