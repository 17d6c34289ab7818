// Stand-in for the host platform's runtime (see the class comment).
package standin.host;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the host platform's form data model (kd.bos.entity.datamodel.IDataModel). A form whose
 * id has a table is bound to an object of that entity (new, or loaded by pk), its entries and
 * sub-entries known from the entity's metadata. Any other form gets an open object that takes any
 * name; there an entry is whatever createNewEntryRow names, and a field set with a row index belongs
 * to the entry last created or made current (and is read from that entry from then on). Setting a value that changes fires propertyChanged,
 * except while the host initialises the data.
 */
public class FormModel implements IDataModel {
    private final String formId;
    private final boolean bound;
    private DynamicObject root;
    /** field -> entry holding it ("" for the head). */
    private final Map<String, String> fieldEntry = new HashMap<>();
    /** entry -> parent entry (null for a head entry). */
    private final Map<String, String> entryParent = new HashMap<>();
    private final Map<String, Integer> current = new HashMap<>();
    private String lastEntry;
    private Consumer<PropertyChangedArgs> listener;
    private boolean init;

    /** pk null (or 0) gives a new object. */
    public FormModel(String formId, Object pk) {
        this.formId = formId;
        this.bound = EntityMetadataCache.hasTable(formId);
        if (bound) {
            index(EntityMetadataCache.getDataEntityType(formId), null);
        }
        load(pk);
    }

    private void index(DynamicObjectType type, String entry) {
        for (DynamicProperty p : type.getDynamicProperties()) {
            if (p.getKind() != Kind.ENTRY) {
                fieldEntry.putIfAbsent(p.getName(), entry == null ? "" : entry);
            }
        }
        for (DynamicProperty p : type.getDynamicProperties()) {
            if (p.getKind() == Kind.ENTRY) {
                entryParent.put(p.getName(), entry);
                index(p.getItemType(), p.getName());
            }
        }
    }

    private void load(Object pk) {
        current.clear();
        if (bound && pk != null && !"0".equals(pk.toString()) && !"".equals(pk.toString())) {
            root = BusinessDataServiceHelper.loadSingle(pk, formId);
            if (root == null) {
                throw new KDBizException(formId + " 数据不存在：" + pk);
            }
        } else {
            root = BusinessDataServiceHelper.newDynamicObject(formId);
        }
    }

    // ---- host side ----

    public boolean isBound() {
        return bound;
    }

    /** Reloads the stored object (refresh); a new object stays as it is. */
    public void reload() {
        Object pk = root.getPkValue();
        if (bound && pk != null && !"0".equals(pk.toString()) && !"".equals(pk.toString())) {
            load(pk);
        }
    }

    public void setListener(Consumer<PropertyChangedArgs> listener) {
        this.listener = listener;
    }

    /** While true (the host creating or loading data) setValue fires no propertyChanged. */
    public void setInit(boolean init) {
        this.init = init;
    }

    public boolean isEntry(String key) {
        return entryParent.containsKey(key);
    }

    /** The property of a field (a plain one when the model has no metadata for it). */
    public static IDataEntityProperty property(IDataModel model, String key) {
        if (model instanceof FormModel && ((FormModel) model).bound) {
            FormModel m = (FormModel) model;
            String entry = m.entryOf(key);
            DynamicObjectType type = entry == null ? m.root.getDataEntityType() : m.rows(entry, -1).getDynamicObjectType();
            if (type.hasProperty(key)) {
                return type.getProperty(key);
            }
        }
        return new DynamicProperty(key, null, Kind.SIMPLE, Object.class, null, null);
    }

    // ---- rows ----

    private String entryOf(String key) {
        String e = fieldEntry.get(key);
        return e == null || e.isEmpty() ? null : e;
    }

    private int cur(String entry) {
        return current.getOrDefault(entry, 0);
    }

    /** The rows of an entry under the given (or current) row of its parent entry. */
    private DynamicObjectCollection rows(String entry, int parentRowIndex) {
        String parent = entryParent.get(entry);
        DynamicObject owner = root;
        if (parent != null) {
            DynamicObjectCollection parentRows = rows(parent, -1);
            int i = parentRowIndex < 0 ? cur(parent) : parentRowIndex;
            if (i >= parentRows.size()) {
                return new DynamicObjectCollection(root.getDataEntityType(), null);
            }
            owner = parentRows.get(i);
        }
        return owner.getDynamicObjectCollection(entry);
    }

    /** The object holding a field: the head, or an entry row (null when the entry has no such row). */
    private DynamicObject holder(String key, int rowIndex, int parentRowIndex) {
        String entry = entryOf(key);
        if (entry == null) {
            return root;
        }
        DynamicObjectCollection rows = rows(entry, parentRowIndex);
        int i = rowIndex < 0 ? cur(entry) : rowIndex;
        if (rowIndex < 0 && i >= rows.size()) {
            return null;
        }
        return rows.get(i);
    }

    // ---- IDataModel ----

    @Override
    public Object getValue(String key) {
        return getValue(key, -1, -1);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        return getValue(key, rowIndex, -1);
    }

    @Override
    public Object getValue(String key, int rowIndex, int parentRowIndex) {
        DynamicObject row = holder(key, rowIndex, parentRowIndex);
        return row == null ? null : row.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        setValue(key, value, rowIndex, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex, int parentRowIndex) {
        if (!bound && rowIndex >= 0 && lastEntry != null) {
            fieldEntry.put(key, lastEntry);
        }
        DynamicObject row = holder(key, rowIndex, parentRowIndex);
        if (row == null) {
            throw new IndexOutOfBoundsException(entryOf(key) + " 没有当前行");
        }
        Object old = row.get(key);
        row.set(key, convert(row, key, value));
        Object now = row.get(key);
        boolean changed = old instanceof BigDecimal && now instanceof BigDecimal
                ? ((BigDecimal) old).compareTo((BigDecimal) now) != 0 : !Objects.equals(old, now);
        if (changed && !init && listener != null) {
            listener.accept(new PropertyChangedArgs(property(this, key)));
        }
    }

    /** Numbers and texts take the field's type, like the host's fields do. */
    private static Object convert(DynamicObject row, String key, Object value) {
        DynamicObjectType type = row.getDataEntityType();
        if (value == null || type.isOpen() || !type.hasProperty(key)) {
            return value;
        }
        Class<?> c = type.getProperty(key).getPropertyType();
        DynamicProperty p = type.getProperty(key);
        if (p.getKind() != Kind.SIMPLE && p.getKind() != Kind.PK || c == null || c.isInstance(value)) {
            return value;
        }
        String s = value.toString().trim();
        if (c == String.class) {
            return value.toString();
        } else if (value instanceof Number || s.matches("-?\\d+(\\.\\d+)?")) {
            BigDecimal d = new BigDecimal(s);
            if (c == BigDecimal.class) {
                return d;
            } else if (c == Long.class) {
                return d.longValue();
            } else if (c == Integer.class) {
                return d.intValue();
            }
        } else if (c == Boolean.class && value instanceof String) {
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        return value;
    }

    @Override
    public DynamicObject getDataEntity() {
        return root;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return root;
    }

    public int createNewEntryRow(String entryKey) {
        if (!bound) {
            entryParent.putIfAbsent(entryKey, null);
        }
        DynamicObjectCollection rows = rows(entryKey, -1);
        DynamicObject row = rows.addNew();
        if (row.getDataEntityType().hasProperty("seq")) {
            row.set("seq", rows.size());
        }
        lastEntry = entryKey;
        current.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] created = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            created[i] = createNewEntryRow(entryKey);
        }
        lastEntry = entryKey;
        return created;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        rows.remove(rowIndex);
        if (cur(entryKey) >= rows.size()) {
            current.put(entryKey, Math.max(rows.size() - 1, 0));
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rows(entryKey, -1).clear();
        current.put(entryKey, 0);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return isEntry(entryKey) ? rows(entryKey, -1).size() : 0;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        current.put(entryKey, rowIndex);
        lastEntry = entryKey;
    }
}
