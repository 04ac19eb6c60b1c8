/*
 * Immutable record for one list entry: its position, title and description, plus an optional range
 * and count.
 */
package app.util;

public class ListItemInfo {

	public final int index;
	public final String title;
	public final String description;
	public final int rangeStart;
	public final int rangeEnd;
	public final int count;

	public ListItemInfo(int index, String title, String description) {
		// Range and count default to -1 when not given; the two-argument form also sets index 0.
		this(index, title, description, -1, -1, -1);
	}

	public ListItemInfo(int index, String title, String description, int rangeStart, int rangeEnd, int count) {
		this.index = index;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		this.title = title;
		this.description = description;
		this.count = count;
	}

	public ListItemInfo(String title, String description) {
		this(0, title, description, -1, -1, -1);
	}
}
