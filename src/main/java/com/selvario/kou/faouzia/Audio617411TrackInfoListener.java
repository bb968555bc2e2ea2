/*
 * Track-info callback bound to one Audio617411 and one item. onTrackInfo replaces progress dialog
 * 3 with info dialog 2. It clears the task, writes the activity's shared trackInfo fields from the
 * result and the item, resets the scroll, sets showingTrackInfo, and only then shows the dialog.
 */
package com.selvario.kou.faouzia;

final class Audio617411TrackInfoListener implements TrackInfoListener
{
    final Audio617411       owner;
    final AudioItem item;

    Audio617411TrackInfoListener(Audio617411 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      // Replaces dialog 3 with dialog 2. A null trackInfo gives empty artist, album and year.
      // Title and description always come from the item.
      owner.removeDialog(3);
      owner.clearTrackInfoTask();
      owner.trackInfoTitle = item.title;
      if (trackInfo != null)
      {
        owner.trackInfoArtist = trackInfo.artist;
        owner.trackInfoAlbum = trackInfo.album;
        owner.trackInfoYear = trackInfo.year;
      }
      else
      {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.resetTrackInfoScroll();
      owner.showingTrackInfo = true;
      // The pending item is dropped only after the fields are written, whereas the open-failed
      // runnable drops it first.
      owner.clearTrackInfoItem();
      owner.showDialog(2);
    }
}
