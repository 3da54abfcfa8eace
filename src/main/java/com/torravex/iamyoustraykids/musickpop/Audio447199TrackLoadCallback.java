package com.torravex.iamyoustraykids.musickpop;

final class Audio447199TrackLoadCallback implements StreamInfoLoader.TrackLoadCallback {

	final Audio447199 owner;
	final AudioItem item;
	
	Audio447199TrackLoadCallback(Audio447199 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String uri, final int code) {
		// Only codes -1 and -3 keep the stream's address on the owner. Other codes are ignored.
		switch (code) {
		case -1:
		case -3:
			owner.lastBadStreamUri = uri;
			break;
		} 
	}

}
