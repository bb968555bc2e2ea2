/*
 * Runnable carrying one Audio617412 and the AudioItem whose track-info lookup failed. Posted to
 * the activity, it clears dialog 3, the task and the pending item, then writes a record with only
 * the item's title and description. It resets the scroll and shows dialog 2, so the user still
 * gets the dialog without any metadata.
 */
package com.selvario.kou.faouzia;

final class Audio617412OpenFailedRunnable implements Runnable {
    final AudioItem item;
    final Audio617412 activity;

    Audio617412OpenFailedRunnable(Audio617412 audio617412, AudioItem audioItem) {
        this.activity = audio617412;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Like the track-info callback but with every metadata field blank. Here clearTrackInfoItem runs
        // before the dialog fields are filled.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.clearTrackInfoItem();
        // Title and description still come from the item, so the dialog names the track even
        // though nothing was read.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        // Set before showDialog so building dialog 2 sees the info as ready.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
