package com.torravex.iamyoustraykids.musickpop;

final class Audio447205FallbackInfoRunnable implements Runnable {

	final Audio447205 owner;
	final AudioItem item;
	
	Audio447205FallbackInfoRunnable(Audio447205 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
        // Shows dialog 2 with only the item's title and description. Here the dialog is prepared
        // before the fields are set.
        owner.removeDialog(3);
        Audio447205.resetTrackInfo(owner);
        Audio447205.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio447205.refreshTrackInfoViews(owner);
    	owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
