/*
 * Keeps a current response, a rolling list of at most ten past responses and the last recorded
 * text. setCurrent makes the current response due at once. takeIfDue then hands it out at most
 * once every 58 seconds, and archiveCurrent moves it into the history and stops polling. Only
 * lastText is persisted, after a leading byte.
 */
package app.track;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ResponseHistory
{
  private Response current;
  /**
   * Long.MAX_VALUE means nothing is ever due, since takeIfDue needs this value to be below the
   * clock.
   */
  private long nextPollAt = 9223372036854775807L;
  private final Vector history = new Vector(10);
  private String lastText = "0";
  
  private void addToHistory(Response entry)
  {
    // The oldest entry is dropped first, so the list never holds more than ten.
    if (this.history.size() >= 10) {
      this.history.removeElementAt(0);
    }
    this.history.addElement(entry);
  }
  
  public Response historyAt(int i)
  {
    // Index 0 is the newest entry. With three entries, historyAt(2) is the oldest and historyAt(3)
    // is null.
    int index = this.history.size() - 1 - i;
    return index >= 0 ? (Response)this.history.elementAt(index) : null;
  }
  
  public void archiveCurrent()
  {
    if (this.current != null) {
      addToHistory(this.current);
    }
    this.current = null;
    this.nextPollAt = 9223372036854775807L;
  }
  
  public void setCurrent(Response entry)
  {
    this.current = entry;
    this.nextPollAt = 0L;
  }
  
  public void readFrom(DataInputStream stream)
    throws IOException
  {
    // The leading byte written by writeTo is read and discarded.
    stream.readByte();
    this.lastText = stream.readUTF();
  }
  
  public void writeTo(DataOutputStream stream)
    throws IOException
  {
    stream.writeByte(0);
    stream.writeUTF(this.lastText);
  }
  
  public void recordText(String text, Response entry)
  {
    this.lastText = new String(text);
    addToHistory(entry);
  }
  
  public int getHistorySize()
  {
    return this.history.size();
  }
  
  public String getLastText()
  {
    return this.lastText;
  }
  
  public Response getLast()
  {
    int index = this.history.size() - 1;
    return index >= 0 ? (Response)this.history.elementAt(index) : null;
  }
  
  public Response getCurrent()
  {
    return this.current;
  }
  
  public Response takeIfDue()
  {
    if ((this.current != null) && (this.nextPollAt < System.currentTimeMillis()))
    {
      this.nextPollAt = (System.currentTimeMillis() + 58000L);
      return this.current;
    }
    return null;
  }
}
