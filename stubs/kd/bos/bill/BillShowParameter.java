// Stand-in for the Kingdee Cosmic platform: what a bill is shown with.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
}
