// Stand-in for the Kingdee Cosmic platform: a transaction on the H2 database.
package kd.bos.db.tx;

public class TX {
    /**
     * Opens no separate transaction: inside an open handle it joins that one, unlike the
     * platform's requiresNew.
     */
    public static TXHandle requiresNew(String name) {
        return new TXHandle(name);
    }

    public static TXHandle requiresNew() {
        return new TXHandle("");
    }

    public static TXHandle required(String name) {
        return new TXHandle(name);
    }
}
