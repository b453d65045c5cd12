// Stand-in of the host platform: a user's format settings.
package kd.bos.entity.format;

public class FormatObject {

    private final CurrencyFormat currencyFormat = new CurrencyFormat();

    public CurrencyFormat getCurrencyFormat() {
        return currencyFormat;
    }
}
