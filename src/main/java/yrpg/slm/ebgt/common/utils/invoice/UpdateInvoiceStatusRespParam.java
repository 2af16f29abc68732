/*
 * Holds the error code and description from an invoice cloud status-update reply, filled through
 * setters. isSuccess compares the code with "0000". getDescription maps each known code to a
 * localized message and otherwise falls back to the reply's own description or a generic
 * unknown-code message.
 */
package yrpg.slm.ebgt.common.utils.invoice;

import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringUtils;

public class UpdateInvoiceStatusRespParam {
    private String errcode;
    private String description;

    /**
     * Null-safe: a missing errcode counts as failure rather than throwing.
     */
    public boolean isSuccess() {
        return StringUtils.equals(errcode, "0000");
    }

    /**
     * errcode must be set before calling, because a switch on a null String throws
     * NullPointerException.
     */
    public String getDescription() {
        String msg;
        // Codes are matched as exact strings, so leading zeros matter: "0401" has its own message,
        // while "401" falls to the default branch. Codes 1300 and 1301 report interaction and
        // configuration problems, and the 04xx codes report individual steps of saving the bill,
        // its attachments and its invoices.
        switch (errcode) {
            case "0000":
                msg =ResManager.loadKDString("成功","UpdateInvoiceStatusRespParam_16","fi-er-business");
                break;
            case "1300":
                msg =ResManager.loadKDString("星瀚费用与发票云交互失败，请联系管理员。","UpdateInvoiceStatusRespParam_0","fi-er-business");
                break;
            case "1301":
                msg =ResManager.loadKDString("发票云配置信息不正确，请联系管理员。","UpdateInvoiceStatusRespParam_1","fi-er-business");
                break;
            case "0401":
                msg =ResManager.loadKDString("传发票云信息不全，请联系管理员。","UpdateInvoiceStatusRespParam_2","fi-er-business");
                break;
            case "0402":
                msg =ResManager.loadKDString("单据编号为空，请配置单据编号规则。","UpdateInvoiceStatusRespParam_3","fi-er-business");
                break;
            case "0403":
                msg =ResManager.loadKDString("单据状态为空，请联系管理员。","UpdateInvoiceStatusRespParam_4","fi-er-business");
                break;
            case "0404":
                msg =ResManager.loadKDString("单据打印封面的文件类型为空，请联系管理员。","UpdateInvoiceStatusRespParam_5","fi-er-business");
                break;
            case "0405":
                msg =ResManager.loadKDString("单据打印封面上传云盘失败，请联系管理员。","UpdateInvoiceStatusRespParam_6","fi-er-business");
                break;
            case "0406":
                msg =ResManager.loadKDString("调用删除单据和附件关联关系失败，请联系管理员。","UpdateInvoiceStatusRespParam_7","fi-er-business");
                break;
            case "0407":
                msg =ResManager.loadKDString("保存单据和附件关联关系失败，请联系管理员。","UpdateInvoiceStatusRespParam_8","fi-er-business");
                break;
            case "0408":
                msg =ResManager.loadKDString("保存单据和打印封面关联关系失败，请联系管理员。","UpdateInvoiceStatusRespParam_9","fi-er-business");
                break;
            case "0409":
                msg =ResManager.loadKDString("部分发票重复报销，请检查。","UpdateInvoiceStatusRespParam_10","fi-er-business");
                break;
            case "0410":
                msg =ResManager.loadKDString("全部发票重复报销，请检查。","UpdateInvoiceStatusRespParam_11","fi-er-business");
                break;
            case "0411":
                msg =ResManager.loadKDString("保存单据和发票关联关系失败，请联系管理员。","UpdateInvoiceStatusRespParam_12","fi-er-business");
                break;
            case "0499":
                msg =ResManager.loadKDString("保存报销单服务异常，请联系管理员。","UpdateInvoiceStatusRespParam_13","fi-er-business");
                break;
            // For an unrecognized code, the server's description is used when it has non-blank
            // text; e.g. code 9999 with a blank description gives the unknown-code message with
            // 9999 filled in.
            default:
                if (!StringUtils.isBlank(description)) {
                    msg = description;
                } else {
                    msg = String.format(ResManager.loadKDString("未知的发票云错误码：%s，请联系管理员。","UpdateInvoiceStatusRespParam_17","fi-er-business"), errcode);
                }
                break;
        }
        return msg;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
