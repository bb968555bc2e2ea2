/*
 * Fallback for Audio617416 when no tags arrive for an item. It closes dialog 3, clears the pending
 * task and item, and fills the fields from the item. Then it updates the display and opens dialog
 * 2.
 */
package com.selvario.kou.faouzia;

/**
 * Shows track info for an item using only its title and description. All other fields are blanked.
 */
final class Audio617416OpenFailedRunnable
    implements Runnable
{

    final Audio617416 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.clearTrackInfoItem();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Runs only after all six fields are assigned, so the update is called with this item's
        // values in place.
        audio.updateTrackInfoDisplay();
        // Set before dialog 2 opens. This path clears the pending item before the fields are set.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    /**
     * The item's title and description are read directly in run, so a null item would throw there.
     */
    Audio617416OpenFailedRunnable(Audio617416 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
