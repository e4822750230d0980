package app.ui;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Type helpers of the SDK's JSON mapper. */
public abstract class JsonTypes {
    /** Primitives, their wrappers, String and Object: values the mapper passes through. */
    public static boolean isSimpleType(Class type) {
        return type.isPrimitive() || type == String.class || type == Object.class || type == Boolean.class
                || type == Character.class || Number.class.isAssignableFrom(type);
    }

    public static Class rawClass(Type type) {
        if (type instanceof ParameterizedType) return rawClass(((ParameterizedType) type).getRawType());
        if (type instanceof GenericArrayType)
            return Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        return (Class) type;
    }
}
