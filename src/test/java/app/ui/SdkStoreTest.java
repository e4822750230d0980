/*
 * Runs under Robolectric with the application context and round-trips values through the imported
 * class a, in its calls with and without a context. It also checks that SecurePrefs keeps its
 * value in the vkeyid_settings preferences in a form other than the given text, and that it
 * returns null for a value it did not write.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.alipay.apmobilesecuritysdk.f.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkStoreTest {
    @Test
    public void storedValuesReadBackEncryptedAndForeignTextIsRefused() {
        Context context = RuntimeEnvironment.getApplication();
        a.a(context, "sdk_store", "apdid", "token-1");
        assertEquals("token-1", a.a(context, "sdk_store", "apdid"));
        a.a("sdk_config", "apdid", "token-2");
        assertEquals("token-2", a.a("sdk_config", "apdid"));

        SecurePrefs.saveSecureValue(context, "tid", "标识 3");
        assertEquals("标识 3", SecurePrefs.loadSecureValue(context, "tid"));
        // The raw preference differs from the input, so the value is not stored as given.
        assertNotEquals("标识 3", context.getSharedPreferences("vkeyid_settings", 0).getString("tid", ""));

        // Plain text written straight into the same key cannot be read back, and the read yields
        // null rather than the raw string.
        context.getSharedPreferences("vkeyid_settings", 0).edit().putString("tid", "plain text").commit();
        assertNull(SecurePrefs.loadSecureValue(context, "tid"));
    }
}
