package com.tormetra.spicymusic.utils;

/**
 * A vote of the logged-in user: the song and its type, "like" or "dislike".
 */
public class MyLike {
	private String song;
	private String type;

	public MyLike(String song, String type) {
		this.song = song;
		this.type = type;
	}

	public String getSong() {
		return song;
	}

	public String getType() {
		return type;
	}
}
