/*
 * Scans a text file line by line for one of two keyed readings and returns it as a Long. A value
 * under the charging key stays as parsed, and a value under the discharge key is made negative. It
 * returns null when no line matches or the file can't be read.
 */
package com.bellato.chargerampere.library;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class BattAttrTextReader {

	public static Long getValue(File f, String _key1, String _key2) {
		Long retLong = null;
		BufferedReader br = null;
		try {
			FileReader fr = new FileReader(f);
			br = new BufferedReader(fr);
			String line = br.readLine();

			String key2 = _key2 + ": "; // charging case
			String key1 = _key1 + ": "; // discharge case

			while (line != null) {
		
				// A nonzero charging value ends the scan, but a zero or unparsable one lets it go
				// on, so a later line can still match.
				if (line.contains(_key2)) {
			
					int begin = line.indexOf(key2) + key2.length();
					String value = line.substring(begin);
					try {
						
						retLong = Long.parseLong(value);
				
						if (retLong != 0) {
							break;
						}
					} catch (NumberFormatException ex) {
						Log.e("CurrentWidget", ex.getMessage(), ex);
					}
				}
				if (line.contains(_key1)) {
					int begin = line.indexOf(key1) + key1.length();
					String value = line.substring(begin);

					try {
						// Forced negative whatever its sign in the file, so "X: 300" and "X: -300"
						// both give -300 for key X. The loop stops here even when parsing failed.
						retLong = -1 * Math.abs(Long.parseLong(value));
					} catch (NumberFormatException ex) {
						Log.e("CurrentWidget", ex.getMessage(), ex);
					}
					break;
				}
				line = br.readLine();
			}
		} catch (Exception ex) {
			Log.e("CurrentWidget", ex.getMessage(), ex);
		} finally {
			// Closing the BufferedReader closes the FileReader under it.
			try {
				if (br != null)
					br.close();
			} catch (IOException ex) {
				Log.e("CurrentWidget", ex.getMessage(), ex);
			}
		}

		return retLong;

	}

}
