package com.zalvivex.memory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ui.PetSnapshot;
import app.ui.SyncStore;

public class MemberDeletionReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String memberId = intent.getStringExtra("member_id");
        PetSnapshot member = new SyncStore(context).findMember(memberId);
        if (member != null) {
            long deleteAt = member.deleteAt;
            // Only a deletion time above zero and not later than the current time in milliseconds triggers
            // deletion. Zero, negative and future times are ignored.
            if (deleteAt > 0 && deleteAt <= System.currentTimeMillis()) {
                MainActivity.deleteMemberData(context, memberId);
            }
        }
    }
}
