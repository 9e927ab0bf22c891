package com.caldedex.lagusunda;

/**
 * Records an error message only for the two codes checked in onError.
 */
final class Audioplayer_1613792129_1bbc315f1b$16
implements TrackLoader.TrackCallback {
    final AudioItem val$item;
    final Audioplayer_1613792129_1bbc315f1b this$0;

    Audioplayer_1613792129_1bbc315f1b$16(Audioplayer_1613792129_1bbc315f1b audioplayer_1613792129_1bbc315f1b, AudioItem audioItem) {
        this.this$0 = audioplayer_1613792129_1bbc315f1b;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        Audioplayer_1613792129_1bbc315f1b.access$3300(this.this$0, this.val$item, trackResult);
    }

    @Override
    public final void onError(String string2, int n2) {
        // Any other code leaves trackError as it was.
        if (n2 == -3 || n2 == -1) {
            Audioplayer_1613792129_1bbc315f1b audioplayer_1613792129_1bbc315f1b = this.this$0;
            audioplayer_1613792129_1bbc315f1b.trackError = string2;
        }
    }
}
