/*
 * Turns a name into text made only of Base64 characters and back; decode(encode(s)) returns s for
 * any string whose UTF-8 encoding round-trips.
 */
package com.renlerel.notepad;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Encodes the names of hidden files as the Base64 text of their UTF-8 bytes. Callers store each
 * "/" of the result as "(&)" and later turn "&" back into "/", which leaves "(/)". The decoder
 * skips characters outside the Base64 alphabet, so the brackets need no removal.
 */
public class FileNameCodec 
{
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	
	static String encode(String name)
	{
		// NO_WRAP: DEFAULT would add line breaks to long names
		return Base64.encodeToString(name.getBytes(UTF_8), Base64.NO_WRAP);
	}
	
	static String decode(String encoded)
	{
		// DEFAULT decoding also accepts the unwrapped output of encode.
		return new String(Base64.decode(encoded, Base64.DEFAULT), UTF_8);
	}
}
