package app.ui;

import java.lang.reflect.Type;

/** One rule of JsonConverters: turns a parsed JSON value into the given type. */
public interface Converter {
    Object convert(Object value, Type type) throws Exception;

    boolean supports(Class type);
}
