/*
 * Holds one shared Facebook session helper. login registers the caller's callback and asks for
 * email and user_birthday read permission, and the first login also creates a token tracker whose
 * callback copies each new current token into accessToken. Requests for the user or their friends
 * are built from that stored token and run asynchronously with the requested fields, so a token
 * must already be in place, set by the tracker or by setToken.
 */
package com.tormetra.spicymusic.utils;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;

import java.util.Arrays;
import java.util.List;

public class FacebookManager {
	private static final FacebookManager instance = new FacebookManager();
	private CallbackManager callbackManager;
	private LoginManager loginManager;
	
	private AccessTokenChanged accessTokenChanged;
	private AccessToken accessToken;
	private List<String> allPermissions;
	
	public FacebookManager() {
		callbackManager = CallbackManager.Factory.create();
		loginManager = LoginManager.getInstance();
		allPermissions = Arrays.asList("email", "user_birthday");
	}
	
	public static FacebookManager getInstance() {
		return instance;
	}
	
	public void login(Activity activity, FacebookCallback facebookCallback) {
		loginManager.registerCallback(callbackManager, facebookCallback);
		
		// The tracker is made once, and later logins reuse it.
		if (accessTokenChanged == null) {
			getInstance().createTokenTracker();
		}

		// Faz o login
		loginManager.logInWithReadPermissions(activity, allPermissions);
	}
	
	public void logout() {
		loginManager.logOut();
	}
	
	public void callGraphObject(GraphRequest.GraphJSONObjectCallback graphCallback, String fields) {
		GraphRequest request = GraphRequest.newMeRequest(accessToken, graphCallback);
		
		doAsync(request, fields);
	}
	
	public void callGraphArray(GraphRequest.GraphJSONArrayCallback graphCallback, String fields) {
		GraphRequest request = GraphRequest.newMyFriendsRequest(accessToken, graphCallback);
		
		doAsync(request, fields);
	}
	
	/**
	 * fields is a comma-separated list, such as "id,name,birthday,gender,location" from
	 * ParseManager, and is sent as the request's fields parameter.
	 */
	private void doAsync(GraphRequest request, String fields) {
		Bundle parameters = new Bundle();
		parameters.putString("fields", fields);
		
		request.setParameters(parameters);
		request.executeAsync();
	}
	
	public AccessToken getToken() {
		return accessToken;
	}
	
	public void setToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}
	
	/**
	 * Activity results must pass through this manager for the callback registered in login to be
	 * reached.
	 */
	public CallbackManager getCallbackManager() {
		return callbackManager;
	}
	
	private void createTokenTracker() {
		accessTokenChanged = new AccessTokenChanged();
	}
	
	protected class AccessTokenChanged extends AccessTokenTracker {
		@Override
		protected void onCurrentAccessTokenChanged(AccessToken previous, AccessToken current) {
			accessToken = current;
		}
	}
}
