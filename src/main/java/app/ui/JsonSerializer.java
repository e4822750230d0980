/*
 * Converts an object graph into plain JSON-ready values: lists, string-keyed sorted maps, longs,
 * strings and leaf values returned as they are. serialize tries the rules in supported in list
 * order, and the first rule whose supports accepts the runtime class picks the conversion by its
 * kind. Arrays, iterables, maps and reflected objects recurse back into serialize for each
 * element, value or field. A null input gives null, and a class that no rule accepts raises
 * IllegalArgumentException.
 */
package app.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public abstract class JsonSerializer {
    /**
     * Order matters: a class accepted by several rules is handled by the earliest one, so the
     * kinds are tried as 6, 3, 2, 5, 1, 0, 4, and the reflective field walk of kind 4 comes last.
     */
    public static final ArrayList<JsonDeserializer> supported = new ArrayList<>();

    static {
        supported.add(new JsonDeserializer(6));
        supported.add(new JsonDeserializer(3));
        supported.add(new JsonDeserializer(2));
        supported.add(new JsonDeserializer(5));
        supported.add(new JsonDeserializer(1));
        supported.add(new JsonDeserializer(0));
        supported.add(new JsonDeserializer(4));
    }


    public static Object serialize(Object data) {
        if (data == null) { return null; }
        for (JsonDeserializer rule : supported) {
            if (!rule.supports(data.getClass())) { continue; }
            Object result;
            // Kinds 0 to 5 each have a branch; any other kind, such as the registered 6, passes
            // the value through unchanged.
            switch (rule.kind) {
                case 0:
                    ArrayList<Object> _list = new ArrayList<>();
                    // Elements are serialized one by one in their original order, and a null
                    // element stays null in the list.
                    for (Object obj : (Object[]) data) {
                        _list.add(serialize(obj));
                    }
                    result = _list;
                    break;
                case 1:
                    ArrayList<Object> list = new ArrayList<>();
                    for (Object obj : (Iterable) data) {
                        list.add(serialize(obj));
                    }
                    result = list;
                    break;
                case 2:
                    // Dates become epoch milliseconds as a Long.
                    result = ((Date) data).getTime();
                    break;
                case 3:
                    // Enums become their constant name, not their ordinal or toString.
                    result = ((Enum) data).name();
                    break;
                case 4:
                    // A TreeMap sorts keys, so the field order in the output is stable. Static
                    // fields and null values are left out.
                    Map<String, Object> _map = new TreeMap<>();
                    Class<?> cls = data.getClass();
                    Field[] fields = cls.getDeclaredFields();
                    // Walks from the runtime class up through each superclass and stops before
                    // Object, so inherited fields are included.
                    while (!cls.equals(Object.class)) {
                        if (fields != null && fields.length > 0) {
                            for (Field field : fields) {
                                Object value = null;
                                if (field != null) {
                                    // 忽略非静态内部类在 Java 层添加的成员变量
                                    if (!"this$0".equals(field.getName()) && !Modifier.isStatic(field.getModifiers())) {
                                        final boolean accessible = field.isAccessible();
                                        field.setAccessible(true);
                                        Object fv;
                                        try {
                                            fv = field.get(data);
                                        } catch (IllegalAccessException ex) {
                                            // The declared return type lets this line be written
                                            // as a throw, so the compiler knows fv is assigned on
                                            // every path that continues.
                                            throw JsonSerializer.<RuntimeException>rethrowUnchecked(ex);
                                        }

                                        if (fv != null) {
                                            field.setAccessible(accessible);
                                            value = serialize(fv);
                                        }
                                    }
                                }
                                if (value != null) {
                                    _map.put(field.getName(), value);
                                }
                            }
                        }
                        cls = cls.getSuperclass();
                        fields = cls.getDeclaredFields();
                    }
                    result = _map;
                    break;
                case 5:
                    Map<String, Object> map = new TreeMap<>();
                    for (Map.Entry<Object, Object> e : ((Map<Object, Object>) data).entrySet()) {
                        // Keys must be String; any other key, including null, aborts the whole
                        // call with IllegalArgumentException. Values recurse.
                        if (e.getKey() instanceof String) {
                            map.put((String) e.getKey(), serialize(e.getValue()));
                        } else {
                            throw new IllegalArgumentException("Map key must be String!");
                        }
                    }
                    result = map;
                    break;
                default:
                    result = data;
                    break;
            }
            // For non-null data every branch yields a non-null result, so the first accepting rule
            // always returns here.
            if (result != null) { return result; }
        }
        // Reached only when no rule in supported accepts the class.
        throw new IllegalArgumentException("Unsupported Class : " + data.getClass());
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
