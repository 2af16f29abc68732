// Stand-in for the Kingdee Cosmic platform: how a form is opened.
package kd.bos.form;

public enum ShowType {
    Floating, NewTabPage, NewWindow, Modal, MainNewTabPage, InContainer, InCurrentForm
}
