/*
 * Declares the app-wide boolean, int and string settings with their defaults. From these,
 * AndroidAnnotations generates the Preferences_ class, which reads and writes the application's
 * default shared preferences. The receiver reads vibrate and music from that class when it posts a
 * notification.
 */
package com.tormetra.spicymusic.utils;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(value=SharedPref.Scope.APPLICATION_DEFAULT)
public interface Preferences {
	@DefaultBoolean(true)
	boolean men();
	@DefaultBoolean(true)
	boolean women();
	@DefaultBoolean(true)
	boolean km();
	@DefaultBoolean(true) 
	boolean vibrate();
	@DefaultBoolean(true)
	boolean music();
	/**
	 * A value never written reads as its default, so every boolean starts true and every int
	 * starts at 0 except distancia, which starts at 50.
	 */
	@DefaultInt(50)
    int distancia();
	@DefaultInt(0)
    int minAge();
	@DefaultInt(0)
    int maxAge();
	@DefaultInt(0)
    int likes();
	@DefaultString("")
	String date();
}
