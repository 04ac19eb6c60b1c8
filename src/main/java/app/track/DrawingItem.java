/*
 * Holds one drawing entry (title, subtitle, level and width), stored as a version byte followed by
 * two UTF strings and two ints; write emits version 0 and the stream constructor skips that byte.
 */
package app.track;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DrawingItem
{
	public final String title;
	public final String subtitle;
	public final int level;
	public final int width;

	public DrawingItem(final DataInputStream in) throws IOException
	{
		in.readByte();
		this.title = in.readUTF();
		this.subtitle = in.readUTF();
		this.level = in.readInt();
		this.width = in.readInt();
	}

	public DrawingItem(final String key, final String val, int level, int width)
	{
		this.title = key;
		this.subtitle = val;
		// Clamped to 0..3, so 5 becomes 3 and -2 becomes 0; the stream constructor does not clamp.
		this.level = Math.max(Math.min(3, level), 0);
		this.width = width;
	}

	public static boolean isPositive(int x)
	{
		return x > 0;
	}

	public static boolean isAtLeastTwo(int x)
	{
		return x >= 2;
	}

	public static boolean isThree(int x)
	{
		return x == 3;
	}

	public void write(DataOutputStream out) throws IOException
	{
		int version = 0;
		out.writeByte(version);
		out.writeUTF(this.title);
		out.writeUTF(this.subtitle);
		out.writeInt(this.level);
		out.writeInt(this.width);
	}

}
