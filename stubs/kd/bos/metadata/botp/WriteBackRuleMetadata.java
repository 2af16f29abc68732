// Stand-in for the Kingdee Cosmic platform: a write-back rule's metadata (its id and the ISV that owns it).
package kd.bos.metadata.botp;

public class WriteBackRuleMetadata {
    private String id;
    private String isv;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }
}
