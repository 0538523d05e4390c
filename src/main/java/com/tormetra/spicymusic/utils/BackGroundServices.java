/*
 * Listens for the track-change and play-state broadcasts of Spotify and of the stock music player,
 * and records the track being heard on the current Parse user. After register attaches the one
 * static receiver, a play-state broadcast sets that player's playing flag and, on play, resends
 * the last track kept in DataHolder. A metadata broadcast is taken only while that player is
 * playing: it builds "track - artist", stores it in DataHolder and sends it. The static mandando
 * flag allows one saveMusic at a time; it is set before the worker thread starts and is cleared on
 * every path through saveMusic.
 */
package com.tormetra.spicymusic.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tormetra.spicymusic.DataHolder;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class BackGroundServices {
	
	/**
	 * There is one playing flag per source, play for Spotify and playMusic for the stock player,
	 * and metadata from a source is ignored while its flag is false.
	 */
	private static boolean play = false;
	private static boolean playMusic = false;
	/**
	 * A track that arrives while this is set is still stored in DataHolder but is not sent; the
	 * next play event sends whatever DataHolder holds at that point.
	 */
	private static boolean mandando = false;

	/**
	 * All four actions go to the same receiver, which branches on the action string.
	 */
	public static void register(Context context) {
		IntentFilter spotifyiF = new IntentFilter("com.spotify.music.metadatachanged");
		IntentFilter playiF = new IntentFilter("com.spotify.music.playbackstatechanged");
		IntentFilter musiciF = new IntentFilter("com.android.music.metachanged");
		IntentFilter playmusiciF = new IntentFilter("com.android.music.playstatechanged");
		context.registerReceiver(mReceiver, playiF);
		context.registerReceiver(mReceiver, spotifyiF);
		context.registerReceiver(mReceiver, musiciF);
		context.registerReceiver(mReceiver, playmusiciF);
	}
	
	private static BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.spotify.music.playbackstatechanged")) {
				if (intent.getBooleanExtra("playing", false)) {
					play = true;
					if (DataHolder.getInstance().getSpotfyAtual() != null && !mandando) {
						mandando = true;
						new Thread(new Runnable() {

							
							@Override
							public void run() {
								saveMusic(DataHolder.getInstance().getSpotfyAtual());
							}
						}).start();
					}
				} else {
					play = false;
				}
			} else if (intent.getAction().equals("com.spotify.music.metadatachanged")) {
				if (play) {
					String artist = intent.getStringExtra("artist");
					String track = intent.getStringExtra("track");
					// For example, track "Song" and artist "Band" give "Song - Band". The null
					// checks come after this line, so the string is used only when both extras are
					// present.
					final String music = track + " - " + artist;
					// A metadata broadcast whose artist reads "Spotify" is not recorded.
					if (artist != null && track != null && !artist.equals("Spotify") && !artist.isEmpty()){
						DataHolder.getInstance().setSpotfyAtual(music);
						
						if (!mandando) {
							mandando = true;
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									saveMusic(music);
								}
							}).start();
						}
					
						
					}
				}
				
			} else if (intent.getAction().equals("com.android.music.playstatechanged")) {
				if (intent.getBooleanExtra("playing", false)) {
					playMusic = true;
					if (DataHolder.getInstance().getMusicAtual() != null && !mandando) {
						mandando = true;
						new Thread(new Runnable() {

							
							@Override
							public void run() {
								saveMusic(DataHolder.getInstance().getMusicAtual());
							}
						}).start();
					}
				} else {
					playMusic = false;
				}
			} else if (intent.getAction().equals("com.android.music.metachanged")) {
				if (playMusic) {
					String artist = intent.getStringExtra("artist");
					String track = intent.getStringExtra("track");
					final String music = track + " - " + artist;
					// The same rule applies for the stock player, with "Deezer" as the artist that
					// is skipped.
					if (artist != null && track != null && !artist.equals("Deezer") && !artist.isEmpty()){
						DataHolder.getInstance().setMusicAtual(music);
						
						if (!mandando) {
							mandando = true;
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									saveMusic(music);
								}
							}).start();
						}
					
						
					}
				}
			}
		}
	};
	
	/**
	 * Sends only a track that differs from the user's currentMusic. It saves a new SingleMusic
	 * row, and after that save succeeds it adds the row to the user's Listened relation and sets
	 * currentMusic in one background save of the user. Repeating the current track only clears the
	 * flag.
	 */
	public static void saveMusic(final String music) {
		
		final ParseUser user = ParseUser.getCurrentUser();
		// Nobody signed in: nothing is saved, and later tracks can be sent again.
		if (user == null) {
			mandando = false;
			return;
		}
		final ParseRelation<ParseObject> relation = user.getRelation("Listened");
		if (user.getString("currentMusic") != null) {
			if (!user.getString("currentMusic").equals(music)) {
					final ParseObject newMusic = new ParseObject("SingleMusic");
					newMusic.put("song", music);
					newMusic.saveInBackground(new SaveCallback() {
						
						@Override
						public void done(ParseException e) {
							// Not stored: currentMusic stays, and later tracks can be sent again.
							if (e != null) {
								mandando = false;
								return;
							}
							relation.add(newMusic);
							user.put("currentMusic", music);
							user.saveInBackground();
							mandando = false;
						}
					});
				}
			else {
				mandando = false;
			}
		} else {
			final ParseObject newMusic = new ParseObject("SingleMusic");
			newMusic.put("song", music);
			newMusic.saveInBackground(new SaveCallback() {

				@Override
				public void done(ParseException e) {
					if (e != null) {
						mandando = false;
						return;
					}
					relation.add(newMusic);
					user.put("currentMusic", music);
					user.saveInBackground();
					mandando = false;
				}
			});
		}
	}
	
}
