package util;

/**
 * class for the string utility
 */
public class StringUtil {
	/**
	 * repeat
	 * 
	 * @param str the string to repeat
	 * @param count the number of repetitions
	 * @return the repeated string
	 */
	public static String repeat(String str, int count) {
        StringBuffer sb = new StringBuffer();
        // A count of zero or less gives an empty string.
        for ( ; count > 0 ; count--) {
            sb.append(str);
        }
        return sb.toString();
    }
}
