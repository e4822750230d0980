/*
 * Checks the JSON mapping in both directions: JsonSerializer.serialize turns an object into a map
 * of its instance fields, and JsonConverters.convert turns a parsed JSON tree into a value of a
 * declared generic field type.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The SDK's JSON mapper, both ways. */
public class JsonMapperTest {
    /** Holds an instance of itself in a static field, as a singleton does. */
    static class Point {
        /**
         * The expected map holds only x, so this static reference from Point to itself must not be
         * written.
         */
        static final Point ORIGIN = new Point();
        int x = 3;
    }

    static class Holder {
        Map<String, List<String>> map;
    }

    @Test
    public void anObjectIsWrittenWithoutItsStaticFields() {
        assertEquals(Collections.singletonMap("x", 3), JsonSerializer.serialize(new Point()));
    }

    @Test
    public void aMapOfListsIsRead() throws Exception {
        org.json.alipay.a list = new org.json.alipay.a();
        list.values.add("x");
        org.json.alipay.b object = new org.json.alipay.b();
        object.values.put("k", list);
        // The Type is taken from a real field so that the nested parameters Map<String,
        // List<String>> reach the converter, which a Class literal cannot carry.
        Object map = JsonConverters.convert(object, Holder.class.getDeclaredField("map").getGenericType());
        assertEquals(Collections.singletonMap("k", Collections.singletonList("x")), map);
    }
}
