package com.ixlerel.dev500880.app1287455;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that no track info could be read.
 */
final class Audioplayer_1618237180_e3ff0741f0$19 implements Runnable {
    final Audioplayer_1618237180_e3ff0741f0 outer;

    Audioplayer_1618237180_e3ff0741f0$19(Audioplayer_1618237180_e3ff0741f0 audioplayer_1618237180_e3ff0741f0) {
        this.outer = audioplayer_1618237180_e3ff0741f0;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
