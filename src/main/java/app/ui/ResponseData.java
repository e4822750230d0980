/*
 * Plain holder of response fields; each is public, mutable and starts as null.
 */
package app.ui;

import java.util.Map;

public final class ResponseData {
    public String body; public String status; public String message; public String orderNo;
    public String returnUrl; public Map params; public String signature;
}
