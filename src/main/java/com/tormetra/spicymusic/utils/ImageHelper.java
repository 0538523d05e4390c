/*
 * Declares an empty utility class with no fields or methods.
 */
package com.tormetra.spicymusic.utils;

public class ImageHelper {
}
