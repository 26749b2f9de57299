/*
 * Formats a whole number of hundredths as a two-place decimal, so 1234 gives "12.34" and -5 gives
 * "-0.05".
 */
package im.yon.playtask.util;

public class FormatUtil {
    public static String toAbsMoney(int money) {
        money = Math.abs(money);
        return String.format("%d.%d%d", money / 100, money % 100 / 10, money % 10);
    }

    public static String toMoney(int money) {
        return money >= 0 ? toAbsMoney(money) : ("-" + toAbsMoney(money));
    }
}
