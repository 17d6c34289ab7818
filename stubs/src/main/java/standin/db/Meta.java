// Stand-in internals for the host platform's entity metadata: builds each entity's type from the H2
// database's JDBC metadata (conventions at the top of kd.bos.entity.EntityMetadataCache).
package standin.db;

import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.MainEntityType;

public final class Meta {
    /** One column: lower-case name, java.sql.Types code, comment. */
    static final class Col {
        final String name;
        final int sqlType;
        final String remarks;

        Col(String name, int sqlType, String remarks) {
            this.name = name;
            this.sqlType = sqlType;
            this.remarks = remarks == null ? "" : remarks.trim();
        }
    }

    private static Map<String, List<Col>> tables;
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static void clear() {
        synchronized (Db.LOCK) {
            tables = null;
            TYPES.clear();
        }
    }

    private static Map<String, List<Col>> tables(boolean reload) {
        if (tables == null || reload) {
            Map<String, List<Col>> map = new LinkedHashMap<>();
            try {
                DatabaseMetaData md = Db.connection().getMetaData();
                try (ResultSet rs = md.getColumns(null, null, null, null)) {
                    while (rs.next()) {
                        String schema = rs.getString("TABLE_SCHEM");
                        if ("INFORMATION_SCHEMA".equalsIgnoreCase(schema)) {
                            continue;
                        }
                        map.computeIfAbsent(rs.getString("TABLE_NAME").toLowerCase(Locale.ROOT), k -> new ArrayList<>())
                                .add(new Col(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT), rs.getInt("DATA_TYPE"),
                                        rs.getString("REMARKS")));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("stand-in metadata: " + e.getMessage(), e);
            }
            tables = map;
        }
        return tables;
    }

    private static boolean has(List<Col> cols, String name) {
        for (Col c : cols) {
            if (c.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** The entity's type, or null when there is no table t_{name} with key fid (entry tables are no entities). */
    public static MainEntityType entity(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        synchronized (Db.LOCK) {
            MainEntityType type = TYPES.get(name);
            if (type != null) {
                return type;
            }
            String table = "t_" + name.toLowerCase(Locale.ROOT);
            Map<String, List<Col>> all = tables(false);
            if (!all.containsKey(table)) {
                all = tables(true);
            }
            List<Col> cols = all.get(table);
            if (cols == null || !has(cols, "fid") || has(cols, "fentryid") || has(cols, "fdetailid")) {
                return null;
            }
            type = new MainEntityType(name, table);
            addColumns(type, cols, "fid", null);
            for (String entryTable : childTables(all, table, "fentryid", "fdetailid")) {
                DynamicObjectType entry = new DynamicObjectType(entryTable.substring(table.length() + 1), entryTable, "fid", false);
                addColumns(entry, all.get(entryTable), "fentryid", "fid");
                for (String subTable : childTables(all, entryTable, "fdetailid", null)) {
                    DynamicObjectType sub = new DynamicObjectType(subTable.substring(entryTable.length() + 1), subTable, "fentryid", false);
                    addColumns(sub, all.get(subTable), "fdetailid", "fentryid");
                    entry.addProperty(new DynamicProperty(sub.getName(), null, Kind.ENTRY, null, null, sub));
                }
                type.addProperty(new DynamicProperty(entry.getName(), null, Kind.ENTRY, null, null, entry));
            }
            TYPES.put(name, type);
            return type;
        }
    }

    /** Tables {parent}_x having column key (and not column notKey), unless a longer header table claims them. */
    private static List<String> childTables(Map<String, List<Col>> all, String parent, String key, String notKey) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, List<Col>> e : all.entrySet()) {
            String t = e.getKey();
            if (!t.startsWith(parent + "_") || !has(e.getValue(), key) || (notKey != null && has(e.getValue(), notKey))) {
                continue;
            }
            boolean claimed = false;
            for (int k = t.indexOf('_', parent.length() + 1); k > 0 && !claimed; k = t.indexOf('_', k + 1)) {
                List<Col> other = all.get(t.substring(0, k));
                claimed = other != null && !has(other, "fentryid") && !has(other, "fdetailid");
            }
            if (!claimed) {
                result.add(t);
            }
        }
        return result;
    }

    private static void addColumns(DynamicObjectType type, List<Col> cols, String pkColumn, String parentColumn) {
        for (Col c : cols) {
            if (c.name.equals(parentColumn)) {
                continue;
            }
            Class<?> javaType = javaType(c.sqlType);
            if (c.name.equals(pkColumn)) {
                type.addProperty(new DynamicProperty("id", c.name, Kind.PK, javaType, null, null));
                continue;
            }
            String name = c.name.length() > 1 && c.name.startsWith("f") ? c.name.substring(1) : c.name;
            String remarks = c.remarks;
            if ("locale".equalsIgnoreCase(remarks)) {
                type.addProperty(new DynamicProperty(name, c.name, Kind.LOCALE, String.class, null, null));
            } else if (remarks.matches("[A-Za-z0-9_]+")) {
                type.addProperty(new DynamicProperty(name, c.name, Kind.REF, javaType, remarks, null));
            } else {
                type.addProperty(new DynamicProperty(name, c.name, Kind.SIMPLE, javaType, null, null));
            }
        }
    }

    private static Class<?> javaType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return Long.class;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return Integer.class;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return BigDecimal.class;
            case Types.BOOLEAN:
            case Types.BIT:
                return Boolean.class;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
            case Types.TIME:
                return java.util.Date.class;
            default:
                return String.class;
        }
    }
}
