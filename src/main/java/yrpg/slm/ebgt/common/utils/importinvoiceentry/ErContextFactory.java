/*
 * Rhino context factory for invoice rule scripts; makeContext adds nothing to the default
 * behaviour.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * 执行发票规则脚本（js）的上下文工厂
 */
public class ErContextFactory extends ContextFactory {

    @Override
    public Context makeContext() {
        return super.makeContext();
    }
}
