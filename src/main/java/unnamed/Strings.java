/*
 * Formats values for display: Object arrays element by element, null as "null", and booleans as
 * "OK" or "FAILED".
 */
package unnamed;

import java.util.Arrays;

public final class Strings {

	public static String toDisplayString(Object settingValue) {
	  // Only Object arrays are expanded; a primitive array such as int[] falls through to its own
	  // toString.
	  if (settingValue instanceof Object[]) {
	    return Arrays.toString((Object[]) settingValue);
	  } else {
	    return settingValue != null ? settingValue.toString() : "null";
	  }
	}

	public static String toStatusText(boolean status) {
	    final String text;
	    if (status) {
	      text = "OK";
	    } else {
	      text = "FAILED";
	    }
	    return text;
	  }
}
