/*
 * Wraps the PC-side invoice cloud reply around a single DataVO, which stays null until set.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

/**
 * 发票云PC端返回数据
 */
public class PCReturnVO {

    private DataVO data;

    public DataVO getData() {
        return data;
    }

    public void setData(DataVO data) {
        this.data = data;
    }
}
