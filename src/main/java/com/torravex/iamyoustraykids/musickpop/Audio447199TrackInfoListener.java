/*
 * Listener that fills the owner's track-info fields from a lookup result and then shows dialog 2,
 * after removing dialog 3. The title and description always come from the item. Only artist, album
 * and year come from the result. Unlike the fallback runnable, it calls prepareTrackInfoDialog
 * after the views are refreshed rather than before the fields are set.
 */
package com.torravex.iamyoustraykids.musickpop;

final class Audio447199TrackInfoListener implements TrackInfoListener {

	final Audio447199 owner;
	final AudioItem item;
	
	Audio447199TrackInfoListener(Audio447199 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {
        owner.removeDialog(3);
		Audio447199.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// A null result is treated like a failed lookup: the three fields become empty strings
		// rather than null.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio447199.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio447199.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
	}
}
