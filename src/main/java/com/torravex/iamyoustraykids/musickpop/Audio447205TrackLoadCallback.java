package com.torravex.iamyoustraykids.musickpop;

final class Audio447205TrackLoadCallback implements StreamInfoLoader.TrackLoadCallback {

	final Audio447205 owner;
	final AudioItem item;
	
	Audio447205TrackLoadCallback(Audio447205 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String html, final int errorMessage) {
		// Only codes -1 and -3 keep the returned HTML on the owner. Other codes are ignored.
		switch (errorMessage) {
		case -1:
		case -3:
			owner.lastHtml = html;
			break;
		} 
	}

}
