/*
 * Runnable bound to one Audio617413 and one item, posted when reading that item's track info
 * fails. It closes dialog 3, releases the pending request, and writes a record with only the
 * item's title and description. It then prepares the dialog and shows dialog 2.
 */
package com.selvario.kou.faouzia;

final class Audio617413OpenFailedRunnable implements Runnable {

  final Audio617413 audio;
  final AudioItem item;

  Audio617413OpenFailedRunnable(Audio617413 audio, AudioItem audioItem) {
    this.audio = audio;
    item = audioItem;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.releaseTrackInfoProgressDialog();
    // Releases the old dialog before the fields are refilled and the dialog is prepared.
    audio.releaseTrackInfoDialog();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.prepareTrackInfoDialog();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }

}
