/*
 * Formats a whole amount as "$" followed by the number with the default locale's grouping; for
 * example, 4200 gives "$4,200" in an English locale.
 */
package com.alrodor.android.taximeter.util;

import java.text.NumberFormat;

public class CurrencyFormatter {

    public static String formatMoney(long money) {
        NumberFormat moneyFormat = NumberFormat.getNumberInstance();
        moneyFormat.setGroupingUsed(true);
        return "$" + moneyFormat.format(money);
    }

}
