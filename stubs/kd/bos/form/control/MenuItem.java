// Stand-in for the Kingdee Cosmic platform: an item of a menu or a mobile navigation bar.
package kd.bos.form.control;

public class MenuItem extends Control {
}
