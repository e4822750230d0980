// Stand-in for the Alipay SDK's bundled JSON array: a list read by length and index.
package org.json.alipay;

import java.util.ArrayList;
import java.util.List;

public class a {
    public final List<Object> values = new ArrayList<>();

    public int a() {
        return values.size();
    }

    public Object a(int index) {
        return values.get(index);
    }
}
