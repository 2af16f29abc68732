// Stand-in for the Kingdee Cosmic platform: the kinds of format.
package kd.bos.entity.format;

public enum FormatTypes {
    Currency
}
