/*
 * Posted when a bundled asset cannot be opened for tag reading. It replaces the owner's progress
 * dialog with the info dialog, filled only from the item's own title and description.
 */
package com.selvario.kou.faouzia;

final class Audio617410OpenFailedRunnable implements Runnable
{
    final Audio617410       owner;
    final AudioItem item;

    Audio617410OpenFailedRunnable(Audio617410 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
      // Used when there is no track info: the fields are filled as for a null result, then dialog
      // 2 is shown.
      owner.removeDialog(3);
      owner.clearTrackInfoTask();
      owner.clearTrackInfoItem();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      // The scroll reset makes the info dialog open at its top rather than at an offset kept from
      // earlier.
      owner.resetTrackInfoScroll();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
    }
}
