package com.torravex.iamyoustraykids.musickpop;

import android.widget.Toast;

final class Audio447205UnableToLoadInfoRunnable implements Runnable {

	final Audio447205 owner;
	
	Audio447205UnableToLoadInfoRunnable(Audio447205 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure in a long toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
