/*
 * Holds shared static input options that the morse service reads and reloads from preferences.
 */
package com.Cyrilor.MorseCode;

final class Settings
{
	public static boolean vibrate = true;
	public static boolean noise = false;
	public static int speed = 100;
	public static boolean iambic = true;
	public static boolean translate = true;

}
