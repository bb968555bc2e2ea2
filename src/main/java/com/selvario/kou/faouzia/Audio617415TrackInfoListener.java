/*
 * Success callback of a track info lookup for Audio617415. It closes dialog 3 and clears the
 * pending task. It then fills the six fields from the item and the tags, resets the scroll and
 * raises showingTrackInfo. Last, it clears the pending item and opens dialog 2.
 */
package com.selvario.kou.faouzia;

final class Audio617415TrackInfoListener implements TrackInfoListener {
    final Audio617415 owner;
    final AudioItem item;

    Audio617415TrackInfoListener(Audio617415 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo tags) {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        // Null tags clear artist, album and year to empty strings, so no earlier track's values
        // reach the dialog.
        if (tags != null) {
            owner.trackInfoArtist = tags.artist;
            owner.trackInfoAlbum = tags.album;
            owner.trackInfoYear = tags.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        // The pending item is cleared only after the fields and the flag are set, the reverse of
        // the order in Audio617415OpenFailedRunnable.
        owner.clearTrackInfoItem();
        owner.showDialog(2);
    }
}
