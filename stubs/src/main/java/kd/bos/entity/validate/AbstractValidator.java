// Stand-in for the host platform (kd.bos.*): only the members the project calls.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    /** Host side: the objects the operation runs on. */
    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    protected void addErrorMessage(ExtendedDataEntity e, String message) {
        errors.add(new ValidationErrorInfo("", e.getBillPkId(), e.getDataEntityIndex(), e.getRowIndex(),
                getClass().getName(), getOperateKey(), message, ErrorLevel.Error));
    }

    /** Host side: the errors this validator found. */
    public List<ValidationErrorInfo> getErrors() {
        return errors;
    }
}
