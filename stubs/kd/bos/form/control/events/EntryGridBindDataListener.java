// Stand-in for the Kingdee Cosmic platform: hears an entry grid binding its data.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
}
