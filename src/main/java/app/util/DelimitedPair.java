/*
 * Splits two strings on the same regular-expression delimiter and gives index access to the
 * matching parts of each. The two arrays are either both set or both null: a null argument, a
 * string shorter than two characters, or differing part counts leave them null, and the getters
 * then return null.
 */
package app.util;

public class DelimitedPair {

	final String[] firstParts;
	final String[] secondParts;

	public DelimitedPair(String left, String right, String delimiter) {
		if (left != null && right != null && delimiter != null && left.length() >= 2 && right.length() >= 2) {
			String[] leftParts = left.split(delimiter);
			String[] rightParts = right.split(delimiter);
			if (leftParts.length != rightParts.length) {
				firstParts = null;
				secondParts = null;
			} else {
				firstParts = leftParts;
				secondParts = rightParts;
			}
		} else {
			firstParts = null;
			secondParts = null;
		}
	}

	/**
	 * With ("a,b", "1,2", ","), index 1 gives "b" here and "2" from getSecondPart; an index
	 * outside the parts gives null.
	 */
	public String getFirstPart(int index) {
		String result = null;
		if (firstParts != null && index >= 0 && index < firstParts.length) {
			result = firstParts[index];
		}
		return result;
	}

	public String getSecondPart(int index) {
		String result = null;
		if (secondParts != null && index >= 0 && index < secondParts.length) {
			result = secondParts[index];
		}
		return result;
	}
}
