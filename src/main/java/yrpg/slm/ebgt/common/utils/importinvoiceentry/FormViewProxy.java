/*
 * Wraps a form view for invoice validators and keeps it protected for subclasses.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import kd.bos.form.IFormView;

/**
 * 【发票导入】基于IFormView的代理，供发票校验器使用
 */
public class FormViewProxy {

    protected IFormView view;

    public FormViewProxy(IFormView view) {
        this.view = view;
    }
}
