package com.selvario.kou.faouzia;

final class Audio617415OpenFailedRunnable implements Runnable {
    final Audio617415 this$0;
    final AudioItem val$item;

    Audio617415OpenFailedRunnable(Audio617415 activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    /**
     * Used when there is no tag data. It shows the item's own title and description and clears
     * every other track info field.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.clearTrackInfoItem();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
