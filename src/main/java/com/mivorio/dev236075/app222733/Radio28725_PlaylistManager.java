package com.mivorio.dev236075.app222733;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** This Service is where a Playlist is loaded, expanded and saved. When an operation finishes it sends a
 *  local broadcast with the results of the operation.
 *  The current status is also stored in shared preferences so that it can be read from outside the Service.
 */
public class Radio28725_PlaylistManager extends IntentService
{
	/**
	 * Static so the loaded playlist outlives this service instance, which stops once its queue is
	 * empty. LOAD and EXPAND replace it, and so does setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirrors the value last written by setStatus. It is volatile because onDestroy reads it on
	 * the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in a field so onStartCommand and onDestroy, on the main thread, can mark the running
	 * file operation as cancelled.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	/**
	 * Kept in a field so a cancel request on the main thread can stop an expansion running on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Only a CANCEL request sets this, and nothing clears it. Every later request handled by this
	 * instance is therefore treated as cancelled.
	 */
	private volatile boolean cancelled;

	static Intent createLoadIntent(final Context context, final String filename)
	{
		//create an Intent for calling this service to load the specified Playlist file and return the results as an Event
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio28725_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns the staleness check off, so a file loaded through this Intent is
		// never reported as STALE.
		intent.putExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * Reads shared preferences rather than the member field, so callers outside the service can
	 * see the status. Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		//read the current PlaylistManager status from shared preferences
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preference file name and the "STATUS" key must match the ones setStatus writes.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev236075.app222733.Radio28725.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS")))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Every action and broadcast name is built from this prefix, so senders and receivers must use
	 * the same one.
	 */
	public static String getActionPrefix()
	{return "com.mivorio.dev236075.app222733.Radio28725.PlaylistManager.";}

	static Playlist getCurrentPlaylist()
	{return currentPlaylist;}

	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static void setCurrentPlaylist(Playlist playlist)
	{currentPlaylist = playlist;}

	public Radio28725_PlaylistManager()
	{super("Radio28725_PlaylistManager");}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		//if there is a file operation in progress, mark it as cancelled
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
				((playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.READING) ||
				(playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.WRITING)))
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;

		//if there is an Expander in progress, mark it as cancelled
		if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING) ||
				(expander.state == Playlist.PlaylistExpander.ExpanderState.STARTING)))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is one day.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((filename != null) && (!"".equals(filename)))
				{
					//at this point, status could be anything
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Results are broadcast only if no cancel arrived while loading. Otherwise the
					// status becomes CANCELLED_LOADING.
					if (!cancelled && ((playlistFile == null) || !playlistFile.isCancelled()) && ((expander == null) || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							//status is PlaylistStatus.FRESH
							if (playlist != null)
							{
								Intent response = new Intent();
								response.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								response.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast, so
								// receivers that call getCurrentPlaylist get the new one.
								Radio28725_PlaylistManager.currentPlaylist = playlist;
								response.putExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.FILENAME", filename);
								response.putExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
								broadcastManager.sendBroadcast(response);
							}
							return;
						}

						//status is one of something failed, file not found or stale
						Intent response = new Intent();
						response.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						response.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist left behind: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING if the file finished or failed without a
						// status change.
						response.putExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.STATUS", status.name());
						response.putExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(response);
						return;
					}

					//status could be anything
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				//null or empty filename
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			else if((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				//Expanding is done against the current playlist
				Playlist currentPlaylist = Radio28725_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null)
				{
					Playlist playlist = null;
					// The id is taken before expanding so error broadcasts can name the playlist
					// that was meant to be expanded.
					String playlistId = currentPlaylist.playlistId;
					// The four array resource ids default to 0, which names no resource, so
					// callers must supply all of them.
					int filesResId = intent.getIntExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a non-empty filename. savePlaylist also rejects
					// null.
					boolean saveAfterExpanding = (!"".equals(filename)) &&
							intent.getBooleanExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) //flagged by onStartCommand
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.playlistId);
						return;
					}
					else if (currentPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							//create an Expander object that expands the current playlist
							expander = new Playlist.PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.source);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								//give the expander the current playlist's entries
								expander.files = currentPlaylist.files;
								expander.titles = currentPlaylist.titles;
								expander.descriptions = currentPlaylist.descriptions;
								expander.trackTypes = currentPlaylist.trackTypes;

								//create a new playlist using the expanded entries
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after expand returns because a cancel on the main thread can flag
					// the expander while it runs. Any playlist built by then is dropped.
					if ((expander != null) && expander.isCancelled())
					{
						//the expansion was cancelled, so the result is discarded
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null)
					{
						// EXPANDED is set before saving. savePlaylist then moves the status on to
						// SAVING, and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						//store the expanded playlist as the current one and announce it
						if (playlist != null)
						{
							Intent response = new Intent();
							response.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							response.addCategory(Intent.CATEGORY_DEFAULT);
							Radio28725_PlaylistManager.currentPlaylist = playlist;
							response.putExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
							broadcastManager.sendBroadcast(response);
						}

						//if requested, save the expanded playlist to the given file
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
						return;
					}
					//error expanding, send an error broadcast
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				//there is no current playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			else if((getActionPrefix() + "action.SAVE").equals(action))
			{
				// savePlaylist reports ERROR_SAVING if there is no current playlist or the
				// filename is null or empty.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.FILENAME"));
				return;
			}
			else if((getActionPrefix() + "action.CANCEL").equals(action))
			{
				//cancelling is handled in onStartCommand
			}
		}
	}

	/** Handles a cancel request as soon as it arrives, by flagging any running operation as cancelled
	 *  and stopping the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread as the request arrives. A cancel therefore
		// reaches the operation running on the worker thread instead of waiting behind it in the
		// queue.
		if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/** Updates the shared Preferences with the new status and stores the status in a member variable so it can
	 * 	be easily accessed from inside the service
	 * @param status The new status to be set
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first because broadcastError reads it for the STATUS extra.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev236075.app222733.Radio28725.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/** Load the specified playlist
	 *
	 * @param filename The name of the file to read.
	 * @param maxAgeMillisecs The maximum age of the file before it counts as stale; 0 or less turns the check off.
	 * @return An instance of the target Playlist (or a null value if it fails).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before reading, so time spent loading doesn't count toward the
				// file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// Returning here leaves the status unchanged, usually LOADING.
				if (playlistFile.isCancelled() || (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.FAILED))
					return playlist;
				// With a max age of 86400000, a file modified 90000000 ms ago is stale. A negative
				// age, meaning a modification time later than now, also counts as stale.
				long age = now - playlistFile.lastModified;
				if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = new Playlist(playlistFile, this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {setStatus(PlaylistStatus.NOT_FOUND);}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** Save the given playlist to the specified file in the app's private storage.
	 *
	 * @param playlist The playlist to save.
	 * @param filename The name of the file to write.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			// While the status is SAVING, onDestroy leaves the write alone. Only a CANCEL request
			// marks it cancelled.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null)
				return;

			try
			{
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.WRITING;
				DataOutputStream output = null;
				try
				{
					// MODE_PRIVATE replaces any existing file of this name in the app's private
					// files directory.
					output = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					playlistFile.write(output);
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.WRITTEN;
				}
				catch (IOException ex)
				{
					// The file is marked FAILED before rethrowing. The outer catch then reports
					// ERROR_SAVING.
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
					throw ex;
				}
				finally
				{
					// The buffered data is only written out by flush or close. A failure here also
					// reaches the outer catch, so no SAVED broadcast is sent.
					if ((output != null))
					{
						try
						{
							output.flush();
						}
						catch (IOException e) {throw e;}
						finally
						{
							output.close();
						}
					}
				}
				// Reached only when write, flush and close all succeeded.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch(IOException e) {e.printStackTrace();}
		}
		// Reached for a null playlist, a null or empty filename, or any IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** Broadcasts an error with the current status and, where given, the filename and the playlist id.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Callers set the status first, because the STATUS extra is taken from the field.
		Intent response = new Intent();
		response.setAction(getActionPrefix() + "broadcast.ERROR");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			response.putExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			response.putExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(response);
	}

}
