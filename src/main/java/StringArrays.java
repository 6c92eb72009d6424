import java.util.Vector;

/**
 * Helpers for arrays of strings.
 */
public final class StringArrays {
	/**
	 * Returns the elements of first followed by those of second.
	 */
	public static String[] concat(String[] first, String[] second) {
		String[] result = new String[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * Splits text at every separator. Empty parts are kept, so "a  b" split at " " gives "a", ""
	 * and "b", and the text without a separator gives itself.
	 */
	public static String[] split(String text, String separator) {
		Vector parts = new Vector();
		int start = 0;
		int end;
		while((end = text.indexOf(separator, start)) >= 0) {
			parts.addElement(text.substring(start, end));
			start = end + separator.length();
		}
		parts.addElement(text.substring(start));
		
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
