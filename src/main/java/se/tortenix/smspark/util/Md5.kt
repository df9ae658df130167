/*
 * Hashes a string's bytes with MD5 and returns lowercase hex, or an empty string when hashing
 * throws.
 */
package se.tortenix.smspark.util

import android.util.Log

import java.security.MessageDigest
import java.util.Locale

/**
 * Get the md5 of a string.
 */
fun String.md5(): String {
	return try {
		val md5 = MessageDigest.getInstance("md5")
		md5.update((toByteArray()))
		val md5string = md5.digest()
		val stringbuilder = StringBuilder()

		// Each of the 16 digest bytes becomes two hex digits, giving 32 characters in all.
		md5string.indices.forEach { i ->
			stringbuilder.append(String.format(Locale.UK, "%02X", md5string[i]))
		}
		stringbuilder.toString().lowercase(Locale.UK)

	} catch (e: Exception) {
		Log.e("StringExtensions", "Exception", e)
		""
	}
}
