package com.mirono.AlfarizkiDev;

final class Audioplayer_Activity$18 implements Runnable {
    final Audioplayer_Activity this$0;
    final AudioItem val$item;

    Audioplayer_Activity$18(Audioplayer_Activity this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // This is the no-metadata path. It leaves the same state as the metadata listener does
        // with null metadata, except that the progress task is reset before the fields are set.
        this.this$0.removeDialog(3);
        this.this$0.cancelUpdateProgressTask();
        this.this$0.resetProgressTask();
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.artist = "";
        this.this$0.album = "";
        this.this$0.genre = "";
        this.this$0.lyrics = "";
        this.this$0.extraInfo = this.val$item.description;
        this.this$0.updateAlbumArt();
        this.this$0.infoReady = true;
        this.this$0.showDialog(2);
    }
}
