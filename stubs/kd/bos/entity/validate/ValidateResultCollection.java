// Stand-in for the Kingdee Cosmic platform: the errors the validators found.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidateResultCollection {
    private final List<IOperateInfo> errors = new ArrayList<>();

    public List<IOperateInfo> getValidateErrors() {
        return errors;
    }

    public String getMessage() {
        return errors.isEmpty() ? "" : errors.size() + " error(s)";
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }
}
