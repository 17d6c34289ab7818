// Stand-in for the host platform (kd.bos.*): only the members the project calls.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows == null ? new int[0] : rows.clone();
        view.getModel().setEntryCurrentRowIndex(key, selectRows.length == 0 ? focusRow : selectRows[0]);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }
}
