/*
 * Holds the list of drawing items and persists it as the "Drawings" record: a version byte, an
 * item count, then each item in its own layout. setItems marks the list dirty, and save writes
 * only while it is dirty and then clears the flag. load reads the record and also clears the flag.
 */
package app.track;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import app.gps.StorageBackend;
import app.util.DataUtils;

public class DrawingStore
{
	public Vector<DrawingItem> items;
    private boolean dirty;

	public DrawingStore()
	{
		items = new Vector<DrawingItem>(20);
	}

	/**
	 * The header byte is skipped, and items is replaced before any item is read, so a failure part
	 * way through leaves a partly filled list.
	 */
	public void readFrom(DataInputStream in) throws IOException
	{
		in.readByte();
		int item_count = in.readInt();
		this.items = new Vector<DrawingItem>(item_count);

		for (int i = 0; i < item_count; ++i)
			this.items.addElement(new DrawingItem(in));
	}

	public void setItems(Vector<DrawingItem> items)
	{
		this.items = items;
        this.dirty = true;
	}

	public boolean save(String instance)
	{
        if (!this.dirty)
            return true;

        boolean result = false;
        StorageBackend back = StorageBackend.create(instance);
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(dataStream);

        try
        {
	        int size = this.items.size();
	
	        out.writeByte(0);
	        out.writeInt(size);
	
	        for (int i = 0; i < size; ++i)
	        {
	        	DrawingItem item = this.items.elementAt(i);
	        	item.write(out);
	        }
	        // result reflects only the backend write; an IOException while encoding leaves it
	        // false.
	        result = back.writeData(null, "Drawings", dataStream.toByteArray());
		}
        catch (IOException ex) {}
		finally
        {
			DataUtils.closeQuietly(out);
        }
		
        this.dirty = false;       
       return result;
	}

	public boolean load(String instance, int offset)
	{
		StorageBackend backend = StorageBackend.create(instance);
		byte[] content = backend.readData(null, "Drawings", false);
		boolean result = false;

		if (content != null)
		{
			ByteArrayInputStream dataStream = new ByteArrayInputStream(content);
			DataInputStream in = new DataInputStream(dataStream);

			try
			{
				readFrom(in);
				result = true;
			}
			catch (IOException ex) {}
			finally
			{
				DataUtils.closeQuietly(in);
			}

		}

        // A missing record leaves the previous list in place, and the constructor makes that list
        // non-null.
        this.dirty = false;
		// Make sure we have at least an empty list to avoid NPEs
		if (this.items == null)
			this.items = new Vector<DrawingItem>(1);

		return result;
	}

}
