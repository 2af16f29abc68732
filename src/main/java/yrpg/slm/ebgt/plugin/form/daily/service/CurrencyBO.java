/*
 * Holds a currency's symbol and decimal precision, and builds a grouped number format from that
 * precision.
 */
package yrpg.slm.ebgt.plugin.form.daily.service;

import java.text.DecimalFormat;

/**
 * 币别：符号与金额精度，按精度给出千分位的金额格式
 */
public class CurrencyBO {

    private String symbol;

    private int precision;

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public DecimalFormat getDefaultDecimalFormat() {
        // Precision 2 gives ",##0.00", so 1234.5 prints as 1,234.50; precision 0 or below gives
        // ",##0", so 1234.56 prints as 1,235.
        return new DecimalFormat(precision > 0 ? ",##0." + "0".repeat(precision) : ",##0");
    }
}
