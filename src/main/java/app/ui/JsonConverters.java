/*
 * Builds one ordered list of converters once, in the static initializer, and convert walks it in
 * that order. List position therefore sets priority among converters that support the same raw
 * class. A converter that supports a type but returns null passes the value on to the next one.
 */
package app.ui;

import java.lang.reflect.Type;
import java.util.ArrayList;

public abstract class JsonConverters {
    public static final ArrayList CONVERTERS;

    static {
        final ArrayList list = new ArrayList();
        CONVERTERS = list;
        // Order is priority: ObjectConverter is fifth, so deserializers 1, 0 and 4 are reached
        // only when the earlier entries decline or return null.
        list.add(new JsonDeserializer(6));
        CONVERTERS.add(new JsonDeserializer(3));
        CONVERTERS.add(new JsonDeserializer(2));
        CONVERTERS.add(new JsonDeserializer(5));
        CONVERTERS.add(new ObjectConverter());
        CONVERTERS.add(new JsonDeserializer(1));
        CONVERTERS.add(new JsonDeserializer(0));
        CONVERTERS.add(new JsonDeserializer(4));
    }

    
    // Returns the first non-null result of a converter that supports the type
    public static final Object convert(Object o, Type type) throws Exception {
        for (final Converter converter : (ArrayList<Converter>) JsonConverters.CONVERTERS) {
            // The support check sees only the raw class, while convert receives the full Type, so
            // converters can still read generic arguments.
            if (converter.supports(JsonTypes.rawClass(type))) {
                final Object result = converter.convert(o, type);
                if (result != null) {
                    return result;
                }
            }
        }
        // Null here covers both "no converter supports the type" and "every supporting converter
        // returned null".
        return null;
    }
}
