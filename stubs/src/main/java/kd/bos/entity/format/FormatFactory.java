// Stand-in of the host platform: builds the java.text format of a user's format settings.
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.util.Locale;

public class FormatFactory {

    public static FormatFactory get(FormatTypes type) {
        return new FormatFactory();
    }

    /** Amounts grouped by thousands, with the currency symbol before them and at least its decimals. */
    public Format getFormat(FormatObject formatObject) {
        CurrencyFormat currency = formatObject.getCurrencyFormat();
        DecimalFormat format = new DecimalFormat("#,##0.###", DecimalFormatSymbols.getInstance(Locale.ROOT));
        format.setMinimumFractionDigits(currency.getMinimumFractionDigits());
        format.setPositivePrefix(currency.getCurrencySymbols());
        format.setNegativePrefix("-" + currency.getCurrencySymbols());
        return format;
    }
}
