// Stand-in for the Kingdee Cosmic platform: show parameter of a mobile list.
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter {
}
