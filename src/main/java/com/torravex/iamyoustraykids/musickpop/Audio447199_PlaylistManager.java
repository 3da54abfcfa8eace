/*
 * A background IntentService that loads, expands and saves one shared playlist held in a static
 * field, handling one intent at a time on its worker thread. Each step writes a PlaylistStatus to
 * private SharedPreferences, which other components read through readStatus and the is* helpers,
 * and it reports results as local broadcasts. LOAD reads a file through PlaylistStorage and checks
 * its age. EXPAND rebuilds the loaded playlist with tracks from resource arrays and may then save
 * it, and SAVE writes the loaded playlist. CANCEL is acted on in onStartCommand on the main thread
 * by flagging cancellation on the service, its storage and its builder.
 */
package com.torravex.iamyoustraykids.musickpop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio447199_PlaylistManager extends IntentService {

    /**
     * The field is static, so it outlives service instances. It is written by LOAD, EXPAND and
     * setLoadedPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;
    
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread. Nothing resets cancelRequested for the
     * life of the instance.
     */
    private volatile boolean cancelRequested;
    /**
     * This is the in-memory copy of the last status written. Broadcast extras read it rather than
     * the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The storage and builder currently in use are kept here so that CANCEL and onDestroy can
     * reach work in progress.
     */
    private volatile Playlist.PlaylistStorage fileStorage;
    private volatile Playlist.PlaylistBuilder expander;
    
    private LocalBroadcastManager broadcastManager;

	public Audio447199_PlaylistManager() {
		super("Audio447199_PlaylistManager");
	}
	
	/**
	 * The max age is 0, which loadPlaylist treats as no age limit.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.action.LOAD", null, context, Audio447199_PlaylistManager.class);
		intent.putExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}
	
	/**
	 * Returns a playlist only after a successful, fresh-enough read. Otherwise it returns null and
	 * sets the status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist loaded = null;
		
		fileStorage = new Playlist.PlaylistStorage();
		if (fileStorage != null) {
			try {
				final long currentTime = System.currentTimeMillis();
				fileStorage.open(this, filename);
				// A cancelled or failed open returns null; a cancelled one leaves the status at
				// LOADING and a failed one sets ERROR_LOADING.
				if (!fileStorage.isCancelled() && !fileStorage.isFailed()) {
					final long age = currentTime - fileStorage.timestamp; 
					// Example: with the default maxAge of 86,400,000 and a file stamped two hours
					// ago, the age is 7,200,000, so the file is read. A timestamp in the future
					// gives a negative age and the status STALE.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						loaded = fileStorage.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
                		// AudioService hears of the playlist here, before onHandleIntent sends its
                		// broadcast.
                		AudioService.onPlaylistLoaded(loaded);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else if (fileStorage.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loaded;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. On success it
	 * broadcasts PLAYLIST_SAVED and returns before the error path. An IOException falls through to
	 * the error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
        	fileStorage = new Playlist.PlaylistStorage(playlist);
        	if (fileStorage != null) {
    			try {
    				fileStorage.save(this, filename);
    	        	updateStatus(PlaylistStatus.SAVED);
    				final Intent intent = new Intent();
    				intent.setAction("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.broadcast.PLAYLIST_SAVED");
    				intent.addCategory(Intent.CATEGORY_DEFAULT);
    				intent.putExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.FILENAME", filename);
    				broadcastManager.sendBroadcast(intent);
    				return;
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
        	}
        }
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/*
	 * Methods available to other components for status management and readback
	 */
	
	public static String getActionPrefix() {
		return "com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences pm = context.getSharedPreferences("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager", Context.MODE_PRIVATE);
        if ((pm != null) && pm.contains("STATUS")) {
    	    String statusCode = pm.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    	    status = PlaylistStatus.valueOf(statusCode);
        }
        return status;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
    /**
     * commit() writes synchronously, so the status is stored before any broadcast that follows it.
     */
    private void updateStatus(final PlaylistStatus status) {
    	this.status = status;
        final SharedPreferences pm = getSharedPreferences("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager", Context.MODE_PRIVATE);
        if (pm != null) {
            final SharedPreferences.Editor pme = pm.edit();
            if (pme != null) {
            	pme.putString("STATUS", status.name());
            	pme.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the in-memory status, so callers call updateStatus before this
     * method.
     */
    private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }

	/*
	 * Provided implementations (LifeCycle)
	 */
	
    @Override
    public void onCreate() {
    	super.onCreate();
		// Every broadcast uses this manager, so it must exist before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// An open or read still in progress is marked cancelled unless a save is under way, so a
    	// save is not cut off when the service is destroyed.
    	if ((status != PlaylistStatus.SAVING) && (fileStorage != null) && (fileStorage.isOpening() || fileStorage.isReading())) {
    		fileStorage.state = Playlist.PlaylistStorage.PlaylistStorageState.CANCELLED;
    	}
    	if ((expander != null) && (expander.isPreparing() || expander.isRunning())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }

    /*
     *  IntentService implementation
     */
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
				
			if ("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.action.LOAD".equals(action)) {

				// The status is set before the filename check, so an empty filename moves from
				// LOADING to ERROR_LOADING.
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the limit defaults to one day in milliseconds, which
				// is 86,400,000.
				final long maxAge = intent.getLongExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000l * 60l * 60l * 24l);  

				if ((filename != null) && !"".equals(filename)) {
					final Playlist loaded = loadPlaylist(filename, maxAge);
					// Any cancel flag seen after the load gives CANCELLED_LOADING, even if a
					// playlist was read.
					if (!cancelRequested && ((fileStorage == null) || !fileStorage.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (loaded != null) {
				    		final Intent result = new Intent();
							result.setAction("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.broadcast.PLAYLIST_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// can fetch it through getLoadedPlaylist.
							loadedPlaylist = loaded;
				            result.putExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.FILENAME", filename);
				            result.putExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
							broadcastManager.sendBroadcast(result);
						} else {
				    		final Intent result = new Intent();
							result.setAction("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the status loadPlaylist last set: STALE, NOT_FOUND or
							// ERROR_LOADING.
							result.putExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.STATUS", status.name());
				            result.putExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(result);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if ("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.action.EXPAND".equals(action)) {
				
				updateStatus(PlaylistStatus.EXPANDING);

		        // The shared playlist is copied to a local once, so a later change to the static
		        // field does not affect this expand.
		        final Playlist current = loadedPlaylist;
		        if (current != null) {
			        final String playlistId = current.id;
					// A missing extra yields 0, which is never a valid resource id for the
					// getStringArray calls below.
					final int filesResId = intent.getIntExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns saving off here. A null filename passes this
					// check, but savePlaylist then rejects it with ERROR_SAVING.
					final boolean needsSaving = !"".equals(filename) && intent.getBooleanExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expanded = null;

					if (cancelRequested) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						final Resources res = getResources();
						if (res != null) {
							// The builder is stored in the field before tracks are added, so a
							// CANCEL arriving during addTracks can reach it.
							expander = new Playlist.PlaylistBuilder(current.id, current.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								expander.source = current.source;
								expander.author = current.author;
								expander.category = current.category;
								expander.coverUrl = current.coverUrl;
								// The source, author, category and cover are copied from the
								// current playlist, then the four parallel arrays are added as
								// tracks.
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation takes precedence over a built result, so an expanded playlist
					// is dropped if the builder was cancelled.
					if ((expander != null) && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {

						updateStatus(PlaylistStatus.EXPANDED);
		        		// AudioService is told first, then the broadcast goes out, then the
		        		// optional save runs.
		        		AudioService.onPlaylistExpanded(expanded);
						
						if (expanded != null) { 
							final Intent result = new Intent();
							result.setAction("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expanded;
							result.putExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcastManager.sendBroadcast(result);
						}
						if (needsSaving) { 
							// The save writes its own status, so after a save the stored status is
							// SAVED or ERROR_SAVING rather than EXPANDED.
							savePlaylist(expanded, filename);
						}

					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
		        } else {
					// With no loaded playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
		        }
				
			} else if ("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.action.SAVE".equals(action)) {
				
				updateStatus(PlaylistStatus.SAVING);
				// SAVE always writes the shared static playlist. Only the filename comes from the
				// intent.
				final Playlist toSave = loadedPlaylist;
				final String filename = intent.getStringExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.FILENAME");
				savePlaylist(toSave, filename);
				
			} else if ("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
		    	if (fileStorage != null) {
		    		fileStorage.state = Playlist.PlaylistStorage.PlaylistStorageState.CANCELLED;
		    	}
		    	if (expander != null) {
		    		expander.cancel();
		    	}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued, and onHandleIntent does nothing for
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
