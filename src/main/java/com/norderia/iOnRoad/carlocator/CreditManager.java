/*
 * Stores one counter in the default shared preferences. Every write goes through init, which
 * appends a checksum, and every read goes through getCredits, which recomputes it. useCredit and
 * addCredits read the count, change it and write it back through setCredits, so a value that fails
 * its check is treated as 0 before the change.
 */
package com.norderia.iOnRoad.carlocator;

import java.util.zip.CRC32;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Car locator credits: saving a parking spot uses one. The count is kept under "clc" as
 * "<count>-<CRC32 of user id and count>", so it belongs to the user id that the service stores as
 * "user_id"; a value that does not match counts as no credits.
 */
public final class CreditManager
{
	private static final String	KEY	= "clc";

	private CreditManager()
	{}

	public static void init(SharedPreferences prefs, String userId, int credits)
	{
		prefs.edit().putString(KEY, credits + "-" + checksum(userId, credits)).commit();
	}

	public static int getCredits(Context context)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String value = prefs.getString(KEY, null);
		if (value == null)
			return 0;
		// Without a '-', the separator is -1 and substring throws, which is caught below. A
		// negative count such as "-5-..." gives an empty number, so parseInt throws and the result
		// is 0.
		final int separator = value.indexOf('-');
		try
		{
			final int credits = Integer.parseInt(value.substring(0, separator));
			// The check uses the current "user_id", so changing that id makes a stored count read
			// as 0.
			if (value.substring(separator + 1).equals(checksum(prefs.getString("user_id", ""), credits)))
				return credits;
		}
		catch (RuntimeException e)
		{
			// an unreadable value counts as no credits
		}
		return 0;
	}

	/**
	 * Takes one credit; with none left the count stays at zero.
	 */
	public static void useCredit(Context context)
	{
		final int credits = getCredits(context);
		if (credits > 0)
			setCredits(context, credits - 1);
	}

	public static void addCredits(Context context, int credits)
	{
		setCredits(context, getCredits(context) + credits);
	}

	private static void setCredits(Context context, int credits)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		init(prefs, prefs.getString("user_id", ""), credits);
	}

	private static String checksum(String userId, int credits)
	{
		final CRC32 crc = new CRC32();
		// getBytes uses the platform default charset, and toHexString writes lowercase hex without
		// leading zeros; init and getCredits agree because both call this.
		crc.update((userId + ":" + credits).getBytes());
		return Long.toHexString(crc.getValue());
	}
}
