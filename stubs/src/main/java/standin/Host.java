// Stand-in for the host platform's runtime (see the class comment).
package standin;

import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.host.FormModel;
import standin.host.FormView;

/**
 * Stand-in for the host platform's runtime: runs a step file the way the host runs plug-ins, tasks,
 * operations and services (see shared/DESIGN.md, "The runner").
 * <pre>java -cp "target/classes:target/lib/*" [-Dstandin.db=jdbc:h2:./x] standin.Host steps.json</pre>
 * Output: one "## ..." line per step, then indented lines: each view effect, "! Class: message" for
 * an exception (the run goes on with the next action / step), "values: {...}" (the form model after a
 * form step), "result: ..." (a call's or operation's result) and "rows: [...]" (a query), as JSON.
 * An open form (one without table) keeps values as given: write a decimal with a point (2000.0) to
 * get a BigDecimal, an integer without one to get an Integer.
 *
 * API for tests (the same machinery the runner uses):
 * <ul>
 * <li>{@link #openForm(String, String, Map)}: creates the plug-in, binds it to a view and model of the
 *     form (params are the custom params; "pk" loads a stored object of a form that has a table), fires
 *     the opening events and returns the {@link FormView}: getModel(), getEffects(),
 *     click / itemClick / doOperation / selectRows / closedCallBack / propertyChanged.</li>
 * <li>{@link #act(FormView, JSONObject)}: one form action of a step file.</li>
 * <li>{@link #executeOperation(String, String, DynamicObject[])}: an operation plug-in on objects.</li>
 * <li>{@link #run(String, PrintStream)}: a whole step file given as JSON text.</li>
 * <li>{@link #value(Object)}: a step-file value to a Java value; {@link #plain(Object)}: a value to JSON-able form.</li>
 * </ul>
 */
public class Host {
    private static final DBRoute ROUTE = DBRoute.of("taxc");

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8), out);
    }

    public static void run(String json, PrintStream out) {
        JSONObject spec = JSON.parseObject(json, Feature.OrderedField);
        for (Object sql : spec.getJSONArray("sql") == null ? new JSONArray() : spec.getJSONArray("sql")) {
            try {
                DB.execute(ROUTE, sql.toString());
            } catch (RuntimeException e) {
                out.println("! sql " + sql + ": " + describe(e));
            }
        }
        JSONArray steps = spec.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            runStep(steps.getJSONObject(i), out);
        }
    }

    public static void runStep(JSONObject step, PrintStream out) {
        try {
            if (step.containsKey("form")) {
                out.println("## form " + step.getString("form") + " " + step.getString("plugin"));
                runForm(step, out);
            } else if (step.containsKey("task")) {
                out.println("## task " + step.getString("task"));
                AbstractTask task = (AbstractTask) Class.forName(step.getString("task")).newInstance();
                task.execute(RequestContext.get(), params(step.getJSONObject("params")));
                out.println("  done");
            } else if (step.containsKey("operation")) {
                out.println("## operation " + step.getString("operation") + " on " + step.getString("entity"));
                JSONArray pks = step.getJSONArray("pks");
                DynamicObject[] objs = BusinessDataServiceHelper.load(pks.toArray(),
                        EntityMetadataCache.getDataEntityType(step.getString("entity")));
                out.println("  result: " + json(executeOperation(step.getString("operation"), step.getString("plugin"), objs)));
            } else if (step.containsKey("call")) {
                out.println("## call " + step.getString("call") + "." + step.getString("method"));
                Object result = call(step.getString("call"), step.getString("method"), step.getJSONArray("args"));
                out.println("  result: " + json(result));
            } else if (step.containsKey("query")) {
                out.println("## query " + step.getString("query"));
                out.println("  rows: " + json(query(step.getString("query"), step.getJSONArray("params"))));
            } else {
                out.println("## unknown step " + step);
            }
        } catch (Throwable e) {
            out.println("  ! " + describe(e));
        }
    }

    private static void runForm(JSONObject step, PrintStream out) throws Exception {
        Map<String, Object> params = params(step.getJSONObject("params"));
        if (step.containsKey("pk")) {
            params.put("pk", value(step.get("pk")));
        }
        FormView view = createForm(step.getString("form"), step.getString("plugin"), params);
        try {
            view.open();
        } catch (Throwable e) {
            view.getEffects().add("! " + describe(e));
            printEffects(view, 0, out);
            return;
        }
        int printed = printEffects(view, 0, out);
        JSONArray actions = step.getJSONArray("actions");
        for (int i = 0; actions != null && i < actions.size(); i++) {
            JSONObject action = actions.getJSONObject(i);
            out.println("  > " + action);
            try {
                act(view, action);
            } catch (Throwable e) {
                view.getEffects().add("! " + describe(e));
            }
            printed = printEffects(view, printed, out);
        }
        out.println("  values: " + json(view.getModel().getDataEntity()));
    }

    private static int printEffects(FormView view, int from, PrintStream out) {
        List<String> effects = view.getEffects();
        for (int i = from; i < effects.size(); i++) {
            out.println("    " + effects.get(i));
        }
        return effects.size();
    }

    public static FormView openForm(String formId, String pluginClass, Map<String, Object> params) throws Exception {
        FormView view = createForm(formId, pluginClass, params);
        view.open();
        return view;
    }

    private static FormView createForm(String formId, String pluginClass, Map<String, Object> params) throws Exception {
        FormShowParameter show = new FormShowParameter();
        show.setFormId(formId);
        if (params != null) {
            show.setCustomParams(params);
        }
        Object pk = EntityMetadataCache.hasTable(formId) ? show.getCustomParams().get("pk") : null;
        AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(pluginClass).newInstance();
        return new FormView(show, new FormModel(formId, pk), plugin);
    }

    /** One action: set, click, item, op, select, closed, change (see DESIGN.md). */
    public static void act(FormView view, JSONObject a) {
        int row = a.containsKey("row") ? a.getIntValue("row") : -1;
        if (a.containsKey("set")) {
            JSONObject values = a.getJSONObject("set");
            for (String key : values.keySet()) {
                if (a.containsKey("parentRow")) {
                    view.getModel().setValue(key, value(values.get(key)), row, a.getIntValue("parentRow"));
                } else {
                    view.getModel().setValue(key, value(values.get(key)), row);
                }
            }
        } else if (a.containsKey("click")) {
            view.click(a.getString("click"));
        } else if (a.containsKey("item")) {
            view.itemClick(a.getString("item"), a.getString("operationKey"));
        } else if (a.containsKey("op")) {
            view.doOperation(a.getString("op"));
        } else if (a.containsKey("select")) {
            JSONArray rows = a.getJSONArray("rows");
            int[] r = new int[rows == null ? 0 : rows.size()];
            for (int i = 0; i < r.length; i++) {
                r[i] = rows.getIntValue(i);
            }
            view.selectRows(a.getString("select"), r);
        } else if (a.containsKey("closed")) {
            view.closedCallBack();
        } else if (a.containsKey("change")) {
            view.propertyChanged(a.getString("change"));
        } else {
            throw new IllegalArgumentException("unknown action " + a);
        }
    }

    /**
     * An operation plug-in on the given objects, as the host runs it: onPreparePropertys,
     * onAddValidators, the validators (objects with errors are dropped, their errors go to the
     * result), beginOperationTransaction on the rest. The result is a
     * success when no error was reported; its success pks are the objects without error.
     */
    public static OperationResult executeOperation(String operateKey, String pluginClass, DynamicObject[] objs) {
        OperationResult result = new OperationResult();
        AbstractOperationServicePlugIn plugin;
        try {
            plugin = (AbstractOperationServicePlugIn) Class.forName(pluginClass).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("operation plug-in " + pluginClass + ": " + e);
        }
        plugin.setOperationResult(result);
        plugin.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        plugin.onAddValidators(validatorArgs);
        List<DynamicObject> rest = new ArrayList<>(Arrays.asList(objs));
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            ExtendedDataEntity[] entities = new ExtendedDataEntity[rest.size()];
            for (int i = 0; i < entities.length; i++) {
                entities[i] = new ExtendedDataEntity(rest.get(i));
            }
            validator.setDataEntities(entities);
            validator.validate();
            Set<Object> failed = new HashSet<>();
            for (ValidationErrorInfo error : validator.getErrors()) {
                result.addErrorInfo(error);
                failed.add(error.getPkValue());
            }
            rest.removeIf(o -> failed.contains(o.getPkValue()));
        }
        DynamicObject[] valid = rest.toArray(new DynamicObject[0]);
        if (valid.length > 0) {
            // Only beginOperationTransaction is fired here; the platform also fires
            // beforeExecuteOperationTransaction, endOperationTransaction and
            // afterExecuteOperationTransaction around it.
            plugin.beginOperationTransaction(new BeginOperationTransactionArgs(valid));
        }
        Set<Object> failed = new HashSet<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            failed.add(info.getPkValue());
        }
        for (DynamicObject o : valid) {
            if (!failed.contains(o.getPkValue())) {
                result.getSuccessPkIds().add(o.getPkValue());
            }
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }

    /** A public service method by reflection (static, or on an instance made with no arguments). */
    public static Object call(String className, String methodName, List<Object> args) throws Throwable {
        List<Object> given = args == null ? new ArrayList<>() : args;
        Class<?> c = Class.forName(className);
        Exception mismatch = null;
        for (Method m : c.getMethods()) {
            if (!m.getName().equals(methodName) || m.getParameterCount() != given.size()) {
                continue;
            }
            Object[] converted = new Object[given.size()];
            try {
                Type[] types = m.getGenericParameterTypes();
                for (int i = 0; i < converted.length; i++) {
                    converted[i] = convert(given.get(i), types[i]);
                }
            } catch (RuntimeException e) {
                mismatch = e;
                continue;
            }
            try {
                return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : c.newInstance(), converted);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        throw new NoSuchMethodException(className + "." + methodName + " with " + given.size() + " arguments"
                + (mismatch == null ? "" : " (" + mismatch.getMessage() + ")"));
    }

    private static Object convert(Object arg, Type type) {
        Object v = value(arg);
        if (v == null || (type instanceof Class && ((Class<?>) type).isInstance(v))) {
            return v;
        }
        if (type == String.class && (v instanceof Map || v instanceof List)) {
            return JSON.toJSONString(v);
        }
        if (v instanceof List && type instanceof Class && ((Class<?>) type).isArray()) {
            Class<?> item = ((Class<?>) type).getComponentType();
            List<?> list = (List<?>) v;
            Object array = java.lang.reflect.Array.newInstance(item, list.size());
            for (int i = 0; i < list.size(); i++) {
                java.lang.reflect.Array.set(array, i, convert(list.get(i), item));
            }
            return array;
        }
        return TypeUtils.cast(v, type, ParserConfig.getGlobalInstance());
    }

    /** Rows of a SQL query as column (lower case) -> value maps. */
    public static List<Map<String, Object>> query(String sql, List<Object> params) {
        Object[] p = params == null ? new Object[0] : params.toArray();
        return DB.query(ROUTE, sql, p, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /**
     * A step-file value as Java value: {"$ref": entity, "id": n} a loaded object, {"$mul": entity,
     * "ids": [...]} a multi-basedata collection (rows with "fbasedataid"), {"$date": "yyyy-MM-dd"} a
     * Date; decimals are BigDecimal already; objects and lists are converted inside.
     */
    public static Object value(Object v) {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.containsKey("$ref")) {
                DynamicObject target = BusinessDataServiceHelper.loadSingle(o.get("id"), o.getString("$ref"));
                if (target == null) {
                    throw new IllegalArgumentException(o.getString("$ref") + " has no object " + o.get("id"));
                }
                return target;
            } else if (o.containsKey("$mul")) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (Object id : o.getJSONArray("ids")) {
                    DynamicObject row = rows.addNew();
                    row.set("fbasedataid", value(new JSONObject().fluentPut("$ref", o.get("$mul")).fluentPut("id", id)));
                }
                return rows;
            } else if (o.containsKey("$date")) {
                String s = o.getString("$date");
                try {
                    return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
                } catch (java.text.ParseException e) {
                    throw new IllegalArgumentException("bad date " + s);
                }
            }
            JSONObject copy = new JSONObject(true);
            o.forEach((k, x) -> copy.put(k, value(x)));
            return copy;
        } else if (v instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            for (Object x : (JSONArray) v) {
                copy.add(value(x));
            }
            return copy;
        }
        return v;
    }

    private static Map<String, Object> params(JSONObject p) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (p != null) {
            p.forEach((k, x) -> m.put(k, value(x)));
        }
        return m;
    }

    /** A value in JSON-able form: objects as their values (references as pk), dates as text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Map<String, Object> m = new LinkedHashMap<>();
            for (DynamicProperty p : o.getDataEntityType().getDynamicProperties()) {
                Object x = p.getKind() == DynamicProperty.Kind.ENTRY
                        ? o.getDynamicObjectCollection(p.getName()) : o.rawValue(p.getName());
                m.put(p.getName(), x instanceof DynamicObject ? ((DynamicObject) x).getPkValue() : plain(x));
            }
            return m;
        } else if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(String.valueOf(k), plain(x)));
            return m;
        } else if (v instanceof Collection || v instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object x : v instanceof Collection ? (Collection<?>) v : Arrays.asList((Object[]) v)) {
                list.add(plain(x));
            }
            return list;
        } else if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        } else if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        } else if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v;
    }

    public static String json(Object v) {
        return JSON.toJSONString(plain(v), SerializerFeature.WriteMapNullValue);
    }

    /** An exception as the host shows it: class and message, on one line. */
    public static String describe(Throwable e) {
        while ((e instanceof InvocationTargetException || e.getClass() == RuntimeException.class) && e.getCause() != null) {
            e = e instanceof InvocationTargetException ? ((InvocationTargetException) e).getCause() : e.getCause();
        }
        return e.getClass().getName() + ": " + String.valueOf(e.getMessage()).replace('\n', ' ');
    }

    static {
        try {
            System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, "UTF-8"));
        } catch (UnsupportedEncodingException ignored) {
            // UTF-8 is always there
        }
    }
}
