package com.caldedex.lagusunda;

/**
 * Shows dialog 2 with every text field blank except the file name and URL.
 */
final class Audioplayer_1613792129_1bbc315f1b$18
implements Runnable {
    final AudioItem val$item;
    final Audioplayer_1613792129_1bbc315f1b this$0;

    Audioplayer_1613792129_1bbc315f1b$18(Audioplayer_1613792129_1bbc315f1b audioplayer_1613792129_1bbc315f1b, AudioItem audioItem) {
        this.this$0 = audioplayer_1613792129_1bbc315f1b;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1613792129_1bbc315f1b.access$5300(this.this$0);
        Audioplayer_1613792129_1bbc315f1b audioplayer_1613792129_1bbc315f1b = this.this$0;
        audioplayer_1613792129_1bbc315f1b.infoFileName = this.val$item.fileName;
        audioplayer_1613792129_1bbc315f1b = this.this$0;
        audioplayer_1613792129_1bbc315f1b.infoTitle = "";
        audioplayer_1613792129_1bbc315f1b = this.this$0;
        audioplayer_1613792129_1bbc315f1b.infoArtist = "";
        audioplayer_1613792129_1bbc315f1b = this.this$0;
        audioplayer_1613792129_1bbc315f1b.infoAlbum = "";
        audioplayer_1613792129_1bbc315f1b = this.this$0;
        audioplayer_1613792129_1bbc315f1b.infoComment = "";
        audioplayer_1613792129_1bbc315f1b = this.this$0;
        audioplayer_1613792129_1bbc315f1b.infoUrl = this.val$item.url;
        Audioplayer_1613792129_1bbc315f1b.access$5100(this.this$0);
        audioplayer_1613792129_1bbc315f1b = this.this$0;
        audioplayer_1613792129_1bbc315f1b.trackInfoLoaded = true;
        Audioplayer_1613792129_1bbc315f1b.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
