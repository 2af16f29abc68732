// Stand-in for the Kingdee Cosmic platform: a user's display formats.
package kd.bos.entity.format;

public class FormatObject {
    private final CurrencyFormat currencyFormat = new CurrencyFormat();

    public CurrencyFormat getCurrencyFormat() {
        return currencyFormat;
    }

    public static class CurrencyFormat {
        private String currencySymbols = "";
        private int minimumFractionDigits = 2;

        public void setCurrencySymbols(String symbols) {
            this.currencySymbols = symbols == null ? "" : symbols;
        }

        public String getCurrencySymbols() {
            return currencySymbols;
        }

        public void setMinimumFractionDigits(int digits) {
            this.minimumFractionDigits = digits;
        }

        public int getMinimumFractionDigits() {
            return minimumFractionDigits;
        }
    }
}
