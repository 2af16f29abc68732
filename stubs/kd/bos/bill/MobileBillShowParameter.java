// Stand-in for the Kingdee Cosmic platform: opening a bill on mobile.
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter {
}
