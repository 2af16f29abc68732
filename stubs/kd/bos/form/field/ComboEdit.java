// Stand-in for the Kingdee Cosmic platform: a combo field; the items set are held and recorded on the view.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
        List<String> values = new ArrayList<>();
        comboItems.forEach(i -> values.add(i.getValue()));
        record("setComboItems " + getKey() + ": " + values);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
