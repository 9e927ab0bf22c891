package com.caldedex.lagusunda;

/**
 * Fills the track info fields from loaded tags, then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1613792129_1bbc315f1b$17
implements TagCallback {
    final AudioItem val$item;
    final Audioplayer_1613792129_1bbc315f1b this$0;

    Audioplayer_1613792129_1bbc315f1b$17(Audioplayer_1613792129_1bbc315f1b audioplayer_1613792129_1bbc315f1b, AudioItem audioItem) {
        this.this$0 = audioplayer_1613792129_1bbc315f1b;
        this.val$item = audioItem;
    }

    @Override
    public final void onTagsLoaded(TrackTags trackTags) {
        this.this$0.removeDialog(3);
        Audioplayer_1613792129_1bbc315f1b.access$5300(this.this$0);
        Audioplayer_1613792129_1bbc315f1b audioplayer_1613792129_1bbc315f1b = this.this$0;
        audioplayer_1613792129_1bbc315f1b.infoFileName = this.val$item.fileName;
        if (trackTags != null) {
            audioplayer_1613792129_1bbc315f1b = this.this$0;
            audioplayer_1613792129_1bbc315f1b.infoTitle = trackTags.title;
            audioplayer_1613792129_1bbc315f1b = this.this$0;
            audioplayer_1613792129_1bbc315f1b.infoArtist = trackTags.artist;
            audioplayer_1613792129_1bbc315f1b = this.this$0;
            audioplayer_1613792129_1bbc315f1b.infoAlbum = trackTags.album;
        } else {
            audioplayer_1613792129_1bbc315f1b = this.this$0;
            audioplayer_1613792129_1bbc315f1b.infoTitle = "";
            audioplayer_1613792129_1bbc315f1b = this.this$0;
            audioplayer_1613792129_1bbc315f1b.infoArtist = "";
            audioplayer_1613792129_1bbc315f1b = this.this$0;
            audioplayer_1613792129_1bbc315f1b.infoAlbum = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$item.url;
        Audioplayer_1613792129_1bbc315f1b.access$5100(this.this$0);
        // Set after all info fields are filled and before access$5500 and dialog 2 run.
        this.this$0.trackInfoLoaded = true;
        Audioplayer_1613792129_1bbc315f1b.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
