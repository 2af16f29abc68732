// Stand-in for the Kingdee Cosmic platform: a user's display formats.
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {
    /**
     * userId is ignored and empty formats come back, while the platform returns the user's own
     * formats.
     */
    public static FormatObject getUserFormat(Long userId) {
        return new FormatObject();
    }
}
