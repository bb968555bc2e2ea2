/*
 * Success callback of a track info lookup for Audio617416. It closes dialog 3 and clears the
 * pending task. It fills the fields from the item and the lookup result, updates the display and
 * raises showingTrackInfo. Then it clears the pending item and opens dialog 2.
 */
package com.selvario.kou.faouzia;

/**
 * Fills the track info fields for one item and shows dialog 2.
 */
final class Audio617416TrackInfoListener
    implements TrackInfoListener
{

    final Audio617416 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        // The pending task is cleared before any field is written, as in
        // Audio617416OpenFailedRunnable.
        audio.clearTrackInfoTask();
        audio.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier track are
        // never shown.
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Every field is set before the display refresh and before dialog 2 opens, so both show
        // this item's data.
        audio.updateTrackInfoDisplay();
        audio.showingTrackInfo = true;
        // The pending item is cleared here, after the flag is set, whereas
        // Audio617416OpenFailedRunnable clears it before filling the fields.
        audio.clearTrackInfoItem();
        audio.showDialog(2);
    }

    Audio617416TrackInfoListener(Audio617416 audio1, AudioItem audioItem)
    {
        audio = audio1;
        item = audioItem;
    }
}
