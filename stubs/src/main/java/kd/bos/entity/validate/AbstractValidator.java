// Stand-in for the host platform (kd.bos.*): only the members the project calls.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    /** Host side: the objects the operation runs on. */
    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    protected void addErrorMessage(ExtendedDataEntity e, String message) {
        errors.add(new ValidationErrorInfo("", e.getBillPkId(), 0, 0, getClass().getName(), "", message, ErrorLevel.Error));
    }

    /** Host side: the errors this validator found. */
    public List<ValidationErrorInfo> getErrors() {
        return errors;
    }
}
