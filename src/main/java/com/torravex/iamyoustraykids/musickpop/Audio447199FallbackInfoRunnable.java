/*
 * Runnable that shows the owner's track-info dialog with only the item's title and description.
 * Artist, album, year and the shoutcast field are set empty. It removes dialog 3 and resets and
 * prepares the owner's track-info state before filling it. It then refreshes the views, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.torravex.iamyoustraykids.musickpop;

final class Audio447199FallbackInfoRunnable implements Runnable {

	final Audio447199 owner;
	final AudioItem item;
	
	Audio447199FallbackInfoRunnable(Audio447199 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
        // Dialog 3 is removed first so it is gone before dialog 2 opens.
        owner.removeDialog(3);
        Audio447199.resetTrackInfo(owner);
        Audio447199.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio447199.refreshTrackInfoViews(owner);
    	owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
