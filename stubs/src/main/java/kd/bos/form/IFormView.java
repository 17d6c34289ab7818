// Stand-in for the host platform (kd.bos.*): only the members the project calls.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getEntityId();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends FormShowParameter> T getFormShowParameter();

    <T extends Control> T getControl(String key);

    void showSuccessNotification(String message);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showErrorNotification(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void close();

    void returnDataToParent(Object data);

    OperationResult invokeOperation(String operateKey);

    void updateView(String key);

    void setFormTitle(LocaleString title);
}
