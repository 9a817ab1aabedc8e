package com.mirono.AlfarizkiDev;

final class Audioplayer_Activity$17 implements TrackMetadataListener {
    final Audioplayer_Activity this$0;
    final AudioItem val$item;

    Audioplayer_Activity$17(Audioplayer_Activity this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metaData) {
        // Dialog 3 is closed first and dialog 2 opened last, once every info field is set.
        this.this$0.removeDialog(3);
        this.this$0.cancelUpdateProgressTask();
        this.this$0.trackTitle = this.val$item.title;
        if (metaData != null) {
            this.this$0.artist = metaData.artist;
            this.this$0.album = metaData.album;
            this.this$0.genre = metaData.genre;
        } else {
            // A null metadata result still shows the info dialog, with empty artist, album and
            // genre.
            this.this$0.artist = "";
            this.this$0.album = "";
            this.this$0.genre = "";
        }
        this.this$0.lyrics = "";
        this.this$0.extraInfo = this.val$item.description;
        this.this$0.updateAlbumArt();
        // infoReady is set only after updateAlbumArt, so readers of the flag see complete fields.
        this.this$0.infoReady = true;
        this.this$0.resetProgressTask();
        this.this$0.showDialog(2);
    }
}
