package com.caldedex.lagusunda;

import android.widget.Toast;

final class Audioplayer_1613792129_1bbc315f1b$19
implements Runnable {
    final Audioplayer_1613792129_1bbc315f1b this$0;

    Audioplayer_1613792129_1bbc315f1b$19(Audioplayer_1613792129_1bbc315f1b audioplayer_1613792129_1bbc315f1b) {
        this.this$0 = audioplayer_1613792129_1bbc315f1b;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Removes dialog 3 and shows the message with Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
