// Stand-in for the Kingdee Cosmic platform: opening a list on mobile.
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter {
}
