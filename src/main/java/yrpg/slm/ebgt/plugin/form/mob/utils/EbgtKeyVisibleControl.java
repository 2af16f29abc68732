/*
 * Collects control keys to show or to hide, then applies them to the form view in at most two
 * calls. Marking a key one way removes it from the other set, so a key is in one set at most and
 * the last call for it decides. refreshView applies the visible set first and then the hidden one.
 */
package yrpg.slm.ebgt.plugin.form.mob.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.form.IFormView;

/**
 * 移动端控件可见性控制：先收集需要显示、隐藏的控件，refreshView时统一设置
 */
public class EbgtKeyVisibleControl {

    private final IFormView view;

    // 需要显示的控件
    private final Set<String> visibleKeys = new LinkedHashSet<>();

    // 需要隐藏的控件
    private final Set<String> hiddenKeys = new LinkedHashSet<>();

    public EbgtKeyVisibleControl(IFormView view) {
        this.view = view;
    }

    /**
     * 设置控件可见
     */
    public void setTrue(String... keys) {
        for (String key : keys) {
            // Removing first keeps the sets disjoint: setFalse("a") followed by setTrue("a")
            // leaves a only in the visible set.
            hiddenKeys.remove(key);
            visibleKeys.add(key);
        }
    }

    /**
     * 设置控件不可见
     */
    public void setFalse(String... keys) {
        for (String key : keys) {
            visibleKeys.remove(key);
            hiddenKeys.add(key);
        }
    }

    /**
     * 刷新页面控件可见性
     */
    public void refreshView() {
        // Empty sets are skipped, so the view never gets an empty key list; the sets are not
        // cleared, so calling refreshView again applies everything collected so far.
        if (!visibleKeys.isEmpty()) {
            view.setVisible(true, visibleKeys.toArray(new String[0]));
        }
        if (!hiddenKeys.isEmpty()) {
            view.setVisible(false, hiddenKeys.toArray(new String[0]));
        }
    }
}
