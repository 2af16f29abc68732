// Stand-in for the Kingdee Cosmic platform: the licence's mode type (set by the run).
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {
    public static int modeType = 1;

    public static int getModeType() {
        return modeType;
    }
}
