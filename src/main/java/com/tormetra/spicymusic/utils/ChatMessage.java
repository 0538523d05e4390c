package com.tormetra.spicymusic.utils;

/**
 * One chat line: day and month (January is 1) for the day headers, the time "H:MM", the author's
 * objectId and the text.
 */
public class ChatMessage {
	private int day;
	private int month;
	private String time;
	private String author;
	private String message;

	public ChatMessage(int day, int month, String time, String author, String message) {
		this.day = day;
		this.month = month;
		this.time = time;
		this.author = author;
		this.message = message;
	}

	public int getDay() {
		return day;
	}

	public int getMonth() {
		return month;
	}

	public String getTime() {
		return time;
	}

	public String getAuthor() {
		return author;
	}

	public String getMessage() {
		return message;
	}
}
