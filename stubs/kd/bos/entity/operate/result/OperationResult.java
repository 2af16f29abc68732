// Stand-in for the Kingdee Cosmic platform: the result of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success = true;
    private String message = "";
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success && validateResult.getValidateErrors().isEmpty();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return validateResult.getValidateErrors();
    }

    @Override
    public String toString() {
        return (isSuccess() ? "success" : "failed") + " " + message + " " + getAllErrorOrValidateInfo() + " ids " + successPkIds;
    }

    private final Map<Object, String> billNos = new LinkedHashMap<>();

    /** The bill numbers of the bills the operation went through, by id. */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    private boolean showMessage;

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }
}
