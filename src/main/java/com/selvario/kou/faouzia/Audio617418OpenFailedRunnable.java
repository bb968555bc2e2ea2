/*
 * Fallback for Audio617418 when no tags are available for an item. It closes dialog 3, clears the
 * pending task and item, and fills the fields from the item alone. Then it resets the scroll,
 * raises the flag and opens dialog 2.
 */
package com.selvario.kou.faouzia;

/**
 * Shows the item's title and description with artist, album, year and shoutcast left empty.
 */
final class Audio617418OpenFailedRunnable implements Runnable {
    final Audio617418 owner;
    final AudioItem audioItem;


    Audio617418OpenFailedRunnable(Audio617418 audio617418, AudioItem audioitem) {
        this.owner = audio617418;
        this.audioItem = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        // The pending item is cleared before any field is written; the tag callback clears it
        // last.
        owner.clearTrackInfoItem();
        // Unlike the track info callback, the owner's update runs before these fields are set.
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.resetTrackInfoScroll();
        // This owner uses trackInfoShowing, not showingTrackInfo; it is raised before
        // showDialog(2) so it is true when the dialog opens.
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
