// Stand-in for the host platform (kd.bos.*): only the members the project calls.
package kd.bos.entity.plugin;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    protected OperationResult operationResult;

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    /** Host side: the result the plug-in writes into. */
    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }
}
