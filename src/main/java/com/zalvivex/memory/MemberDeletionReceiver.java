package com.zalvivex.memory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ui.PetSnapshot;
import app.ui.SyncStore;

public class MemberDeletionReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String stringExtra = intent.getStringExtra("member_id");
        PetSnapshot member = new SyncStore(context).findMember(stringExtra);
        if (member != null) {
            long j = member.deleteAt;
            // Only a deletion time above zero and not later than the current time in milliseconds triggers
            // deletion. Zero, negative and future times are ignored.
            if (j > 0 && j <= System.currentTimeMillis()) {
                MainActivity.deleteMemberData(context, stringExtra);
            }
        }
    }
}
