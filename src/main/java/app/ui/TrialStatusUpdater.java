/*
 * Renders the sharing-permission state into an open dialog once a lookup has finished. run first
 * drops stale results: a finishing activity, a hidden dialog, a container whose tag is no longer
 * the same object, or a session token that differs from the one the lookup used. A null status
 * keeps the current buttons and shows a retry message only while the action button is disabled.
 * Otherwise it builds a status label, such as remaining free days worked out from the ISO-8601
 * expiry text, then rebuilds the container: one invite button when access is granted, or free and
 * paid unlock options when it is not.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvivex.memory.MainActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class TrialStatusUpdater implements Runnable {
    public final MainActivity activity;
    public final Dialog dialog;
    public final LinearLayout container;
    /**
     * Compared by reference against the container tag, so any newer tag set on the container makes
     * this run a no-op.
     */
    public final Object expectedTag;
    public final String userId;
    public final ShareStatus status;
    public final TextView actionButton;
    public final TextView statusLabel;
    public final String titleText;

    public TrialStatusUpdater(MainActivity activity, Dialog dialog, LinearLayout container, Object expectedTag, String userId,
            ShareStatus status, TextView actionButton, TextView statusLabel, String titleText) {
        this.activity = activity;
        this.dialog = dialog;
        this.container = container;
        this.expectedTag = expectedTag;
        this.userId = userId;
        this.status = status;
        this.actionButton = actionButton;
        this.statusLabel = statusLabel;
        this.titleText = titleText;
    }

    @Override
    public void run() {
        if (this.activity.isFinishing()
                || this.activity.isDestroyed()
                || !dialog.isShowing()
                || container.getTag() != expectedTag) {
            return;
        }
        String currentUserId = activity.session.getToken();
        // userId is the token DownloadTask fetched with: a result of another session is ignored.
        if (!userId.equals(currentUserId)) {
            return;
        }
        if (status == null) {
            // A disabled action button means nothing usable is on screen yet, so only then is the
            // retry text shown.
            if (!actionButton.isEnabled()) {
                actionButton.setText("暂时无法获取共享权限，正在重试…");
                statusLabel.setText(titleText.concat("（免费天数暂不可用）"));
            }
            return;
        }
        String statusText;
        if (status.unlockedForever) {
            statusText = "已永久解锁";
        } else if (!status.hasAccess) {
            statusText = "剩余免费0天";
        } else if (!status.expiryText.isEmpty()) {
            // This fallback text stays if neither pattern parses.
            statusText = "免费期限暂不可用";
            // The first pattern accepts fractional seconds and the second does not; XXX takes
            // offsets such as Z or +08:00.
            String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"};
            for (String pattern : patterns) {
                DateFormat format = new SimpleDateFormat(pattern, Locale.US);
                // Strict parsing rejects out-of-range fields instead of rolling them over into the
                // next unit.
                format.setLenient(false);
                try {
                    long expiryTime = format.parse(status.expiryText).getTime();
                    // Days round up and never go below zero: 36 hours left gives 1.5, shown as 2
                    // days, and an expiry before the reference time gives 0.
                    long remainingDays = (long) Math.ceil(Math.max(0L, expiryTime - status.referenceTime) / 86_400_000d);
                    statusText = "剩余免费" + remainingDays + "天";
                    break;
                } catch (ParseException ignored) {
                    // Try the next ISO-8601 pattern.
                }
            }
        } else {
            statusText = "免费期未开始计时";
        }
        statusLabel.setText(titleText + "（" + statusText + "）");
        // The container is cleared before either layout is added, so repeated runs never stack
        // buttons.
        container.removeAllViews();
        if (status.hasAccess) {
            actionButton.setText("发送共享邀请");
            actionButton.setEnabled(true);
            // With access, one full-width invite button 47 dp tall is the only child.
            container.addView(actionButton, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    activity.dpToPx(47)
            ));
            return;
        }
        TextView freeButton = activity.createTextView(
                "免费解锁1个月\n（可无限续）",
                12,
                MainActivity.colorTextDark,
                Gravity.CENTER
        );
        freeButton.setLines(2);
        freeButton.setLineSpacing(0, 0.92f);
        freeButton.setTypeface(activity.typeface, Typeface.BOLD);
        freeButton.setContentDescription("免费解锁1个月（可无限续）");
        freeButton.setBackground(activity.roundedBackground(Color.rgb(238, 245, 233), Color.rgb(142, 178, 139), 1, 15));
        // ClickDispatcher codes 6 and 7 send the free and paid buttons to different handlers.
        freeButton.setOnClickListener(new ClickDispatcher(activity, 6));
        // Weight 1 with zero width makes the free button and the paid column split the row
        // equally.
        container.addView(freeButton, new LinearLayout.LayoutParams(0, activity.dpToPx(64), 1));
        TextView paidButton = activity.createTextView(
                "9.9元\n永久解锁",
                12,
                MainActivity.colorTextDark,
                Gravity.CENTER
        );
        paidButton.setLines(2);
        paidButton.setLineSpacing(0, 0.92f);
        paidButton.setTypeface(activity.typeface, Typeface.BOLD);
        paidButton.setContentDescription("9.9元永久解锁共享功能");
        paidButton.setBackground(activity.roundedBackground(
                MainActivity.colorYellow,
                MainActivity.colorTextDark,
                2,
                15
        ));
        paidButton.setOnClickListener(new ClickDispatcher(activity, 7));
        // The paid button and its hint are stacked in a vertical column so that together they take
        // the second half of the row.
        LinearLayout paidBox = new LinearLayout(activity);
        paidBox.setOrientation(LinearLayout.VERTICAL);
        paidBox.addView(paidButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                activity.dpToPx(64)
        ));
        TextView hint = activity.createTextView(
                "（接收方也需解锁）",
                11,
                MainActivity.colorTextMuted,
                Gravity.CENTER
        );
        hint.setLineSpacing(activity.dpToPx(2), 1);
        paidBox.addView(hint, activity.createMarginParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                6,
                0
        ));
        LinearLayout.LayoutParams paidParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // The 8 dp left margin separates the paid column from the free button.
        paidParams.leftMargin = activity.dpToPx(8);
        container.addView(paidBox, paidParams);
    }
}
