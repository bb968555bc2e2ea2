package com.selvario.kou.faouzia;

final class Audio617415$16 implements Downloader.DownloadListener {
    final Audio617415 this$0;
    final AudioItem val$item;

    Audio617415$16(Audio617415 activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata response) {
        this$0.showTrackInfo(val$item, response);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -1 and -3 keep the URL in lastBadUrl. Every other error code is
        // ignored.
        switch (code) {
            default:
                break;

            case -1:
            case -3: 
                this$0.lastBadUrl = html;
                break;
        }
    }
}
