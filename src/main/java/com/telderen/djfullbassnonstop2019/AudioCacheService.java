/*
 * Keeps a per-cache-file map of audio items in memory, persists and restores those maps through
 * separate saver and loader services, and runs downloads through FileDownloader and
 * AudioCacheUpdater. Clients either send action intents to onStartCommand or bind and call public
 * methods such as download, delete, switchCacheFile and loadAndMerge. These start worker services,
 * whose local broadcasts come back to four receivers registered in onCreate. The receivers update
 * the current map, the pending-download set and the foreground notification, then re-broadcast
 * AudioCache events. State shared across these paths: the static filename-to-map registry,
 * savingFilename and loadingFilename as single in-flight guards, and lastChangeTime versus
 * lastSaveTime to decide whether a save is due.
 */
package com.telderen.djfullbassnonstop2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only one map, cacheMap, is current at a time and receives item updates. Maps for other cache
 * files can sit in the static registry and are made current by setCurrentFilename or
 * mergeAndDelete.
 */
public class AudioCacheService extends Service implements CacheTask {
	//region local broadcast declarations
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Each receiver is created and registered at most once in onCreate, then unregistered and set
	 * to null in onDestroy. A null field therefore means the receiver is not registered.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Assigned in onCreate. The status listener and every notify method send through it, so they
	 * must not run before onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;
	//endregion
	
	//region cache properties
	private long lastSaveTime;
	/**
	 * Set on every item status change and after a load or merge. hasChanged compares it with
	 * lastSaveTime to tell whether the current map has unsaved changes.
	 */
	private long lastChangeTime;
	/**
	 * Taken when a saver starts and copied into lastSaveTime on success. For example, a save
	 * starting at 1000, a change at 1500 and SAVED at 2000 leave lastSaveTime at 1000, so
	 * hasChanged is still true.
	 */
	private long savingStartTime;
	/**
	 * Name of the cache file whose save is in flight, or empty when none. startSaver refuses the
	 * same name until a saver broadcast for it clears the field.
	 */
	private String savingFilename;	
	/**
	 * Name of the cache file whose plain load is in flight, or empty. startLoader ignores a second
	 * request for the same name while it is set.
	 */
	private String loadingFilename;
	/**
	 * When non-empty after a save finishes, is cancelled or fails, the saver receiver starts a
	 * load for this name and clears it.
	 */
	private String pendingLoadFilename;
	/**
	 * Name of the cache file that cacheMap belongs to, or empty before one is chosen. SAVE_CACHE
	 * and LOAD_CACHE fall back to it, and download stamps it into each request so that results can
	 * be matched to the right map.
	 */
	private String currentFilename;
	/**
	 * Static, so it is shared by every instance and outlives a destroyed service. It is created
	 * lazily as a ConcurrentHashMap keyed by cache file name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	//endregion
	
	//region download notification properties
	private Set<String> pendingDownloads;
	/**
	 * Count of downloads that hold the foreground notification. pendingDownloads holds the source
	 * paths of started downloads and is null whenever it would be empty.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	/**
	 * Built once by getNotificationBuilder and reused, so each progress broadcast only changes the
	 * text and progress bar.
	 */
	private NotificationCompat.Builder notificationBuilder;
	//endregion
	
	private AudioCacheMap.OnDeleteListener onDeleteListener;
	/**
	 * Optional requester callback. statusListener forwards each status change to it after sending
	 * the broadcast.
	 */
	private CacheTask.ItemStatusListener listener;
	/**
	 * Attached to every map that becomes current, so item state changes mark the cache dirty and
	 * are broadcast.
	 */
	private CacheTask.ItemStatusListener statusListener;
	
	//region package properties 
	AudioCacheMap cacheMap;
	//endregion
	
	public AudioCacheService() {
		super();
		currentFilename = "";
		pendingLoadFilename = "";
		// Turns the map's delete results into a DELETED broadcast or an ERROR broadcast carrying a
		// message. Strings are resolved only when the callback runs, after the service has a
		// context.
		onDeleteListener = new AudioCacheMap.OnDeleteListener() {
			@Override
		    public void onDeleted(String filename, String path, boolean success) {
		        if(success) {
		        	notifyDeleted(filename, path);
		        }
		        else {
		        	notifyErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
		        }
		    }
		};
		// The first map has only the delete listener. onCreate attaches statusListener before any
		// work starts.
		cacheMap = new AudioCacheMap(onDeleteListener);
		statusListener = new CacheTask.ItemStatusListener() {
			@Override
		    public void onStatusChanged(String path, CacheItem.CacheState status) {
		       	
		        // Marks the map dirty so the next saveIfChanged or counted-down download writes
		        // it.
		        lastChangeTime = System.currentTimeMillis();
		        
		        // broadcast the status change
		        Intent intent = new Intent();
		        // Broadcasts the enum name of the new status together with the item path as
		        // STATUS_CHANGE.
		        intent.setAction("com.telderen.djfullbassnonstop2019.AudioCache.broadcast.STATUS_CHANGE");
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        intent.putExtra("com.telderen.djfullbassnonstop2019.extra.STATUS", status.name());
		        intent.putExtra("com.telderen.djfullbassnonstop2019.extra.FILE", path);
				AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
		        
		        // also notify the requester if there is one
		        if(listener != null)
		        	listener.onStatusChanged(path, status);
		    }
		};
	}
	
	/**
	 * A null map removes the entry, and a null or empty filename is ignored. The registry is
	 * created on first use.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
		if(filename != null && filename.length() > 0) {
			if(cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if(cacheMap != null) {
					cacheMaps.put(filename, cacheMap);
				}
				else {
					cacheMaps.remove(filename);
				}
			}
		}
	}
	
	/**
	 * Returns null for a null or empty name, before any map was registered, or when none is stored
	 * under that name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if(filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}
	
	/**
	 * With no registered map for the name, a fresh empty map replaces the current one and a loader
	 * is started to fill it; preserveCache has no effect then. Otherwise the registered map gets
	 * this service's listeners. If preserveCache is true and it differs from the current map, it
	 * is merged with the current map before becoming current.
	 */
	private void setCurrentFilename(String filename, boolean preserveCache) {
		AudioCacheMap loadedMap = getCacheMap(filename);
		if(loadedMap == null) {
			cacheMap = new AudioCacheMap(onDeleteListener);
			cacheMap.statusListener = statusListener;
			putCacheMap(filename, cacheMap);
			startLoader(filename);
		}
		else {			
			loadedMap.deleteListener = onDeleteListener;
			loadedMap.statusListener = statusListener;
			if(preserveCache && cacheMap != null && loadedMap != cacheMap) {
				loadedMap.merge(cacheMap);
			}
			cacheMap = loadedMap;
		}		
		currentFilename = filename;
	}
	
	/**
	 * Example: lastChangeTime 1500 and lastSaveTime 1000 give true; after a save that started at
	 * 1600 succeeds, it returns false.
	 */
	private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Settings are initialised before anything here asks for storage state or the cache
		// folder.
		CacheSettings.init(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only on Android O and later. The id "audio_cache" must match
		// the channel id used in getNotificationBuilder, and the low importance with no badge,
		// lights or vibration keeps the progress notification quiet.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// Create the NotificationChannel (Android O)
			NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The EMPTY shared instance is replaced by a real map so that listeners are never attached
		// to it.
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(onDeleteListener);
		}
		cacheMap.statusListener = statusListener;

		// Listens for the five FileDownloader outcomes. All receivers here are registered on the
		// local manager, so they only hear broadcasts sent inside this app's process.
		if(downloaderReceiver == null) {
			IntentFilter localBroadcastFilter = new IntentFilter("com.telderen.djfullbassnonstop2019.FileDownloader.broadcast.DOWNLOADED");
			localBroadcastFilter.addAction("com.telderen.djfullbassnonstop2019.FileDownloader.broadcast.DOWNLOADING");
			localBroadcastFilter.addAction("com.telderen.djfullbassnonstop2019.FileDownloader.broadcast.PROGRESS");
			localBroadcastFilter.addAction("com.telderen.djfullbassnonstop2019.FileDownloader.broadcast.CANCELLED");
			localBroadcastFilter.addAction("com.telderen.djfullbassnonstop2019.FileDownloader.broadcast.ERROR");
			localBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, localBroadcastFilter);
		}
		if(saverReceiver == null) {

			// Listens for the saver's SAVED, CANCELLED and ERROR results. Registering it resets
			// the in-flight save name.
			IntentFilter localBroadcastFilter = new IntentFilter("com.telderen.djfullbassnonstop2019.AudioCacheSaver.broadcast.SAVED");
			localBroadcastFilter.addAction("com.telderen.djfullbassnonstop2019.AudioCacheSaver.broadcast.CANCELLED");
			localBroadcastFilter.addAction("com.telderen.djfullbassnonstop2019.AudioCacheSaver.broadcast.ERROR");
			localBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, localBroadcastFilter);
				savingFilename = "";
			}
		}
		if(loaderReceiver == null) {
			// Listens for the loader's results, including FILE_NOT_FOUND. Registering it resets
			// the in-flight load name.
			IntentFilter localBroadcastFilter = new IntentFilter("com.telderen.djfullbassnonstop2019.AudioCacheLoader.broadcast.LOADED");
			localBroadcastFilter.addAction("com.telderen.djfullbassnonstop2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			localBroadcastFilter.addAction("com.telderen.djfullbassnonstop2019.AudioCacheLoader.broadcast.CANCELLED");
			localBroadcastFilter.addAction("com.telderen.djfullbassnonstop2019.AudioCacheLoader.broadcast.ERROR");
			localBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, localBroadcastFilter);
				loadingFilename = "";
			}
		}
		if(updaterReceiver == null) {
			// Listens for AudioCacheUpdater results about downloads recorded in cache files other
			// than the current one.
			IntentFilter localBroadcastFilter = new IntentFilter("com.telderen.djfullbassnonstop2019.AudioCacheUpdater.broadcast.SAVED");
			localBroadcastFilter.addAction("com.telderen.djfullbassnonstop2019.AudioCacheUpdater.broadcast.CANCELLED");
			localBroadcastFilter.addAction("com.telderen.djfullbassnonstop2019.AudioCacheUpdater.broadcast.ERROR");
			localBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, localBroadcastFilter);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();

		if(action.equals("com.telderen.djfullbassnonstop2019.AudioCache.action.START")) {
			// nothing to do
			return START_NOT_STICKY;
		}
		else if(action.equals("com.telderen.djfullbassnonstop2019.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.FILENAME");
			// An empty or missing filename falls back to the current cache file. If both are
			// empty, startSaver ignores the request.
			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}

			// With ONLY_IF_CHANGED set, the save is skipped unless something changed since the
			// last successful save.
			if(!intent.getBooleanExtra("com.telderen.djfullbassnonstop2019.extra.ONLY_IF_CHANGED", false)
					|| hasChanged())
			{
				saveCache(filename);
			}
		}
		else if(action.equals("com.telderen.djfullbassnonstop2019.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.FILENAME");
			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// An empty name here, with no current file, is ignored by startLoader.
			startLoader(filename);			
		}
		else if(action.equals("com.telderen.djfullbassnonstop2019.AudioCache.action.SET_ITEM")) {
			// ignored
		}
		else if(action.equals("com.telderen.djfullbassnonstop2019.AudioCache.action.DOWNLOAD")) {
			// The boolean result of download is not used on this path. Listeners learn the outcome
			// from the broadcasts instead.
			String sourcePath = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.telderen.djfullbassnonstop2019.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.telderen.djfullbassnonstop2019.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.telderen.djfullbassnonstop2019.extra.AUTOPLAY_INTENT");
			download(sourcePath, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals("com.telderen.djfullbassnonstop2019.AudioCache.action.DELETE")) {
			String sourcePath = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.FROM_URI");
			delete(sourcePath);
		}
		
		return START_NOT_STICKY;
	}
	
	/**
	 * Saves the current map under the given name, which need not be currentFilename.
	 * switchCacheFile relies on this to save the old map before it switches.
	 */
	private void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}
	
	/**
	 * Saves only under the current name, and only when changes are newer than the last successful
	 * save.
	 */
	private void saveIfChanged() {
		if(hasChanged()) {
			startSaver(currentFilename, cacheMap);
		}
	}
	
	/**
	 * Returns silently for an empty name, a missing map, or a name already being saved.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if(filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(savingFilename))
			return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The saver intent carries only the filename, so the map is placed in the static registry
		// under that name first.
		putCacheMap(filename, cacheMap);
		intent.putExtra("com.telderen.djfullbassnonstop2019.extra.FILENAME", filename);
		savingFilename = filename;
		savingStartTime = System.currentTimeMillis();
		// Started as a foreground service, so on Android O and later AudioCacheSaver must call
		// startForeground promptly.
		ContextCompat.startForegroundService(this, intent);
	}
	
	/**
	 * A second request for the name already loading is dropped until a loader broadcast clears
	 * loadingFilename.
	 */
	final void startLoader(String filename) {
		if(filename == null || filename.length() <= 0 || filename.equals(loadingFilename))
			return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.telderen.djfullbassnonstop2019.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(intent);
			
		// A load that was pending for this name is now running, so it is no longer pending.
		if(filename.equals(pendingLoadFilename))
			pendingLoadFilename = "";
	}
	
	/**
	 * Takes a url and returns the name of the file, after the last "/" or "\" character, if any.
	 */
	private static String getFileName(String path) {
		if (path == null)
			return "";
		int slash = path.lastIndexOf('/');
		if(slash < 0)
			slash = path.lastIndexOf('\\');
		if(slash >= 0)
			path = path.substring(slash + 1);
		return path;
	}
	
	/**
	 * Ongoing, with no timestamp and alerting only once, so the many progress updates neither
	 * re-alert nor can be swiped away.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(android.app.Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * Returns false for a null path or when nothing is tracked.
	 */
	final boolean isPendingDownload(String sourcePath) {
		return (pendingDownloads != null && sourcePath != null && pendingDownloads.contains(sourcePath));
	}
	
	/**
	 * The set is created on first use and ignores duplicates, so tracking the same path twice
	 * keeps one entry.
	 */
	private void trackPendingDownload(String sourcePath) {
		if(pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(sourcePath);		
	}
	
	
	/**
	 * Never lets the count go below zero. When it reaches zero, the map is saved if changed and
	 * the foreground notification is removed. Example: two downloads give 2; the first finish
	 * gives 1 and the notification stays; the second gives 0 and triggers both.
	 */
	private void decrementActiveDownloads() {
		activeDownloads--;
		if(activeDownloads <= 0) {
			activeDownloads = 0;
			// save cache
			saveIfChanged();
			// remove notification
			stopForeground(true);
		}
	}
	
	/**
	 * Drops the set once it is empty, keeping the rule that pendingDownloads is null when nothing
	 * is tracked.
	 */
	private void removePendingDownload(String sourcePath) {
		if(pendingDownloads != null) {
			pendingDownloads.remove(sourcePath);
			if(pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}		
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder holding this instance, which gives clients access
		// to its public methods.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}
	
	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing the in-flight save name before the final saveIfChanged keeps the startSaver
			// guard from blocking that last save.
			savingFilename = "";
		}
		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// The maps may still be held in the static cacheMaps registry after this service is gone.
		// Clearing their listeners stops them from calling back into a destroyed service.
		if(cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		if(cacheMaps != null) {
			for(AudioCacheMap map : cacheMaps.values()) {
				map.statusListener = null;
				map.deleteListener = null;
			}
		}
		// Public accessors and setters check cacheMap for null, so calls that arrive after
		// destruction do nothing.
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	/**
	 * Acts only on results for the file named in savingFilename; results for any other name are
	 * ignored. Every outcome clears the in-flight name and then starts any pending load, so a
	 * queued load always waits for the save to end.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if("com.telderen.djfullbassnonstop2019.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	        	
	        	String filename = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.FILENAME");
	        	if(filename != null && filename.equals(savingFilename)) {
	            	
	            	// Only a successful save advances lastSaveTime, to the time the save started, so
	            	// changes made while it ran still count. After a cancel or error, hasChanged
	            	// stays true and the next saveIfChanged tries again.
	            	lastSaveTime = savingStartTime;
	            	
			        Intent i = new Intent();
			        // Forwards success to app listeners as AudioCache SAVED with the saved
			        // filename.
			        i.setAction("com.telderen.djfullbassnonstop2019.AudioCache.broadcast.SAVED");
			        i.addCategory(Intent.CATEGORY_DEFAULT);
			        i.putExtra("com.telderen.djfullbassnonstop2019.extra.FILENAME", filename);
					AudioCacheService.this.localBroadcastManager.sendBroadcast(i);

	           		savingFilename = "";
					if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
	            	
	            }
	        }
	        else if("com.telderen.djfullbassnonstop2019.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	        	
	        	String filename = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.FILENAME");
	            if(filename != null && filename.equals(savingFilename)) {
	            	// A cancelled save leaves lastSaveTime unchanged, so the map still counts as
	            	// changed.
	            	notifyCancelled(filename);
	            	savingFilename = "";
	            	
					if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
	            	
	            }
	        }
	        else if("com.telderen.djfullbassnonstop2019.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	        	
	        	String filename = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.FILENAME");
	            if(filename != null && filename.equals(savingFilename)) {
	
					// Only a generic error is broadcast here, with an empty FILE extra.
					notifyError();
	            	savingFilename = "";
	            	
					if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
	            	
	            }
	            
	        }
	    }
	}

	/**
	 * Handles two kinds of load. A plain load, started by startLoader, fills the current file's
	 * map. A merge load, flagged MERGE_AND_DELETE and started by loadAndMerge, folds another cache
	 * file into the current map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	
	        String action = intent.getAction();
	        if("com.telderen.djfullbassnonstop2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
	        	
	        	String filename = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.FILENAME");
		        if(filename != null && filename.length() > 0) {
		            
		            // Merge results go to mergeAndDelete. Only when it merges something is the map
		            // marked changed and LOADED broadcast.
		            boolean mergeAndDelete = intent.getBooleanExtra("com.telderen.djfullbassnonstop2019.extra.MERGE_AND_DELETE", false);
		            if(mergeAndDelete) {
		            	if(mergeAndDelete(filename)) {
				           	lastChangeTime = System.currentTimeMillis();
				            notifyLoaded(filename);
		            	}
		            }
		            else if(filename.equals(currentFilename)) {
		            	setCurrentFilename(filename, true);
	            		if(filename.equals(pendingLoadFilename))
	            			pendingLoadFilename = "";
				           	lastChangeTime = System.currentTimeMillis();
				            notifyLoaded(filename);
				            // Cleared last, after the LOADED broadcast has gone out.
				            loadingFilename = "";
		            }
		        }
	        }
	        else if("com.telderen.djfullbassnonstop2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	        	
	        	String filename = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.FILENAME");
		        if(filename != null && filename.equals(loadingFilename)) {
		            notifyCancelled(filename);
		            loadingFilename = "";
		        }
	        }
	        else if("com.telderen.djfullbassnonstop2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
	        	
	            // A merge file that does not exist is remembered in preferences, so loadAndMerge
	            // will not request it again. A missing file for the plain load in flight is
	            // reported as an error.
	            boolean mergeAndDelete = intent.getBooleanExtra("com.telderen.djfullbassnonstop2019.extra.MERGE_AND_DELETE", false);
	        	String filename = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.FILENAME");
	        	if(mergeAndDelete) {
	        		putNotFound(AudioCacheService.this, filename);
	        	}
	        	else {
			        if(filename != null && filename.equals(loadingFilename)) {
			            
						notifyError();
			            loadingFilename = "";
			            
			        }
	        	}
	        }	        
	        else if("com.telderen.djfullbassnonstop2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	        	
	            // Errors from merge loads are dropped with no broadcast; only the plain load in
	            // flight reports one.
	            boolean mergeAndDelete = intent.getBooleanExtra("com.telderen.djfullbassnonstop2019.extra.MERGE_AND_DELETE", false);
	        	if(!mergeAndDelete) {
		        	String filename = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.FILENAME");
			        if(filename != null && filename.equals(loadingFilename)) {
	
						notifyError();
			            loadingFilename = "";
			            
			        }
	        	}
	        }
	    }
	}
	
	/**
	 * Receives AudioCacheUpdater results, keyed by the download's source path in the KEY extra.
	 * Only SAVED produces a DOWNLOADED broadcast and the autoplay intent. Tracked keys are
	 * untracked and lower the active-download count on success, cancel or error.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if("com.telderen.djfullbassnonstop2019.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
	        	String updatedKey = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.KEY");
	        	if(updatedKey != null && updatedKey.length() > 0) {
		        	String path = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.PATH");
	            	boolean autoplay = intent.getBooleanExtra("com.telderen.djfullbassnonstop2019.extra.AUTOPLAY", false);
	            	if(autoplay) {
		                PendingIntent autoplayIntent = intent.getParcelableExtra("com.telderen.djfullbassnonstop2019.extra.AUTOPLAY_INTENT");
		                if(autoplayIntent != null) {
		    				// If the PendingIntent was cancelled, send throws and autoplay is
		    				// skipped with no report.
		    				try {
		    				    autoplayIntent.send();
		    				} catch (PendingIntent.CanceledException e) {
		    				}
		                }
	            	}
	        		// The DOWNLOADED broadcast goes out in both branches; only a tracked key also
	        		// changes the download count.
	        		if(AudioCacheService.this.isPendingDownload(updatedKey)) {
	        			removePendingDownload(updatedKey);
		            	AudioCacheService.this.notifyDownloaded(updatedKey, path);
	            		decrementActiveDownloads();
	        		}
	        		else {
		            	AudioCacheService.this.notifyDownloaded(updatedKey, path);
	        		}
	            }
	        }
	        else if("com.telderen.djfullbassnonstop2019.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
	        	String cancelledKey = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.KEY");
	        	if(cancelledKey != null && cancelledKey.length() > 0) {
	        		if(AudioCacheService.this.isPendingDownload(cancelledKey)) {
	        			removePendingDownload(cancelledKey);
	            		decrementActiveDownloads();
	        		}
	            }
	        }
	        else if("com.telderen.djfullbassnonstop2019.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
	        	String failedKey = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.KEY");
	        	if(failedKey != null && failedKey.length() > 0) {
	        		if(AudioCacheService.this.isPendingDownload(failedKey)) {
	        			removePendingDownload(failedKey);
	            		decrementActiveDownloads();
	        		}
	            }
	        }
	    }
	}
	
	/**
	 * AUDIO_CACHE_FILENAME names the cache file that was current when the download was requested.
	 * isCurrentFilename tells whether a result belongs to the current map. Results for other files
	 * are still applied when the current map happens to hold the same item.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
	
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	
	        String action = intent.getAction();
	    	
	    	String filename = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.AUDIO_CACHE_FILENAME");
	        boolean isCurrentFilename = (filename != null && filename.equals(currentFilename));
	        
			// Setting the state fires statusListener, which marks the map changed and broadcasts
			// STATUS_CHANGE. The path is then tracked and DOWNLOADING is broadcast.
			if("com.telderen.djfullbassnonstop2019.FileDownloader.broadcast.DOWNLOADING"
					.equals(action))
			{
				String fromUri = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.FROM_URI");
	            if(fromUri != null && fromUri.length() > 0 
	            		&& (isCurrentFilename || AudioCacheService.this.cacheMap.hasItem(fromUri))) 
	            {
	            	String path = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.TO_PATH");
					
	            	AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
					
	        		trackPendingDownload(fromUri);
			        AudioCacheService.this.notifyDownloading(fromUri, path);
	            }
			}
	        if("com.telderen.djfullbassnonstop2019.FileDownloader.broadcast.DOWNLOADED"
	        		.equals(action)) 
	        {
	            String fromUri = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.FROM_URI");
	            if(fromUri != null && fromUri.length() > 0)
	            {
		            if(isCurrentFilename || AudioCacheService.this.cacheMap.hasItem(fromUri)) 
		            {
		            	String path = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.TO_PATH");
						
		            	// The downloaded flag is set before the state, so a STATUS_CHANGE listener
		            	// that reads the item already sees it as downloaded.
		            	AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
		            	AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
		            	
		            	boolean autoplay = intent.getBooleanExtra("com.telderen.djfullbassnonstop2019.extra.AUTOPLAY", false);
		            	if(autoplay) {
			                PendingIntent autoplayIntent = intent.getParcelableExtra("com.telderen.djfullbassnonstop2019.extra.AUTOPLAY_INTENT");
			                if(autoplayIntent != null) {
			    				try {
			    				    autoplayIntent.send();
			    				} catch (PendingIntent.CanceledException e) {
			    				}
			                }
		            	}
		                
			        	// Read before removePendingDownload, which would otherwise make
			        	// isPendingDownload false and skip the decrement.
			        	boolean isPending = isCurrentFilename || AudioCacheService.this.isPendingDownload(fromUri); 
		        		removePendingDownload(fromUri);
			        	
				        AudioCacheService.this.notifyDownloaded(fromUri, path);
		
						if(isPending) {
				    		// Progress notification of this file will not be required any more
				    		decrementActiveDownloads();
		        		}
		            }
		            
		            // A download that belongs to another cache file is also recorded in that file
		            // by AudioCacheUpdater. This runs even when the current map holds the same
		            // item. All original extras are passed on, so autoplay can fire once the
		            // update is saved.
		            if(!isCurrentFilename) {
		            	String path = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.TO_PATH");
		            	
		            	updateCacheFile(filename, fromUri, path, intent);
		            }
	            }
	        }
	        else if("com.telderen.djfullbassnonstop2019.FileDownloader.broadcast.PROGRESS"
	        		.equals(action))
	        {
	            String fromUri = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.FROM_URI");
	            if(fromUri != null && fromUri.length() > 0
	            		&& (isCurrentFilename || AudioCacheService.this.cacheMap.hasItem(fromUri))) 
	            {
	            	long progressBytes = intent.getLongExtra("com.telderen.djfullbassnonstop2019.extra.PROGRESS_BYTES", 0L);
	                long totalBytes = intent.getLongExtra("com.telderen.djfullbassnonstop2019.extra.TOTAL_BYTES", 0L);
	                String path = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.TO_PATH");
	                
	                // Only the last name part of the target path is shown, for example "song.mp3"
	                // for ".../music/song.mp3".
	                String message = (path != null ? AudioCacheService.getFileName(path) : "");
	
	    			final android.app.Notification notification = getNotificationBuilder()
	    					.setContentText(message)
	    					.setProgress((int)totalBytes, (int)progressBytes, false)
	    					.build();
	    			
	    			// Uses the same id as startForeground in download, so this replaces the
	    			// foreground notification's content instead of adding a second one.
	    			notificationManager.notify(R.id.audio_download_notification, notification);
	            }
	        }
	        else if("com.telderen.djfullbassnonstop2019.FileDownloader.broadcast.CANCELLED"
	        		.equals(action))
	        {
	            String fromUri = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.FROM_URI");
	            if(fromUri != null && fromUri.length() > 0
	            		&& (isCurrentFilename || AudioCacheService.this.cacheMap.hasItem(fromUri))) 
	            {
		        	// Setting the state broadcasts CANCELLED through statusListener. The count
		        	// changes only for downloads tracked as pending or stamped with the current
		        	// file.
		        	AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
		        	if(isCurrentFilename || AudioCacheService.this.isPendingDownload(fromUri)) {
			        	removePendingDownload(fromUri);
		        		decrementActiveDownloads();
		        	}
	            }
	            else if(AudioCacheService.this.isPendingDownload(fromUri)) {
	            	// queued for a cache file that is no longer the current one
	            	removePendingDownload(fromUri);
	            	decrementActiveDownloads();
	            }
	        }
	        else if("com.telderen.djfullbassnonstop2019.FileDownloader.broadcast.ERROR"
	        		.equals(action))
	        {
	            String fromUri = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.FROM_URI");
	            if(fromUri != null && fromUri.length() > 0 
	            		&& (isCurrentFilename || AudioCacheService.this.cacheMap.hasItem(fromUri))) 
	            {
		        	// A downloader error message travels in the FILE extra of the AudioCache ERROR
		        	// broadcast. Without one, notifyError sends an empty FILE.
		        	AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
	                
	                String extraString = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.ERROR_MESSAGE");
	                if(extraString != null && extraString.length() > 0) {
	                	Intent i = new Intent();
	                	i.setAction("com.telderen.djfullbassnonstop2019.AudioCache.broadcast.ERROR");
	                	i.addCategory(Intent.CATEGORY_DEFAULT);
	                	i.putExtra("com.telderen.djfullbassnonstop2019.extra.FILE", extraString);
	                	AudioCacheService.this.localBroadcastManager.sendBroadcast(i);
	                }
	                else {
	                	notifyError();
	                }
	
		        	if(isCurrentFilename || AudioCacheService.this.isPendingDownload(fromUri)) {
			        	removePendingDownload(fromUri);
		        		decrementActiveDownloads();
		        	}
	            }
	            else if(AudioCacheService.this.isPendingDownload(fromUri)) {
	            	removePendingDownload(fromUri);
	            	decrementActiveDownloads();
	            }
	        }       
	    }
	}
	
    /**
     * Each notify method builds an AudioCache broadcast in the default category and sends it only
     * within the app through the local manager, so it needs onCreate to have run. CANCELLED
     * carries the cache filename.
     */
    final void notifyCancelled(String filename) {
		Intent i = new Intent();
        i.setAction("com.telderen.djfullbassnonstop2019.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telderen.djfullbassnonstop2019.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(i);
    }

    final void notifyLoaded(String filename) {
		Intent i = new Intent();
        i.setAction("com.telderen.djfullbassnonstop2019.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telderen.djfullbassnonstop2019.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(i);
    }

    /**
     * The source goes in FROM_URI and the local path in TO_PATH; DOWNLOADING and DELETED use the
     * same layout.
     */
    final void notifyDownloaded(String src, String dest) {
		Intent i = new Intent();
        i.setAction("com.telderen.djfullbassnonstop2019.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telderen.djfullbassnonstop2019.extra.FROM_URI", src);
        i.putExtra("com.telderen.djfullbassnonstop2019.extra.TO_PATH", dest);
		localBroadcastManager.sendBroadcast(i);
    }

    final void notifyDownloading(String src, String dest) {
		Intent i = new Intent();
        i.setAction("com.telderen.djfullbassnonstop2019.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telderen.djfullbassnonstop2019.extra.FROM_URI", src);
        i.putExtra("com.telderen.djfullbassnonstop2019.extra.TO_PATH", dest);
		localBroadcastManager.sendBroadcast(i);
    }
            
    final void notifyDeleted(String src, String dest) {
		Intent i = new Intent();
        i.setAction("com.telderen.djfullbassnonstop2019.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telderen.djfullbassnonstop2019.extra.FROM_URI", src);
        i.putExtra("com.telderen.djfullbassnonstop2019.extra.TO_PATH", dest);
		localBroadcastManager.sendBroadcast(i);
    }

    /**
     * A generic error with an empty FILE extra, used when no specific message or file is known.
     */
    final void notifyError() {
		Intent i = new Intent();
        i.setAction("com.telderen.djfullbassnonstop2019.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telderen.djfullbassnonstop2019.extra.FILE", "");
		localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Unlike notifyError, this adds the message in ERROR_MESSAGE and names the item in FILE.
     */
    final void notifyErrorMessage(String src, String extraString) {
		Intent i = new Intent();
        i.setAction("com.telderen.djfullbassnonstop2019.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telderen.djfullbassnonstop2019.extra.ERROR_MESSAGE", extraString);
        i.putExtra("com.telderen.djfullbassnonstop2019.extra.FILE", src);
		localBroadcastManager.sendBroadcast(i);
    }
    
    /**
     * Does nothing and returns false when the name is empty, is the current file, or has no map
     * registered. Otherwise the loaded map is merged with the current one, becomes current, and is
     * registered under currentFilename. Its file is then deleted and marked not found, and its own
     * registry entry dropped. Example: current "main", merging "old": the map for "old" ends up
     * stored as "main", and "notfound_old" is set.
     */
    private boolean mergeAndDelete(String filename) {
    	if(filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
    		AudioCacheMap loadedMap = getCacheMap(filename);
    		if(loadedMap != null) {
    		
		        if(loadedMap != null) {
				    loadedMap.deleteListener = onDeleteListener;
				    loadedMap.statusListener = statusListener;
				    if(loadedMap != cacheMap && cacheMap != null)
				    	loadedMap.merge(cacheMap);
			    	cacheMap = loadedMap;
			    	putCacheMap(currentFilename, cacheMap);
		        }
		        
				// getFileStreamPath resolves the bare name inside the app's private files
				// directory.
				File file = getFileStreamPath(filename);
		        String filepath = file.getAbsolutePath();
		        if(file.exists()) {
	                new FileDeleteTask(new FileDeleteTask.FileDeleteTaskCallback() {
						@Override
						public void onComplete(boolean success) {
							// nothing to report
						}
					}).execute(filepath);
		        }
				// Marks the merged file as not found so loadAndMerge never asks for it again, even
				// if the background delete has not finished.
				putNotFound(AudioCacheService.this, filename);
				// the merged map is no longer kept under its own filename
				if(filename != null && filename.length() > 0 && cacheMaps != null) {
					cacheMaps.remove(filename);
				}
	        	return true;
    		}
    	}
    	return false;
    }


    
    /**
     * The currentFilename parameter shadows the field. It is the cache file stamped on the
     * download, not the service's current one. Any empty argument means no update is started.
     */
    private void updateCacheFile(String currentFilename, String sourcePath, String destinationPath, Intent initialIntent) {
		if(currentFilename != null && currentFilename.length() > 0 
				&& sourcePath != null && sourcePath.length() > 0 
    			&& destinationPath != null && destinationPath.length() > 0) 
		{
			startUpdater(currentFilename, sourcePath, destinationPath, initialIntent);
		}
    }	
    
    /**
     * All extras of the original downloader broadcast are copied first. The filename, KEY and PATH
     * are then put on top, so these three always win.
     */
    private void startUpdater(
			String currentFilename,
			String sourcePath,
			String destinationPath,
			Intent initialIntent)
	{
    	if(currentFilename == null || currentFilename.isEmpty() || sourcePath == null || sourcePath.isEmpty()
    		|| destinationPath == null || destinationPath.isEmpty()) {
    		return;
    	}
    	
    	Intent intent = new Intent("com.telderen.djfullbassnonstop2019.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
    	if(initialIntent != null) {
    		intent.putExtras(initialIntent.getExtras());
    	}
    	intent.putExtra("com.telderen.djfullbassnonstop2019.extra.AUDIO_CACHE_FILENAME", currentFilename);
    	intent.putExtra("com.telderen.djfullbassnonstop2019.extra.KEY", sourcePath);
    	intent.putExtra("com.telderen.djfullbassnonstop2019.extra.PATH", destinationPath);
    	// Started as a foreground service, so on Android O and later AudioCacheUpdater must call
    	// startForeground promptly. Its result comes back to AudioCacheUpdaterReceiver.
    	ContextCompat.startForegroundService(AudioCacheService.this, intent);
		
	}
    
    /**
     * Writes "notfound_" plus the filename, for example "notfound_old", as true in the private
     * "AudioCacheService" preferences. apply writes to disk in the background. loadAndMerge reads
     * the same key.
     */
    private static void putNotFound(Context context, String filename) {
		if(filename != null && filename.length() > 0) {
			
			// remember that this cache file was not found, so it is not loaded again
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	
    /**
     * Downloads the file at the sourcePath, without overwriting and without autoplay.  
     * @param sourcePath The path of the file to download, i.e. the unique 
     * id for the cacheMap
	 * @return true if the file is already in cache, or is pending or queued for download.
     */
    public final boolean download(String sourcePath) {
    	return download(sourcePath, false, false, null);
    }

    /**
     * Downloads the file at the sourcePath.  
     * @param sourcePath The path of the file to download, i.e. the unique 
     * id for the cacheMap
     * @param overwrite If false and the file already exists in cacheMap, it is not downloaded again 
     * @param autoplay Whether the autoplay intent is sent once the file is downloaded
     * @param autoplayIntent Optional intent sent on autoplay
	 * @return true if the file is already in cache, or is pending or queued for download.
     */
	public final boolean download(String sourcePath, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		
		// A path already being downloaded returns true at once without touching the count or the
		// notification.
		if(isPendingDownload(sourcePath)) {
			return true;
		}
		
		final android.app.Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		// The count is raised and the notification shown before the argument, cache and storage
		// checks below, so it happens on every call that is not already pending. A call that
		// starts no download lowers it again before it returns; each later finish, cancel or
		// error of a tracked download lowers it too.
		activeDownloads++;
		
		startForeground(R.id.audio_download_notification, notification);
		
		// A missing map or source path starts nothing, so the count raised above is lowered again.
		if(cacheMap == null || sourcePath == null || sourcePath.length() <= 0) {
			decrementActiveDownloads();
			return false;
		}
		
		// Only when overwrite is false is an existing copy reused. If the map says downloaded but
		// the file is gone, a new download is started instead.
		if(!overwrite) {
			// if the file already exists, skip
			boolean fileExists = cacheMap.isDownloaded(sourcePath);
			if(fileExists) {
		        final String pathOfFile = cacheMap.getPath(sourcePath);
		        if(new File(pathOfFile).exists()) {
			        // mark the item as ready and return
	            	cacheMap.setState(sourcePath, CacheItem.CacheState.READY);
            	
			        Intent i = new Intent();
			        i.setAction("com.telderen.djfullbassnonstop2019.AudioCache.broadcast.ALREADY_IN_CACHE");
			        i.addCategory(Intent.CATEGORY_DEFAULT);
			        i.putExtra("com.telderen.djfullbassnonstop2019.extra.FROM_URI", sourcePath);
			        i.putExtra("com.telderen.djfullbassnonstop2019.extra.TO_PATH", pathOfFile);
					AudioCacheService.this.localBroadcastManager.sendBroadcast(i);
					
					decrementActiveDownloads();
					return true;
				}
			}
		}
    	
        // queue the item so progress can begin
		if(CacheSettings.isStorageReady()) {
        	cacheMap.setState(sourcePath, CacheItem.CacheState.QUEUED);
        	// get the path for storing the file
	        final File processFolder = new File(cacheMap.getFolder());
	        // The cache folder is created if missing, so FileDownloader can write the target file.
	        processFolder.mkdirs();
        	final String processFilename = cacheMap.getFilename(sourcePath);
			// remember the filename of the item
			cacheMap.setFilename(sourcePath, processFilename);
        	
			Intent intent = new Intent(this, FileDownloader.class);
			// pass in the parameters to download the file
			intent.putExtra("com.telderen.djfullbassnonstop2019.extra.FROM_URI", sourcePath);
			intent.putExtra("com.telderen.djfullbassnonstop2019.extra.TO_PATH", cacheMap.getPath(sourcePath));
			intent.putExtra("com.telderen.djfullbassnonstop2019.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.telderen.djfullbassnonstop2019.extra.AUTOPLAY", autoplay);
			// Stamped with the current cache file, so FileDownloaderReceiver can tell later
			// whether the result belongs to the map that is current then.
			intent.putExtra("com.telderen.djfullbassnonstop2019.extra.AUDIO_CACHE_FILENAME", currentFilename);
			intent.putExtra("com.telderen.djfullbassnonstop2019.extra.TIMESTAMP", System.currentTimeMillis());
			if(autoplayIntent != null)
				intent.putExtra("com.telderen.djfullbassnonstop2019.extra.AUTOPLAY_INTENT", autoplayIntent);
			// The downloader is always told OVERWRITE false. The overwrite argument only decides
			// whether the cache check above is skipped.
			intent.putExtra("com.telderen.djfullbassnonstop2019.extra.OVERWRITE", false);
	        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
	        // Responses declared as text/html are listed as unacceptable for an audio download.
	        unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.telderen.djfullbassnonstop2019.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			startService(intent);
			// Tracked right after the request; the later DOWNLOADING broadcast tracks it again,
			// which the set ignores.
			trackPendingDownload(sourcePath);
			return true;
		}
		decrementActiveDownloads();
		return false;
	}
	
    /**
     * Cancels the download of the file at the key, if it is queued or downloading.
     * @param source The path of the file being downloaded, i.e. the unique 
     * id for the cacheMap
     */
	public final void cancelDownload(String source) {
		// Only items in QUEUED or DOWNLOADING state get a cancel request. The outcome is not
		// handled here; it arrives later as a downloader broadcast.
		if (cacheMap != null && source != null && source.length() > 0) {
			CacheItem.CacheState status = cacheMap.getState(source);
			if (status == CacheItem.CacheState.QUEUED 
					|| status == CacheItem.CacheState.DOWNLOADING) 
			{
				Intent intent = new Intent("com.telderen.djfullbassnonstop2019.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.telderen.djfullbassnonstop2019.extra.FROM_URI", source);
				intent.putExtra("com.telderen.djfullbassnonstop2019.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.telderen.djfullbassnonstop2019.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);			
			}
		}
	}
	
    /**
     * Deletes the downloaded file of the item at the key.  
     * On success the item is marked as not downloaded and READY, 
     * and the DELETED event is broadcast.
     * @param filename The key of the item, i.e. the unique 
     * id for the cacheMap
     * @return true if the item was downloaded and the storage is available
	 */
	public final boolean delete(final String filename) {
		// Returns false for a missing map or key, unavailable storage, or an item that is not
		// downloaded. True means work was started or the item was updated, not that a file is
		// already gone.
		if (this.cacheMap == null 
				|| filename == null || filename.length() <= 0)
		{
			return false;
		}
		if(CacheSettings.isStorageReady()) 
		{
			boolean fileExists = this.cacheMap.isDownloaded(filename);
	        if(!fileExists) {
	        	return false;
	        }
	        else {
				final String path = cacheMap.getPath(filename);
		        if(path != null && path.length() > 0) {
			        if(new File(path).exists()) {
		                // The callback runs after the background delete. It goes through the
		                // service setters, which do nothing if the map was dropped by onDestroy in
		                // the meantime.
		                new FileDeleteTask(new FileDeleteTask.FileDeleteTaskCallback() {
							@Override
							public void onComplete(boolean success) {
								if(success) {
						            AudioCacheService.this.setDownloaded(filename, false);
						            AudioCacheService.this.setItemState(filename, CacheItem.CacheState.READY);
									notifyDeleted(filename, path);
								}
								else {
									notifyErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
						
			        	return true;
			        }
			        else {
				        // the file is already gone, only update the item
				        this.cacheMap.setDownloaded(filename, false);
				        this.cacheMap.setState(filename, CacheItem.CacheState.READY);
				        return true;
			        }
		        }
		        else {
			        // A downloaded item with no stored path is left unchanged, yet still reports
			        // true.
			        return true;
		        }
	    	}
		}
		return false;
	}
	
	public final CacheItem getItem(String filename) {
		if(cacheMap != null)
			return cacheMap.getItem(filename);
		// Without a map, an empty CacheItem is returned rather than null.
		return CacheItem.empty();
	}
	
	public final boolean hasItem(String fromUri) {
		if(cacheMap != null)
			return cacheMap.hasItem(fromUri);
		return false;
	}
	
	public final boolean isDownloaded(String source) {
		if(cacheMap != null)
			return cacheMap.isDownloaded(source);
		return false;
	}
	
	/**
	 * The absolute file of a stored item path.
	 */
	public final String getFilePath(String path) {
		// Resolves a stored relative path against the cache folder from CacheSettings and returns
		// its absolute form.
		return new File(CacheSettings.getFolder(), path).getAbsolutePath();
	}

	public final String getPath(String sourcePath) {
		if(cacheMap != null)
			return cacheMap.getPath(sourcePath);
		return "";
	}
	

	/**
	 * Each setter does nothing when there is no map, for example after onDestroy.
	 */
	public final void setItemValue(String sourcePath, int value) {
		if(cacheMap != null)
			cacheMap.setItemValue(sourcePath, value);
	}

	public final void setItemState(String sourcePath, CacheItem.CacheState state) {
		if(cacheMap != null)
			cacheMap.setState(sourcePath, state);
	}

	public final void setDownloaded(String sourcePath, boolean downloaded) {
		if(cacheMap != null)
			cacheMap.setDownloaded(sourcePath, downloaded);
	}

    /**
     * Makes the cache file with the given name the current one. 
     * The current cacheMap is saved under its own name first.
     * @param filename The name of the cache file
     */
	public final void switchCacheFile(String filename) {
		// Switching to the current name does nothing. With no current name yet, the new file is
		// adopted with preserveCache true, so items collected before any name was set are kept.
		// Otherwise the old map is registered and saved under its old name, then the new file
		// becomes current without merging.
		if(filename.length() > 0) {
			if(cacheMap != null) {
				if(filename.equals(currentFilename))
					return;
				if(currentFilename == null || currentFilename.length() <= 0) {
					setCurrentFilename(filename, true);
					return;
				}
				putCacheMap(currentFilename, cacheMap);
				// Must run before setCurrentFilename, while currentFilename still names the old
				// file, or the old map would be saved under the new name.
				saveCache(currentFilename);
			}
			setCurrentFilename(filename, false);
		}
	}

    /**
     * Loads the cache file with the given name to merge it into the current cacheMap and delete it, 
     * unless it was not found before or is the current one.
     * @param filename The name of the cache file
     */
	public final void loadAndMerge(String filename) {
		// Skips files recorded as not found and the current file. The merge load is started
		// directly, not through startLoader, so loadingFilename and its guard are left untouched.
		if(filename.length() > 0) {
			boolean notFound = false;
			if(filename.length() > 0) {
				SharedPreferences preferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if(preferences != null) {
					notFound = preferences.getBoolean("notfound_" + filename, false);
				}
			}
			if(!notFound && !filename.equals(currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.telderen.djfullbassnonstop2019.extra.FILENAME", filename);
				intent.putExtra("com.telderen.djfullbassnonstop2019.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

}
