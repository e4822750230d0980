// Stand-in for the Alipay SDK's bundled JSON object: a map read by key.
package org.json.alipay;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class b {
    public final Map<String, Object> values = new LinkedHashMap<>();

    public Iterator<String> a() {
        return values.keySet().iterator();
    }

    public Object a(String key) {
        return values.get(key);
    }

    public boolean b(String key) {
        return values.containsKey(key);
    }
}
