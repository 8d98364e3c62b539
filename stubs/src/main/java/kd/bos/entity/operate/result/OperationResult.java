// Stand-in for the Kingdee Cosmic platform (kd.bos): the outcome of a form operation.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private String message;

    public static OperationResult success() {
        return new OperationResult();
    }

    /** A failed result whose first validate error carries message. */
    public static OperationResult failure(String message) {
        OperationResult result = new OperationResult();
        result.message = message;
        ValidateResult error = new ValidateResult();
        error.getAllErrorInfo().add(new OperateErrorInfo(message));
        result.validateResult.getValidateErrors().add(error);
        return result;
    }

    /** True when there is no validate error. */
    public boolean isSuccess() {
        return validateResult.getValidateErrors().isEmpty();
    }

    public String getMessage() {
        return message;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
