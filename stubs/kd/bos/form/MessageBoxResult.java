// Stand-in for the Kingdee Cosmic platform: the button a message box was closed with.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, OK
}
