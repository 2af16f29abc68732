// Stand-in for the Kingdee Cosmic platform: what a mobile plug-in asks to open.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
