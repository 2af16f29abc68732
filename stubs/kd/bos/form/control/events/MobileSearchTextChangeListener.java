// Stand-in for the Kingdee Cosmic platform: hears the text typed in a mobile search box.
package kd.bos.form.control.events;

public interface MobileSearchTextChangeListener {
    void click(MobileSearchTextChangeEvent e);
}
