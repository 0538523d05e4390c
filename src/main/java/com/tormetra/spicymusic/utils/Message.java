package com.tormetra.spicymusic.utils;

import com.parse.ParseUser;

/**
 * One row of the greetings and messages lists: the other user, "name, age", the time or date, and
 * the text.
 */
public class Message {
	private ParseUser user;
	private String name;
	private String date;
	private String text;

	public Message(ParseUser user, String name, String date, String text) {
		this.user = user;
		this.name = name;
		this.date = date;
		this.text = text;
	}

	public ParseUser getUser() {
		return user;
	}

	public String getName() {
		return name;
	}

	public String getDate() {
		return date;
	}

	public String getText() {
		return text;
	}
}
