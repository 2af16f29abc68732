/*
 * Wraps either a close-callback event or a custom event behind one generic holder, so the invoice
 * plugin service can read an action id and returned data without knowing which kind arrived. Each
 * accessor tests the wrapped type with instanceof in the same order and returns null for any other
 * type, including a null event.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;

/**
 * 发票事件：包装关闭回调事件或自定义事件，供发票插件服务统一处理
 */
public class InvoiceEvent<T> {

    private final T event;

    public InvoiceEvent(T event) {
        this.event = event;
    }

    public T getEvent() {
        return event;
    }

    /**
     * 回调标识：关闭回调取 actionId，自定义事件取事件名
     */
    public String getActionId() {
        if (event instanceof ClosedCallBackEvent) {
            return ((ClosedCallBackEvent) event).getActionId();
        }
        return event instanceof CustomEventArgs ? ((CustomEventArgs) event).getEventName() : null;
    }

    /**
     * 返回数据：关闭回调取返回数据，自定义事件取事件参数
     */
    public Object getReturnData() {
        if (event instanceof ClosedCallBackEvent) {
            return ((ClosedCallBackEvent) event).getReturnData();
        }
        return event instanceof CustomEventArgs ? ((CustomEventArgs) event).getEventArgs() : null;
    }
}
