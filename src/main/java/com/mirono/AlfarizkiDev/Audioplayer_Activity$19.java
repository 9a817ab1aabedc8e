package com.mirono.AlfarizkiDev;

import android.widget.Toast;

final class Audioplayer_Activity$19 implements Runnable {
    final Audioplayer_Activity this$0;

    Audioplayer_Activity$19(Audioplayer_Activity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The duration flag 1 equals Toast.LENGTH_LONG. Dialog 3 is closed here without dialog 2
        // being shown.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
