// Stand-in internals for the host platform's ORM: loads, queries, saves and deletes entity objects
// (header, entries, sub-entries) in the stand-in database, turning QFilters into parameterised SQL.
package standin.db;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Orm {
    private static final Pattern AS = Pattern.compile("(?is)^(.+?)\\s+as\\s+(\\S+)$");

    /** FROM clause of one query: the entity's table t0 and the joins that property paths need. */
    static final class Sql {
        final MainEntityType root;
        final StringBuilder joins = new StringBuilder();
        final Map<String, String> aliases = new HashMap<>();
        final List<Object> params = new ArrayList<>();

        Sql(MainEntityType root) {
            this.root = root;
        }

        String from() {
            return root.getAlias() + " t0" + joins;
        }

        private String join(String key, String table, String column, String on) {
            String a = aliases.get(key);
            if (a == null) {
                a = "t" + (aliases.size() + 1);
                aliases.put(key, a);
                joins.append(" left join ").append(table).append(' ').append(a).append(" on ").append(a).append('.')
                        .append(column).append(" = ").append(on);
            }
            return a;
        }

        /** Column expression of a property path such as "org.name" or "entryentity.billid"; null if none. */
        String column(String path) {
            String[] segs = path.trim().split("\\.");
            DynamicObjectType t = root;
            String alias = "t0";
            String prefix = "";
            for (int i = 0; i < segs.length; i++) {
                String s = segs[i];
                boolean last = i == segs.length - 1;
                DynamicProperty p = t.hasProperty(s) ? t.getProperty(s) : null;
                if (p == null) {
                    return null;
                }
                String key = prefix + s;
                if (p.getKind() == Kind.ENTRY) {
                    if (last) {
                        return null;
                    }
                    DynamicObjectType it = p.getItemType();
                    alias = join(key, it.getAlias(), it.getParentColumn(), alias + "." + t.getPrimaryKey().getAlias());
                    t = it;
                } else if (last) {
                    return alias + "." + p.getAlias();
                } else if (p.getKind() == Kind.REF) {
                    MainEntityType target = Meta.entity(p.getRefEntity());
                    if (target == null) {
                        return null;
                    }
                    alias = join(key, target.getAlias(), target.getPrimaryKey().getAlias(), alias + "." + p.getAlias());
                    t = target;
                } else {
                    return null;
                }
                prefix = key + ".";
            }
            return null;
        }

        String where(QFilter[] filters) {
            StringBuilder sb = new StringBuilder();
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null) {
                        sb.append(sb.length() == 0 ? " where " : " and ").append(filter(f));
                    }
                }
            }
            return sb.toString();
        }

        private String filter(QFilter f) {
            String col = column(f.getProperty());
            if (col == null) {
                col = f.getProperty();
            }
            String cp = f.getCP() == null ? "=" : f.getCP().trim().toLowerCase(Locale.ROOT);
            Object v = plain(f.getValue());
            String s;
            // Only the operators =, !=, >, <, <= and like, plus in, are handled here. Any other
            // operator throws IllegalArgumentException, including >=, not in and the null tests.
            // The platform's QFilter accepts those operators.
            switch (cp) {
                case "=":
                    s = v == null ? col + " is null" : col + " = ?";
                    break;
                case "!=":
                    s = v == null ? col + " is not null" : col + " <> ?";
                    break;
                case ">":
                case "<":
                case "<=":
                case "like":
                    s = col + " " + cp + " ?";
                    break;
                case "in":
                    List<Object> values = values(f.getValue());
                    if (values.isEmpty()) {
                        s = "1 = 0";
                    } else {
                        s = col + " in (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
                        params.addAll(values);
                    }
                    v = null;
                    break;
                default:
                    throw new IllegalArgumentException("QFilter operator not supported: " + f.getCP());
            }
            if (v != null) {
                params.add(v);
            }
            for (QFilter.QFilterNest n : f.getNests()) {
                s = "(" + s + " " + n.getOp() + " " + filter(n.getFilter()) + ")";
            }
            return s;
        }

        String orderBy(String orderBy) {
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return "";
            }
            List<String> parts = new ArrayList<>();
            for (String item : orderBy.split(",")) {
                String[] w = item.trim().split("\\s+");
                String col = column(w[0]);
                parts.add((col == null ? w[0] : col) + (w.length > 1 ? " " + w[1] : ""));
            }
            return " order by " + String.join(", ", parts);
        }
    }

    static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    static List<Object> values(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                list.add(plain(o));
            }
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(plain(Array.get(v, i)));
            }
        } else if (v != null) {
            list.add(plain(v));
        }
        return list;
    }

    // ---------------------------------------------------------------- reading

    /** Primary keys of the entity's objects that pass the filters, in order, from row start, at most limit (<=0: all). */
    public static List<Object> pks(MainEntityType type, QFilter[] filters, String orderBy, int start, int limit) {
        synchronized (Db.LOCK) {
            Sql q = new Sql(type);
            String where = q.where(filters);
            String order = q.orderBy(orderBy);
            String sql = "select t0." + type.getPrimaryKey().getAlias() + " from " + q.from() + where + order;
            Set<Object> ids = Db.query(sql, q.params, rs -> {
                Set<Object> s = new LinkedHashSet<>();
                while (rs.next()) {
                    s.add(rs.getObject(1));
                }
                return s;
            });
            List<Object> list = new ArrayList<>(ids);
            int from = Math.min(Math.max(start, 0), list.size());
            int to = limit > 0 ? Math.min(from + limit, list.size()) : list.size();
            return new ArrayList<>(list.subList(from, to));
        }
    }

    public static DynamicObject[] load(MainEntityType type, QFilter[] filters, String orderBy, int start, int limit) {
        synchronized (Db.LOCK) {
            return load(type, pks(type, filters, orderBy, start, limit));
        }
    }

    /** Full objects (entries and sub-entries included) in the order of the given keys; missing keys are skipped. */
    public static DynamicObject[] load(DynamicObjectType type, Collection<?> pks) {
        synchronized (Db.LOCK) {
            List<DynamicObject> objs = new ArrayList<>();
            Map<String, DynamicObject> byPk = new HashMap<>();
            List<Object> keys = new ArrayList<>();
            for (Object pk : pks) {
                keys.add(plain(pk));
            }
            String pkCol = type.getPrimaryKey().getAlias();
            for (int i = 0; i < keys.size(); i += 500) {
                List<Object> chunk = keys.subList(i, Math.min(i + 500, keys.size()));
                String sql = "select * from " + type.getAlias() + " where " + pkCol + " in ("
                        + String.join(", ", Collections.nCopies(chunk.size(), "?")) + ")";
                Db.query(sql, chunk, rs -> {
                    while (rs.next()) {
                        DynamicObject o = read(type, rs);
                        byPk.put(String.valueOf(o.getPkValue()), o);
                    }
                    return null;
                });
            }
            for (Object k : keys) {
                DynamicObject o = byPk.remove(String.valueOf(k));
                if (o != null) {
                    objs.add(o);
                }
            }
            loadEntries(type, objs);
            for (DynamicObject o : objs) {
                o.markSaved();
            }
            return objs.toArray(new DynamicObject[0]);
        }
    }

    private static void loadEntries(DynamicObjectType type, List<DynamicObject> parents) {
        for (DynamicProperty p : type.getDynamicProperties()) {
            if (p.getKind() != Kind.ENTRY) {
                continue;
            }
            DynamicObjectType it = p.getItemType();
            Map<String, DynamicObjectCollection> byParent = new HashMap<>();
            List<Object> keys = new ArrayList<>();
            for (DynamicObject parent : parents) {
                DynamicObjectCollection rows = new DynamicObjectCollection(it, parent);
                parent.loadValue(p.getName(), rows);
                byParent.put(String.valueOf(parent.getPkValue()), rows);
                keys.add(parent.getPkValue());
            }
            List<DynamicObject> children = new ArrayList<>();
            String order = (it.hasProperty("seq") ? "fseq, " : "") + it.getPrimaryKey().getAlias();
            for (int i = 0; i < keys.size(); i += 500) {
                List<Object> chunk = keys.subList(i, Math.min(i + 500, keys.size()));
                String sql = "select * from " + it.getAlias() + " where " + it.getParentColumn() + " in ("
                        + String.join(", ", Collections.nCopies(chunk.size(), "?")) + ") order by " + order;
                Db.query(sql, chunk, rs -> {
                    while (rs.next()) {
                        DynamicObject row = read(it, rs);
                        byParent.get(String.valueOf(rs.getObject(it.getParentColumn()))).add(row);
                        children.add(row);
                    }
                    return null;
                });
            }
            if (!children.isEmpty()) {
                loadEntries(it, children);
            }
            for (DynamicObject c : children) {
                c.markSaved();
            }
        }
    }

    private static DynamicObject read(DynamicObjectType type, ResultSet rs) throws java.sql.SQLException {
        DynamicObject o = new DynamicObject(type);
        for (DynamicProperty p : type.getDynamicProperties()) {
            if (p.getAlias() == null) {
                continue;
            }
            Object v = Db.value(rs.getObject(p.getAlias()));
            switch (p.getKind()) {
                case LOCALE:
                    v = new OrmLocaleValue(v == null ? "" : v.toString());
                    break;
                case REF:
                    v = isEmptyKey(v) ? null : v;
                    break;
                default:
                    if (v == null) {
                        v = p.getDefaultValue();
                    }
                    break;
            }
            o.loadValue(p.getName(), v);
        }
        return o;
    }

    /** The referenced object: loaded when its entity has a table (null if the row is gone), else a stub holding only the id. */
    public static DynamicObject loadReference(String entity, Object pk) {
        MainEntityType type = Meta.entity(entity);
        if (type == null) {
            DynamicObject stub = new DynamicObject(new DynamicObjectType(entity == null ? "basedata" : entity));
            stub.set("id", pk);
            stub.markSaved();
            return stub;
        }
        DynamicObject[] objs = load(type, Collections.singletonList(pk));
        return objs.length == 0 ? null : objs[0];
    }

    /**
     * Projects the requested fields ("a, b.c as d, entry.f", blank: the header's columns): one row per
     * matching row (per entry row when entry fields are involved), named by alias or by the path as written.
     */
    public static MemDataSet query(MainEntityType type, String selectFields, QFilter[] filters, String orderBy, int top) {
        synchronized (Db.LOCK) {
            Sql q = new Sql(type);
            List<String> labels = new ArrayList<>();
            List<String> cols = new ArrayList<>();
            List<String> items = new ArrayList<>();
            if (selectFields == null || selectFields.trim().isEmpty()) {
                for (DynamicProperty p : type.getDynamicProperties()) {
                    if (p.getAlias() != null) {
                        items.add(p.getName());
                    }
                }
            } else {
                for (String item : selectFields.split(",")) {
                    if (!item.trim().isEmpty()) {
                        items.add(item.trim());
                    }
                }
            }
            for (String item : items) {
                Matcher m = AS.matcher(item);
                String path = m.matches() ? m.group(1).trim() : item;
                String col = q.column(path);
                if (col == null) {
                    throw new IllegalArgumentException(type.getName() + " has no property " + path);
                }
                cols.add(col);
                labels.add(m.matches() ? m.group(2) : path);
            }
            String where = q.where(filters);
            String order = q.orderBy(orderBy);
            String sql = "select " + String.join(", ", cols) + " from " + q.from() + where + order
                    + (top > 0 ? " limit " + top : "");
            MemDataSet ds = Db.queryDataSet(sql, q.params);
            return new MemDataSet(labels.toArray(new String[0]), ds.getRows());
        }
    }

    /** Plain DynamicObjects of the DataSet's remaining rows; properties named like its fields. */
    public static DynamicObjectCollection toCollection(DataSet ds) {
        String[] fields = ds.getFieldNames();
        DynamicObjectType t = new DynamicObjectType("row");
        for (String f : fields) {
            t.addProperty(new DynamicProperty(f, null, f.equals("id") ? Kind.PK : Kind.SIMPLE, Object.class, null, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(t, null);
        while (ds.hasNext()) {
            Row r = ds.next();
            DynamicObject o = new DynamicObject(t);
            for (int i = 0; i < fields.length; i++) {
                o.loadValue(fields[i], r.get(i));
            }
            o.markSaved();
            rows.add(o);
        }
        return rows;
    }

    // ---------------------------------------------------------------- writing

    static boolean isEmptyKey(Object v) {
        return v == null || "".equals(v.toString().trim())
                || (v instanceof Number && new BigDecimal(v.toString()).signum() == 0);
    }

    /** Inserts objects that are not stored yet (a new id where none is set), updates the changed values of the others. */
    public static void save(DynamicObject[] objs) {
        synchronized (Db.LOCK) {
            for (DynamicObject o : objs) {
                if (o != null) {
                    saveRow(o, null);
                }
            }
        }
    }

    private static void saveRow(DynamicObject o, Object parentPk) {
        DynamicObjectType t = o.getDataEntityType();
        DynamicProperty pkp = t.getPrimaryKey();
        if (t.getAlias() == null || pkp == null) {
            throw new IllegalStateException("entity " + t.getName() + " has no table in the stand-in database");
        }
        Object pk = plain(o.rawValue(pkp.getName()));
        boolean insert;
        if (isEmptyKey(pk)) {
            long id = Db.nextId();
            pk = pkp.getPropertyType() == String.class ? (Object) String.valueOf(id) : (Object) id;
            o.loadValue(pkp.getName(), pk);
            insert = true;
        } else {
            insert = Db.query("select count(*) from " + t.getAlias() + " where " + pkp.getAlias() + " = ?",
                    new Object[]{pk}, rs -> rs.next() && rs.getLong(1) == 0);
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (DynamicProperty p : t.getDynamicProperties()) {
            if (p.getAlias() == null || p.getKind() == Kind.PK || (!insert && !o.dirtyProperties().contains(p.getName()))) {
                continue;
            }
            cols.add(p.getAlias());
            vals.add(toDb(o, p));
        }
        if (parentPk != null) {
            cols.add(t.getParentColumn());
            vals.add(parentPk);
        }
        if (insert) {
            cols.add(0, pkp.getAlias());
            vals.add(0, pk);
            Db.update("insert into " + t.getAlias() + " (" + String.join(", ", cols) + ") values ("
                    + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")", vals);
        } else if (!cols.isEmpty()) {
            vals.add(pk);
            Db.update("update " + t.getAlias() + " set " + String.join(" = ?, ", cols) + " = ? where "
                    + pkp.getAlias() + " = ?", vals);
        }
        for (DynamicProperty p : t.getDynamicProperties()) {
            Object rows = o.rawValue(p.getName());
            if (p.getKind() == Kind.ENTRY && rows instanceof DynamicObjectCollection) {
                saveEntries(pk, p.getItemType(), (DynamicObjectCollection) rows);
            }
        }
        o.markSaved();
    }

    private static void saveEntries(Object parentPk, DynamicObjectType it, DynamicObjectCollection rows) {
        Set<String> keep = new HashSet<>();
        int seq = 1;
        for (DynamicObject row : rows) {
            if (it.hasProperty("seq") && row.getDataEntityType() == it && row.getInt("seq") != seq) {
                row.set("seq", seq);
            }
            seq++;
            saveRow(row, parentPk);
            keep.add(String.valueOf(row.getPkValue()));
        }
        List<Object> gone = new ArrayList<>();
        Db.query("select " + it.getPrimaryKey().getAlias() + " from " + it.getAlias() + " where " + it.getParentColumn() + " = ?",
                new Object[]{parentPk}, rs -> {
                    while (rs.next()) {
                        if (!keep.contains(String.valueOf(rs.getObject(1)))) {
                            gone.add(rs.getObject(1));
                        }
                    }
                    return null;
                });
        deleteRows(it, gone);
    }

    private static Object toDb(DynamicObject o, DynamicProperty p) {
        Object v = o.rawValue(p.getName());
        switch (p.getKind()) {
            case REF:
                v = plain(v);
                return isEmptyKey(v) ? (p.getPropertyType() == Long.class ? (Object) 0L : null) : v;
            case LOCALE:
                return v == null ? "" : v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v.toString();
            default:
                v = plain(v);
                if (v instanceof Boolean && p.getPropertyType() == String.class) {
                    return (Boolean) v ? "1" : "0";
                }
                if (v instanceof String && p.getPropertyType() == Boolean.class) {
                    return "1".equals(v) || "true".equalsIgnoreCase((String) v);
                }
                return v;
        }
    }

    /** Deletes the objects with these keys (header, entries, sub-entries); returns the number of rows of this table deleted. */
    public static int delete(DynamicObjectType type, Collection<?> pks) {
        synchronized (Db.LOCK) {
            List<Object> keys = new ArrayList<>();
            for (Object pk : pks) {
                keys.add(plain(pk));
            }
            return deleteRows(type, keys);
        }
    }

    private static int deleteRows(DynamicObjectType t, List<Object> keys) {
        int n = 0;
        for (int i = 0; i < keys.size(); i += 500) {
            List<Object> chunk = keys.subList(i, Math.min(i + 500, keys.size()));
            String in = " in (" + String.join(", ", Collections.nCopies(chunk.size(), "?")) + ")";
            for (DynamicProperty p : t.getDynamicProperties()) {
                if (p.getKind() == Kind.ENTRY) {
                    DynamicObjectType it = p.getItemType();
                    List<Object> children = Db.query("select " + it.getPrimaryKey().getAlias() + " from " + it.getAlias()
                            + " where " + it.getParentColumn() + in, chunk, rs -> {
                                List<Object> l = new ArrayList<>();
                                while (rs.next()) {
                                    l.add(rs.getObject(1));
                                }
                                return l;
                            });
                    deleteRows(it, children);
                }
            }
            n += Db.update("delete from " + t.getAlias() + " where " + t.getPrimaryKey().getAlias() + in, chunk);
        }
        return n;
    }
}
