/*
 * Lombok data holder for a titled sum, average, timestamp and chart LineData, plus enums naming
 * statistic kinds and periods.
 */
package im.yon.playtask.model;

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

    public enum Type {
        Income,
        Outcome,
        Balance
    }
    public enum Period {
        Day,
        Week,
        Month,
        Year
    }
}
