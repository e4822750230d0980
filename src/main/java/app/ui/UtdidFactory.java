package app.ui;

import android.content.Context;

import java.math.BigInteger;

/** This install's id for the pay SDK code: 24 random hex digits, made once and kept in the app's preferences. */
public abstract class UtdidFactory {
    public static PayloadHolder cachedInfo;

    public static PayloadHolder createInfo(Context context) {
        PayloadHolder info = new PayloadHolder();
        info.text = Prefs.getString(context, "utdid", null, null);
        if (StringUtil.isEmpty(info.text)) {
            info.text = String.format("%024x", new BigInteger(96, RandomHolder.getInstance()));
            Prefs.putString(context, "utdid", info.text, null);
        }
        return info;
    }
}
