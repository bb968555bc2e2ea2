package com.selvario.kou.faouzia;

final class Audio617412$17 implements TrackInfoListener {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Audio617412 activity;

    Audio617412$17(Audio617412 audio617412, AudioItem audioItem) {
        this.activity = audio617412;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        Audio617412.access$5300(this.activity);
        this.activity.dialogTitle = this.item.title;
        if (ti != null) {
            this.activity.dialogArtist = ti.artist;
            this.activity.dialogAlbum = ti.album;
            this.activity.dialogGenre = ti.genre;
        } else {
            this.activity.dialogAlbum = "";
            this.activity.dialogArtist = "";
            this.activity.dialogGenre = "";
        }
        this.activity.dialogNotes = "";
        this.activity.dialogDescription = this.item.description;
        Audio617412.access$5100(this.activity);
        // Set before showDialog so building dialog 2 sees the info as ready.
        this.activity.trackInfoReady = true;
        Audio617412.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
