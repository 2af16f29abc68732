/*
 * Holds one link between expense detail rows and invoices: which view started the change, what
 * kind of relation it is, the id on the starting side and the ids on the other side.
 */
package yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense;

import java.util.Set;

/**
 * 为了体现在明细与发票关联时由那边发起改变，才如此设置这些属性
 *
 **/
public class InvoiceRelation {

    /**
     * The side that started the change, which tells handlers which view to treat as the source.
     */
    private RelationMainView mainView;

    private ItemInvoiceRelationEnum relationEnum;

    /**
     * Id of the record on the side named by mainView; otherViewIds holds the ids on the opposite
     * side.
     */
    private Long mainViewId;

    private Set<Long> otherViewIds;

    /**
     * The set is stored by reference, not copied, so later changes the caller makes to it show
     * through getOtherViewIds.
     */
    public InvoiceRelation(RelationMainView mainView, ItemInvoiceRelationEnum relationEnum, Long mainViewId, Set<Long> otherViewIds){
        this.mainView = mainView;
        this.relationEnum = relationEnum;
        this.mainViewId = mainViewId;
        this.otherViewIds = otherViewIds;
    }


    public RelationMainView getMainView() {
        return mainView;
    }

    public void setMainView(RelationMainView mainView) {
        this.mainView = mainView;
    }

    public ItemInvoiceRelationEnum getRelationEnum() {
        return relationEnum;
    }

    public void setRelationEnum(ItemInvoiceRelationEnum relationEnum) {
        this.relationEnum = relationEnum;
    }

    public Long getMainViewId() {
        return mainViewId;
    }

    public void setMainViewId(Long mainViewId) {
        this.mainViewId = mainViewId;
    }

    public Set<Long> getOtherViewIds() {
        return otherViewIds;
    }

    public void setOtherViewIds(Set<Long> otherViewIds) {
        this.otherViewIds = otherViewIds;
    }

    @Override
    public String toString() {
        return "InvoiceRelation{" +
                "mainView=" + mainView +
                ", relationEnum=" + relationEnum +
                ", mainViewId=" + mainViewId +
                ", otherViewIds=" + otherViewIds +
                '}';
    }
}
