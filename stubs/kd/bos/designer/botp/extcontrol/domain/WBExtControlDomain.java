// Stand-in for the Kingdee Cosmic platform: the extension controls of a write-back rule; knows the rule's ISV.
package kd.bos.designer.botp.extcontrol.domain;

import java.util.function.Supplier;

public class WBExtControlDomain {
    protected final Supplier<String> isv;

    public WBExtControlDomain(Supplier<String> isv) {
        this.isv = isv;
    }
}
