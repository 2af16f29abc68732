// Stand-in for the Kingdee Cosmic platform: builds java.text formats from a user's format settings.
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.Format;

public class FormatFactory {
    private final FormatTypes type;

    private FormatFactory(FormatTypes type) {
        this.type = type;
    }

    public static FormatFactory get(FormatTypes type) {
        return new FormatFactory(type);
    }

    public Format getFormat(FormatObject o) {
        FormatObject.CurrencyFormat c = o.getCurrencyFormat();
        String symbol = c.getCurrencySymbols().isEmpty() ? "" : "'" + c.getCurrencySymbols() + "'";
        DecimalFormat f = new DecimalFormat(symbol + "#,##0");
        f.setMinimumFractionDigits(c.getMinimumFractionDigits());
        f.setMaximumFractionDigits(c.getMinimumFractionDigits());
        return f;
    }
}
