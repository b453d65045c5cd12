// Stand-in of the host platform: a user's format of amounts: the currency symbol before them and their least decimals.
package kd.bos.entity.format;

public class CurrencyFormat {

    private String currencySymbols = "";
    private int minimumFractionDigits;

    public String getCurrencySymbols() {
        return currencySymbols;
    }

    public void setCurrencySymbols(String currencySymbols) {
        this.currencySymbols = currencySymbols;
    }

    public int getMinimumFractionDigits() {
        return minimumFractionDigits;
    }

    public void setMinimumFractionDigits(int minimumFractionDigits) {
        this.minimumFractionDigits = minimumFractionDigits;
    }
}
