package com.tormetra.spicymusic.utils;

import com.facebook.AccessToken;
import com.parse.LogInCallback;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

public class ParseManager {
	private static final ParseManager instance = new ParseManager();
	private FacebookManager facebookManager = FacebookManager.getInstance();
	/**
	 * Set only through setUser.
	 */
	private ParseUser parseUser = null;
	
	public static ParseManager getInstance() {
		return instance;
	}
	
	/**
	 * Without a Facebook token nothing happens, and logInCallback is never called.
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
}
