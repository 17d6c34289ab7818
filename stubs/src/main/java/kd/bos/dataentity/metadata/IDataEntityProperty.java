// Stand-in for the host platform's kd.bos.dataentity.metadata.IDataEntityProperty.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    /** Property name, e.g. "org". */
    String getName();

    LocaleString getDisplayName();
}
