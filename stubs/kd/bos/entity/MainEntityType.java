// Stand-in for the Kingdee Cosmic platform: the main type of a form or bill.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }
}
