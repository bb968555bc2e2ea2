/*
 * Fallback for Audio617415 when an item has no tag data. Dialog 3 is closed, the pending task and
 * item are cleared, the fields are filled from the AudioItem alone and dialog 2 is opened.
 */
package com.selvario.kou.faouzia;

final class Audio617415OpenFailedRunnable implements Runnable {
    final Audio617415 owner;
    final AudioItem item;

    Audio617415OpenFailedRunnable(Audio617415 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    /**
     * Used when there is no tag data. It shows the item's own title and description and clears
     * every other track info field.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        // The pending item is cleared here before the fields are filled; the tag callback clears
        // it only after setting them.
        owner.clearTrackInfoItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        // Raised before showDialog(2), so the flag is already true when the dialog opens.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
