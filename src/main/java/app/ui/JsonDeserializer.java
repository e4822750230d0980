/*
 * Converts parsed JSON values into Java objects for a target Type, with one mode per instance
 * chosen by kind: arrays, collections, dates from a Long, enums by name, objects filled field by
 * field, String-keyed maps, and pass-through for anything else. supports() states which classes a
 * mode accepts, while convert() does the work. It sends each element, field or map value back
 * through JsonConverters.convert, so nested values reach the shared entry point again. Container
 * modes return null when the value's class is not exactly the expected one, and throw
 * IllegalArgumentException for types they cannot build.
 */
package app.ui;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** 按 kind 反序列化 JSON 值：数组、集合、日期、枚举、对象、Map，其余原样返回。 */
public final class JsonDeserializer implements Converter {
        /**
         * Modes are 0 array, 1 collection, 2 date, 3 enum, 4 object and 5 map; any other value
         * returns the input unchanged.
         */
        public final int kind;

        public JsonDeserializer(int kind) {
            this.kind = kind;
        }

        @Override
        public final Object convert(Object value, Type type) throws Exception {
            if (kind == 0) {
                // value must not be null in the container modes, since getClass() is called on it,
                // and the equals test rejects subclasses as well.
                if (!value.getClass().equals(org.json.alipay.a.class)) {
                    return null;
                }
                org.json.alipay.a jsonArray = (org.json.alipay.a) value;
                // Generic array types such as T[] or List<String>[] are refused; only a plain
                // Class with a component type is handled.
                if (type instanceof GenericArrayType) {
                    throw new IllegalArgumentException("Does not support generic array!");
                }
                Class<?> componentType = ((Class<?>) type).getComponentType();
                int length = jsonArray.a();
                // The array is sized from a() up front and filled index by index, so for String[]
                // each item is converted to String and stored at the same position.
                Object target = Array.newInstance(componentType, length);
                for (int index = 0; index < length; index++) {
                    Object item = JsonConverters.convert(jsonArray.a(index), componentType);
                    Array.set(target, index, item);
                }
                return target;
            }
            if (kind == 1) {
                if (!value.getClass().equals(org.json.alipay.a.class)) {
                    return null;
                }
                Class<?> rawClass = JsonTypes.rawClass(type);
                org.json.alipay.a jsonArray = (org.json.alipay.a) value;
                Collection target;
                // Order matters because isAssignableFrom accepts supertypes: AbstractCollection
                // would match HashSet, so it is caught first; Collection and Set reach HashSet;
                // SortedSet reaches TreeSet; List falls through to ArrayList.
                if (rawClass == AbstractCollection.class) {
                    target = new ArrayList();
                } else if (rawClass.isAssignableFrom(HashSet.class)) {
                    target = new HashSet();
                } else if (rawClass.isAssignableFrom(LinkedHashSet.class)) {
                    target = new LinkedHashSet();
                } else if (rawClass.isAssignableFrom(TreeSet.class)) {
                    target = new TreeSet();
                } else if (rawClass.isAssignableFrom(ArrayList.class)) {
                    target = new ArrayList();
                } else if (rawClass.isAssignableFrom(EnumSet.class)) {
                    Type itemType = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
                    target = EnumSet.noneOf((Class) itemType);
                } else {
                    // Any other collection type needs a no-arg constructor; a failure there
                    // becomes IllegalArgumentException.
                    try {
                        target = (Collection) rawClass.newInstance();
                    } catch (Exception e) {
                        throw new IllegalArgumentException("create instane error, class " + rawClass.getName());
                    }
                }
                // The element type comes from the first type argument, so a raw collection type is
                // refused here, after its instance was already created.
                if (!(type instanceof ParameterizedType)) {
                    throw new IllegalArgumentException("Does not support the implement for generics.");
                }
                Type elementType = ((ParameterizedType) type).getActualTypeArguments()[0];
                // Items are converted and added in array order; a set keeps one copy of equal
                // items, and a TreeSet needs them mutually comparable.
                for (int index = 0; index < jsonArray.a(); index++) {
                    Object raw = jsonArray.a(index);
                    Object item = JsonConverters.convert(raw, elementType);
                    target.add(item);
                }
                return target;
            }
            if (kind == 2) {
                // Expects a Long of epoch milliseconds, so 0 gives the epoch itself; any other
                // value type fails the cast.
                Long millis = (Long) value;
                return new Date(millis);
            }
            if (kind == 3) {
                // Matches a constant by exact name from toString(); a name with no constant makes
                // Enum.valueOf throw IllegalArgumentException.
                return Enum.valueOf((Class) type, value.toString());
            }
            if (kind == 4) {
                if (!value.getClass().equals(org.json.alipay.b.class)) {
                    return null;
                }
                org.json.alipay.b jsonObject = (org.json.alipay.b) value;
                Class<?> c = (Class<?>) type;
                // The target class needs a no-arg constructor that newInstance can call.
                Object target = c.newInstance();
                // Walks from the class up through each superclass, stopping before Object, so
                // inherited fields are filled too; a name declared at two levels is set at both
                // from one key.
                while (!c.equals(Object.class)) {
                    Field[] declaredFields = c.getDeclaredFields();
                    if (declaredFields != null && declaredFields.length > 0) {
                        for (Field field : declaredFields) {
                            String name = field.getName();
                            Type fieldType = field.getGenericType();
                            // Only keys present in the value are written, private fields included
                            // via setAccessible; other fields keep what the constructor gave them.
                            if (jsonObject.b(name)) {
                                field.setAccessible(true);
                                Object raw = jsonObject.a(name);
                                field.set(target, JsonConverters.convert(raw, fieldType));
                            }
                        }
                    }
                    c = (Class<?>) c.getSuperclass();
                }
                return target;
            }
            if (kind == 5) {
                if (!value.getClass().equals(org.json.alipay.b.class)) {
                    return null;
                }
                org.json.alipay.b jsonObject = (org.json.alipay.b) value;
                // The map comes from newMap before the generics check, so the declared map type
                // decides the implementation.
                Map target = newMap(type);
                if (!(type instanceof ParameterizedType)) {
                    throw new IllegalArgumentException("Deserialize Map must be Generics!");
                }
                ParameterizedType parameterizedType = (ParameterizedType) type;
                Type keyType = parameterizedType.getActualTypeArguments()[0];
                Type valueType = parameterizedType.getActualTypeArguments()[1];
                // Only String keys are allowed; Map<Integer, X> is refused.
                if (String.class != keyType) {
                    throw new IllegalArgumentException("Deserialize Map Key must be String.class");
                }
                Iterator iterator = jsonObject.a();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    // Values whose raw class is simple are stored as read; others are converted to
                    // the declared value type.
                    if (JsonTypes.isSimpleType(JsonTypes.rawClass(valueType))) {
                        Object raw = jsonObject.a(key);
                        target.put(key, raw);
                        continue;
                    }
                    Object entryValue = jsonObject.a(key);
                    entryValue = JsonConverters.convert(entryValue, valueType);
                    target.put(key, entryValue);
                }
                return target;
            }
            return value;
        }

        @Override
        public final boolean supports(Class c) {
            // Each mode accepts just the classes its convert() branch can build.
            if (kind == 0) {
                return c.isArray();
            }
            if (kind == 1) {
                return Collection.class.isAssignableFrom(c);
            }
            if (kind == 2) {
                return Date.class.isAssignableFrom(c);
            }
            if (kind == 3) {
                return Enum.class.isAssignableFrom(c);
            }
            if (kind == 4) {
                // The object mode accepts every class.
                return true;
            }
            if (kind == 5) {
                return Map.class.isAssignableFrom(c);
            }
            // Any other kind accepts simple types only, matching the pass-through in convert().
            return JsonTypes.isSimpleType(c);
        }

        @SuppressWarnings({"unchecked"})
        public static Map newMap(Type type) {
            // Matches exact types first: Map or HashMap gives HashMap, SortedMap or TreeMap gives
            // TreeMap, ConcurrentMap gives ConcurrentHashMap.
            if (type == Properties.class) {
                return new Properties();
            }
            if (type == Hashtable.class) {
                return new Hashtable();
            }
            if (type == IdentityHashMap.class) {
                return new IdentityHashMap();
            }
            if (type == SortedMap.class || type == TreeMap.class) {
                return new TreeMap();
            }
            if (type == ConcurrentMap.class || type == ConcurrentHashMap.class) {
                return new ConcurrentHashMap();
            }
            if (type == Map.class || type == HashMap.class) {
                return new HashMap();
            }
            if (type == LinkedHashMap.class) {
                return new LinkedHashMap();
            }
            // A parameterized type is resolved by its raw type, so Map<String, Integer> goes
            // through Map to HashMap.
            if (type instanceof ParameterizedType) {
                Type rawType = ((ParameterizedType) type).getRawType();
                return newMap(rawType);
            }
            Class<?> clazz = (Class<?>) type;
            // Interfaces not listed above, such as NavigableMap, cannot be instantiated and are
            // refused; other classes are created through their no-arg constructor.
            if (clazz.isInterface()) {
                throw new IllegalArgumentException("unsupport type " + type);
            }
            try {
                return (Map) clazz.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("unsupport type " + type, e);
            }
        }
    }
