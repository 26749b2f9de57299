/*
 * Lombok data holder pairing a statistic's title, sum, average and time with its chart line data.
 */
package im.yon.playtask.model.task;

import com.github.mikephil.charting.data.LineData;

import org.joda.time.DateTime;

import lombok.Data;

@Data
public class Statistic {
    String title;
    Integer sum;
    Double avg;
    DateTime time;
    LineData lineData;

    public enum Type {Income, Outcome, Balance}
    public enum Period{Day,Week,Month,Year}
}
