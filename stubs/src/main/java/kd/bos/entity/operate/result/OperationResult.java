/*
 * Stand-in for the platform's operation result: the operation run, its option and the ids it
 * succeeded on.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;

public class OperationResult {
    private final String operateKey;
    private final OperateOption option;
    private final List<Object> successPkIds = new ArrayList<>();
    private boolean success = true;
    private String message = "";

    public OperationResult(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public boolean isSuccess() {
        return success;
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
}
