// Stand-in for the Kingdee Cosmic platform: show parameter of a mobile bill.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class MobileBillShowParameter extends FormShowParameter {
}
