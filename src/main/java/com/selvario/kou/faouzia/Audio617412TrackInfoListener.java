/*
 * TrackInfoListener for Audio617412 that turns one finished lookup into the info dialog. It
 * removes progress dialog 3 and drops the task, then copies artist, album and year from the
 * result, or blanks them for null. Title and description come from the bound item; the scroll is
 * reset and dialog 2 is shown last.
 */
package com.selvario.kou.faouzia;

final class Audio617412TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio617412 activity;

    Audio617412TrackInfoListener(Audio617412 audio617412, AudioItem audioItem) {
        this.activity = audio617412;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.trackInfoTitle = this.item.title;
        if (ti != null) {
            this.activity.trackInfoArtist = ti.artist;
            this.activity.trackInfoAlbum = ti.album;
            this.activity.trackInfoYear = ti.year;
        } else {
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        // Set before showDialog so building dialog 2 sees the info as ready.
        this.activity.showingTrackInfo = true;
        // The pending item is cleared last, after the record is complete and just before dialog 2
        // is shown.
        this.activity.clearTrackInfoItem();
        this.activity.showDialog(2);
    }
}
