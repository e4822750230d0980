package app.ui;

import java.lang.reflect.Type;

/** Hands the SDK's own JSON containers over as they are when one of them is asked for. */
public final class ObjectConverter implements Converter {
    @Override
    public Object convert(Object value, Type type) {
        return ((Class) type).isInstance(value) ? value : null;
    }

    @Override
    public boolean supports(Class type) {
        return type == org.json.alipay.a.class || type == org.json.alipay.b.class;
    }
}
