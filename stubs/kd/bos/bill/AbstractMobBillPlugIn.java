// Stand-in for the Kingdee Cosmic platform: base of mobile bill plug-ins.
package kd.bos.bill;

public abstract class AbstractMobBillPlugIn extends AbstractBillPlugIn {
}
