// Stand-in for the Kingdee Cosmic platform: opening a list.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private Long useOrgId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    /**
     * Stored but never read in this stub; on the platform a look-up list opens so the user can
     * pick records to return.
     */
    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setUseOrgId(Long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public void setListFilterParameter(ListFilterParameter p) {
        this.listFilterParameter = p;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    private final TreeFilterParameter treeFilterParameter = new TreeFilterParameter();

    public TreeFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    @Override
    public String toString() {
        return "list of " + billFormId + (getAppId() == null ? "" : " app " + getAppId()) + " " + super.toString();
    }
}
