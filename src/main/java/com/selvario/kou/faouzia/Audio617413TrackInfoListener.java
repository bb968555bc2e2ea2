/*
 * TrackInfoListener for Audio617413 bound to one item. When a lookup finishes it removes dialog 3,
 * releases the progress state, and fills the activity's trackInfo fields from the result and the
 * item. It then prepares the dialog, sets showingTrackInfo, releases the dialog state and shows
 * dialog 2.
 */
package com.selvario.kou.faouzia;

final class Audio617413TrackInfoListener implements TrackInfoListener {

  final Audio617413 audio;
  final AudioItem item;

  Audio617413TrackInfoListener(Audio617413 audio, AudioItem audioItem) {
    this.audio = audio;
    item = audioItem;
  }

  /**
   * A null info leaves artist, album and year empty; the Shoutcast field is always cleared.
   */
  @Override
  public final void onTrackInfo(TrackInfo info) {
    audio.removeDialog(3);
    audio.releaseTrackInfoProgressDialog();
    // Title and description always come from the bound item, never from the lookup result.
    audio.trackInfoTitle = item.title;
    if (info != null) {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Fields are set before prepareTrackInfoDialog, which runs before showDialog(2).
    audio.prepareTrackInfoDialog();
    audio.showingTrackInfo = true;
    audio.releaseTrackInfoDialog();
    audio.showDialog(2);
  }

}
