package com.selvario.kou.faouzia;

final class Audio617412$18 implements Runnable {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Audio617412 activity;

    Audio617412$18(Audio617412 audio617412, AudioItem audioItem) {
        this.activity = audio617412;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Like the track-info callback but with every metadata field blank. Here access$5500 runs
        // before the dialog fields are filled.
        this.activity.removeDialog(3);
        Audio617412.access$5300(this.activity);
        Audio617412.access$5500(this.activity);
        this.activity.dialogTitle = this.item.title;
        this.activity.dialogAlbum = "";
        this.activity.dialogArtist = "";
        this.activity.dialogGenre = "";
        this.activity.dialogNotes = "";
        this.activity.dialogDescription = this.item.description;
        Audio617412.access$5100(this.activity);
        // Set before showDialog so building dialog 2 sees the info as ready.
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
