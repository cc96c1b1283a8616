/*
 * Parses a rectangle written as an origin and a size, such as "{{10, 20},{30, 40}}", into an
 * Android Rect whose right and bottom are origin plus size, here Rect(10, 20, 40, 60).
 */
package com.pelnenix.geometry.util;

import android.graphics.Rect;

import com.pelnenix.util.StringUtility;

import java.util.StringTokenizer;

public class GeometryUtility {
	/** Provides a Rectangle corresponding to a serialized Rectangle Description
	 * @param serializedDescription String representation of rectangle. {{0, 0,},{100, 100}} should be formatted 0, 0, 100, 100 */
	public static Rect rectangleFromString(String serializedDescription) {
		
		int x = 0;
		int y = 0;
		int width = 0;
		int height = 0;
		
		if (serializedDescription == null)
			return new Rect();
		
		// Only strings with exactly three opening and three closing braces are parsed; any other
		// text gives Rect(0, 0, 0, 0), as null does above.
		if (StringUtility.count(serializedDescription, '{') == 3 && StringUtility.count(serializedDescription, '}') == 3) {
			serializedDescription = serializedDescription.replaceAll("[{]", "").replaceAll("[}]", "");
			StringTokenizer tokens = new StringTokenizer(serializedDescription, ",");
			if (tokens.hasMoreElements()) {
				x = Integer.parseInt(tokens.nextToken().trim());
				y = Integer.parseInt(tokens.nextToken().trim());
				width = Integer.parseInt(tokens.nextToken().trim());
				height = Integer.parseInt(tokens.nextToken().trim());
			}
		}
			
		return new Rect(x, y, x + width, y + height);
	}

}
