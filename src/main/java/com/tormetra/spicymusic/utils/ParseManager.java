/*
 * Bridges the Facebook session to Parse. facebookLogin signs in to Parse with the token
 * FacebookManager holds. saveProfile then writes the Facebook profile fields, the song list, the
 * ringtone and the installation link for the user stored with setUser.
 */
package com.tormetra.spicymusic.utils;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.tormetra.spicymusic.DataHolder;

import org.json.JSONObject;

public class ParseManager {
	private static final ParseManager instance = new ParseManager();
	private FacebookManager facebookManager = FacebookManager.getInstance();
	private ParseUser parseUser = null;
	
	public static ParseManager getInstance() {
		return instance;
	}
	
	/**
	 * With no Facebook token nothing happens, and logInCallback is never called.
	 */
	public void facebookLogin(final LogInCallback logInCallback) {
		AccessToken accessToken = facebookManager.getToken();
		
		if (accessToken != null) {
			ParseFacebookUtils.logInInBackground(accessToken, logInCallback);
		}
	}
	
	public ParseUser getUser() {
		return parseUser;
	}
	
	public void setUser(ParseUser parseUser) {
		this.parseUser = parseUser;
	}

	/**
	 * After the login: saves the Facebook profile, the device's songs and ringtone on the user, and
	 * ties this installation to the user so that pushes for the user reach it.
	 */
	public void saveProfile() {
		// parseUser is read once, so setUser must have run first, and the callbacks keep writing
		// to this user even if setUser changes it later.
		final ParseUser user = parseUser;
		facebookManager.callGraphObject(new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject object, GraphResponse response) {
				if (object != null) {
					// Facebook gives the birthday as MM/DD/YYYY, the form DataHolder.age reads.
					String birthday = object.optString("birthday");
					user.put("fbName", object.optString("name"));
					user.put("fbBirthday", birthday);
					user.put("fbGender", object.optString("gender"));
					user.put("fbAge", DataHolder.getInstance().age(birthday));
					if (object.optJSONObject("location") != null) {
						user.put("fbLocation", object.optJSONObject("location").optString("name"));
					}
					user.saveInBackground();
				}
			}
		}, "id,name,birthday,gender,location");

		// The song list is saved as its own MusicArray object and is linked through the user's
		// MusicArray relation only after that save succeeds; the ringtone is set only when
		// DataHolder has one.
		final ParseObject musicArray = new ParseObject("MusicArray");
		musicArray.put("ArrayOfSongs", DataHolder.getInstance().getMyList());
		musicArray.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					user.getRelation("MusicArray").add(musicArray);
					if (DataHolder.getInstance().getRingtone() != null) {
						user.put("ringtone", DataHolder.getInstance().getRingtone());
					}
					user.saveInBackground();
				}
			}
		});

		// This runs at once, alongside the two background saves above, so the user must already
		// have an objectId.
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		installation.put("userId", user.getObjectId());
		installation.saveInBackground();
	}
}
