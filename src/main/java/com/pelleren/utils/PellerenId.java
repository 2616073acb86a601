/*
 * Works out one identifier per device and keeps it in the static sID, which every instance and
 * id() share. The constructor tries, in order: a 32-character value saved in preferences, the
 * ro.serialno system property, ANDROID_ID, and Build.SERIAL, the last three hashed and accepted
 * only if checkSerial passes; failing all of these, it uses a random UUID with its dashes removed.
 * The stored and random values are written to preferences; the hashed ones are not. id() returns
 * sID when it is set, otherwise it reads or creates an INSTALLATION file holding a dashed UUID.
 */
package com.pelleren.utils;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

public class PellerenId 
{

	private static String sID = null;

	private static final String INSTALLATION = "INSTALLATION";
	static final String PELLEREN_DEVICE_ID = "uuid";
	public PellerenId(Context context) 
	{
		sID = getStoredSerial(context);
		if (sID != null) {
			PellerenUtils.writePreference(context, PELLEREN_DEVICE_ID, sID);
		}
		
		if (sID == null)
			sID = getDeviceSerial();
		
		if (sID == null)
			sID = getDeviceId(context);
		
		if (sID == null)
			sID = getBuildSerial(context);
		
		// Only this random fallback saves a new value. On the next run getStoredSerial returns it,
		// because it is exactly 32 characters long.
		if (sID == null) {
			sID = createRandomSerial();
			PellerenUtils.writePreference(context, PELLEREN_DEVICE_ID, sID);
		}
		
	}

	public String get() {
		return sID;
	}

	private String getStoredSerial(Context context) 
	{
		String serial = null;
		if (context != null) {
			
			if (serial == null || serial.length() != 32)
				serial = PellerenUtils.readPreference(context,PELLEREN_DEVICE_ID);

			// A saved value that is not exactly 32 characters is discarded, which sends the
			// constructor on to the device sources.
			if (serial == null || serial.length() != 32)
				return null;
		}
		return serial;
	}

	private String createRandomSerial() 
	{
		// A UUID string has 36 characters; removing its four dashes leaves 32, the length
		// getStoredSerial requires.
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String getDeviceSerial() 
	{
		try
		{
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			Method method = clazz.getMethod("get", String.class);
			// get is static, so the receiver passed to invoke is ignored; a missing class or
			// method lands in the catch and yields null.
			String serial = (String) method.invoke(clazz, "ro.serialno");

			if (!checkSerial(serial))
				return null;

			serial = PellerenUtils.getHash(serial);
			return serial;
		}
		catch (Exception ignored) 
		{
			return null;
		}
	}
	
	// hashed ANDROID_ID of the device
	private static String getDeviceId(Context context) 
	{
		String deviceId = null ;
		if (context != null) 
		{
			deviceId = Settings.Secure.getString(context.getContentResolver(),	Settings.Secure.ANDROID_ID);
			// A value that fails checkSerial returns null, so the constructor moves on to
			// Build.SERIAL.
			if (!checkSerial(deviceId)) 
			{
				return null;
			}
			
			deviceId = PellerenUtils.getHash(deviceId);
		}
		return deviceId;
	}

	private static String getBuildSerial(Context context) 
	{
		try 
		{
			Class<?> clazz = Class.forName("android.os.Build");
			Field f = clazz.getDeclaredField("SERIAL");
			// f.get(null) reads the static field; any reflection failure returns null.
			String serialNumber = (String) f.get(null);
			if (!checkSerial(serialNumber))
				return null;

			serialNumber = PellerenUtils.getHash(serialNumber);

			return serialNumber;
		}
		catch (Exception ignored) 
		{
			return null;
		}
	}

	private static boolean checkSerial(String serial) 
	{
		boolean result = true;
		// Example: "abc" (3 characters) fails here, while "abcd" passes on to the next checks.
		if (serial == null || serial.length() < 4)
			return false;
		if (serial.equalsIgnoreCase("unknown"))
			return false;
		// This fixed value is rejected just like "unknown", so it never becomes the id.
		if (serial.equalsIgnoreCase("9774d56d682e549c"))
			return false;

		// reject values made of a single repeated character
		int sameCharCount = 0;
		int start = 0;
		// Counts the positions that equal the first code point: "0000" gives 4, equal to the
		// length, so it fails, while "0001" gives 3 and passes.
		for (int offset = 0; offset < serial.length(); offset++) {
			int codePoint = serial.codePointAt(offset);
			if (offset == 0)
				start = codePoint;

			if (start == codePoint)
				sameCharCount++;
		}

		if (sameCharCount == serial.length())
			result = false;

		return result;
	}

	/**
	 * Being synchronized stops concurrent callers from racing on the create-then-read of the file;
	 * if the constructor has already set sID, no file is touched.
	 */
	synchronized static String id(Context context) 
	{
		if (sID == null) 
		{
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try 
			{
				if (!installation.exists())
					writeInstallationFile(installation);
				sID = readInstallationFile(installation);
			}
			catch (Exception e) 
			{
				// Any I/O failure is rethrown unchecked, so callers get a RuntimeException rather
				// than null.
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	private static String readInstallationFile(File installation) throws IOException 
	{
		try (RandomAccessFile readFile = new RandomAccessFile(installation, "r")) 
		{
			// Reads the whole file into one buffer sized from its length; a 36-character UUID
			// easily fits the int cast.
			byte[] readBytes = new byte[(int) readFile.length()];
			
			readFile.readFully(readBytes);
			return new String(readBytes);
		}
	}

	private static void writeInstallationFile(File installation) throws IOException 
	{
		try (FileOutputStream outputStream = new FileOutputStream(installation)) 
		{
			String deviceId = UUID.randomUUID().toString();
			// Writes a dashed 36-character UUID in the platform default charset, the same charset
			// readInstallationFile uses to decode it.
			outputStream.write(deviceId.getBytes());
		}
	}
}
