package com.mirono.AlfarizkiDev;

final class Audioplayer_Activity$16 implements ContentDownloader.Listener {
    final Audioplayer_Activity this$0;
    final AudioItem val$item;

    Audioplayer_Activity$16(Audioplayer_Activity this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onDownloaded(DownloadedContent content) {
        this.this$0.extractTags(this.val$item, content);
    }

    @Override
    public final void onError(String error, int rc) {
        // Only return codes -3 and -1 record the message. Other codes are ignored here.
        if (rc == -3 || rc == -1) {
            this.this$0.errorMessage = error;
        }
    }
}
