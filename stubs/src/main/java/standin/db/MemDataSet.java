// Stand-in internals for the host platform's kd.bos.algo.DataSet: rows held in memory.
package standin.db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;

public class MemDataSet implements DataSet {
    final String[] fields;
    final List<Object[]> rows;
    private int pos;

    public MemDataSet(String[] fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    int index(String field) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equalsIgnoreCase(field)) {
                return i;
            }
        }
        throw new IllegalArgumentException("DataSet has no field " + field + " in " + Arrays.toString(fields));
    }

    public String[] getFieldNames() {
        return fields;
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        return new MemRow(rows.get(pos++));
    }

    public void close() {
        pos = rows.size();
    }

    public GroupbyDataSet groupBy(String... groupFields) {
        return new Grouping(groupFields == null ? new String[0] : groupFields);
    }

    private final class Grouping implements GroupbyDataSet {
        private final String[] keys;
        private final List<String> sums = new ArrayList<>();

        Grouping(String[] keys) {
            this.keys = keys;
        }

        public GroupbyDataSet sum(String field) {
            sums.add(field);
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Object[] r : rows.subList(pos, rows.size())) {
                List<Object> key = new ArrayList<>();
                for (String k : keys) {
                    key.add(r[index(k)]);
                }
                Object[] out = groups.get(key);
                if (out == null) {
                    out = new Object[keys.length + sums.size()];
                    for (int i = 0; i < keys.length; i++) {
                        out[i] = key.get(i);
                    }
                    groups.put(key, out);
                }
                for (int a = 0; a < sums.size(); a++) {
                    int at = keys.length + a;
                    Object v = r[index(sums.get(a))];
                    if (v != null) {
                        BigDecimal d = v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
                        out[at] = out[at] == null ? d : ((BigDecimal) out[at]).add(d);
                    }
                }
            }
            String[] names = new String[keys.length + sums.size()];
            System.arraycopy(keys, 0, names, 0, keys.length);
            for (int a = 0; a < sums.size(); a++) {
                names[keys.length + a] = sums.get(a);
            }
            pos = rows.size();
            return new MemDataSet(names, new ArrayList<>(groups.values()));
        }
    }

    private final class MemRow implements Row {
        private final Object[] values;

        MemRow(Object[] values) {
            this.values = values;
        }

        public Object get(int index) {
            return values[index];
        }

        public Long getLong(String field) {
            Object v = values[index(field)];
            return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
        }
    }
}
