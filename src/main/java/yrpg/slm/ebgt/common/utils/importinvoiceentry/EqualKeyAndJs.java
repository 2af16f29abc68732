/*
 * Group key for merge rules. Two keys are equal when both the merge key and the script text match,
 * nulls included, and hashCode agrees with equals so the class works as a hash key. Do not change
 * the public fields after insertion.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.Objects;

/**
 * 合并规则的分组键：相同的合并键与相同的合并公式（js）为一组
 */
public class EqualKeyAndJs {

    public String key;

    public String js;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EqualKeyAndJs)) {
            return false;
        }
        EqualKeyAndJs other = (EqualKeyAndJs) o;
        return Objects.equals(key, other.key) && Objects.equals(js, other.js);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, js);
    }
}
