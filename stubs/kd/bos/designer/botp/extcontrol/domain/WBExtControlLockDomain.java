// Stand-in for the Kingdee Cosmic platform: the lock of a write-back rule's extension controls.
package kd.bos.designer.botp.extcontrol.domain;

import java.util.function.Supplier;

public class WBExtControlLockDomain extends WBExtControlDomain {
    public WBExtControlLockDomain(Supplier<String> isv) {
        super(isv);
    }
}
