/*
 * Keeps trial, nag and registration state as rows in the Alarms.Data provider, keyed by data_id,
 * and answers questions about them. Time rows hold a millisecond timestamp as text. getDelta turns
 * one into an age bounded by a timeout, and isExpired, isNagScreen and getRemainingDays build on
 * it. A key is accepted when its MD5 hex equals the stored constant; the constant and the device's
 * Android ID are then written, and isRegistered checks both rows.
 */
package com.syvanex.alarms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RegistrationData
{
	public static final int FIRST_TIME_ID = 1;
	public static final int NAG_TIME_ID = 2;
	public static final int REG_ID = 3;
	public static final int ANDROID_ID = 4;

	private static final String HASH = "37840e2fad3112a9596fc7e40fd97d40";

	/**
	 * These are seven days and eight hours in milliseconds. Both fit in an int, so getDelta can
	 * return ages up to them as int.
	 */
	private static final int TRIAL_TIME = 1000 * 60 * 60 * 24 * 7;
	private static final int NAG_TIME = 1000 * 60 * 60 * 8;

	private static final String[] PROJECTION = {
		"data",
	};
	private static final int INDEX_DATA = 0;

	/**
	 * Returns the lowercase hex of the MD5 of the string's default-charset bytes: two digits per
	 * byte, high nibble first, 32 characters. If MD5 is unavailable it returns null, which
	 * register treats as a mismatch.
	 */
	private static String md5(final String in)
	{
		try
		{
			final MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(in.getBytes());

			final byte[] hash = digest.digest();

			final StringBuilder out = new StringBuilder(hash.length << 1);
			char c;
			for(int i = 0, n = hash.length; i < n; ++i)
			{
				c = Character.forDigit((hash[i] & 0xf0) >> 4, 16);
				out.append(c);
				c = Character.forDigit(hash[i] & 0x0f, 16);
				out.append(c);
			}

			return out.toString();
		}
		catch(NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the absolute age in milliseconds of the timestamp stored under id. It returns -1
	 * when the row is missing, the value is empty, or the age exceeds timeout. A non-numeric value
	 * makes Long.valueOf throw.
	 */
	private static int getDelta(final ContentResolver contentResolver,
		final int id,
		final int timeout)
	{
		int ret = -1;

		Cursor cursor = contentResolver.query(Alarms.Data.CONTENT_URI,
			PROJECTION,
			"data_id=" + id,
			null,
			null);
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				final String data = cursor.getString(INDEX_DATA);
				if(!TextUtils.isEmpty(data))
				{
					long delta = System.currentTimeMillis() - Long.valueOf(data);
					// A timestamp in the future counts by its distance from now.
					if(delta < 0)
					{
						delta = -delta;
					}

					if(delta <= timeout)
					{
						ret = (int)delta;
					}
				}
			}

			cursor.close();
		}

		return ret;
	}

	private static boolean isTimeout(final ContentResolver contentResolver,
		final int id,
		final int timeout)
	{
		return getDelta(contentResolver, id, timeout) < 0;
	}

	public static boolean isExpired(final ContentResolver contentResolver)
	{
		return isTimeout(contentResolver, FIRST_TIME_ID, TRIAL_TIME);
	}

	/**
	 * True when no nag time is recorded or the recorded one is more than eight hours old;
	 * writeNagTime starts the period again.
	 */
	public static boolean isNagScreen(final ContentResolver contentResolver)
	{
		return isTimeout(contentResolver, NAG_TIME_ID, NAG_TIME);
	}

	public static boolean isRegistered(final ContentResolver contentResolver)
	{
		boolean ret = false;

		Cursor cursor = contentResolver.query(Alarms.Data.CONTENT_URI,
			PROJECTION,
			"data_id=" + REG_ID,
			null,
			null);
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				final String data = cursor.getString(INDEX_DATA);
				ret = HASH.equals(data);
			}

			cursor.close();
		}

		// The device check applies only when an Android ID is available. Without one, the stored
		// hash alone decides.
		if(ret)
		{
			final String id = getAndroidId(contentResolver);
			if(!TextUtils.isEmpty(id))
			{
				ret = false;

				cursor = contentResolver.query(Alarms.Data.CONTENT_URI,
					PROJECTION,
					"data_id=" + ANDROID_ID,
					null,
					null);
				if(cursor != null)
				{
					if(cursor.moveToFirst())
					{
						final String data = cursor.getString(INDEX_DATA);
						ret = TextUtils.equals(id, data);
					}

					cursor.close();
				}
			}
		}

		return ret;
	}

	public static String getAndroidId(final ContentResolver contentResolver)
	{
		return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
	}

	public static void writeNagTime(final ContentResolver contentResolver)
	{
		final ContentValues cv = new ContentValues();
		cv.put("data_id", NAG_TIME_ID);
		cv.put("data", Long.toString(System.currentTimeMillis()));
		contentResolver.insert(Alarms.Data.CONTENT_URI, cv);
	}

	private static boolean writeHash(final ContentResolver contentResolver,
		final String hash)
	{
		final ContentValues cv = new ContentValues();
		cv.put("data_id", REG_ID);
		cv.put("data", hash);
		return contentResolver.insert(Alarms.Data.CONTENT_URI, cv) != null;
	}

	public static boolean writeId(final ContentResolver contentResolver,
		final String androidId)
	{
		final ContentValues cv = new ContentValues();
		cv.put("data_id", ANDROID_ID);
		cv.put("data", androidId);
		return contentResolver.insert(Alarms.Data.CONTENT_URI, cv) != null;
	}

	public static int getRemainingDays(final ContentResolver contentResolver)
	{
		final int delta = getDelta(contentResolver, FIRST_TIME_ID, TRIAL_TIME);
		// Whole elapsed days are floored and subtracted from seven. An age of 3 days 5 hours gives
		// 7 - 3 = 4. An age of exactly seven days gives 0, as does a missing or expired record.
		return delta < 0 ? 0 : (int)((TRIAL_TIME / DateUtils.DAY_IN_MILLIS) -
			(delta / DateUtils.DAY_IN_MILLIS));
	}

	public static boolean writeRegistration(final ContentResolver contentResolver)
	{
		// The ID row is written only after the hash row succeeds. With no Android ID, the result
		// is the hash write alone.
		boolean ok = writeHash(contentResolver, HASH);
		if(ok)
		{
			final String id = getAndroidId(contentResolver);
			if(!TextUtils.isEmpty(id))
			{
				ok = writeId(contentResolver, id);
			}
		}
		return ok;
	}

	public static boolean register(final ContentResolver contentResolver,
		final String registration)
	{
		if(TextUtils.isEmpty(registration))
		{
			return false;
		}

		final String hash = md5(registration);
		// Only a key whose digest matches the constant leads to writing the registration rows.
		if(HASH.equals(hash))
		{
			return writeRegistration(contentResolver);
		}

		return false;
	}
}
