/*
 * Abstract track base that adds a lock object for subclasses to synchronize on, a kind tag, and an
 * identity taken from the object's hash code at construction, plus hooks that subclasses implement
 * or override.
 */
package app.track;

import app.util.QueryParser;

   // Abstract class serving as the base for every track
   public abstract class TrackBase extends Track
   {
      public final Object lock = new Object();
      public final int identity, kind;

      public TrackBase(int k, int maxHistorySize, int code)
         {
            super(maxHistorySize, code);

            // identity is fixed once here, so it stays the same for the object's lifetime.
            identity = hashCode();
            kind     = k;
         }

      public TrackBase(int k, QueryParser fs)
         {
            super(fs);

            identity = hashCode();
            kind     = k;
         }

      @Override
      public void setSizes(int maxHistorySize, int gpsCode)
         {
            super.setSizes(maxHistorySize, gpsCode);
         }

      public abstract long expiryTime(int sessionType);

      public String getDescription() {return null;}

      public abstract String getSummary();
      public abstract String getSpeedText();
      public abstract long getLimit();
      public int getPriority() {return (-1);}

      public boolean isRunning() {return (false);}
      public TrackedDevice getStatus() {return (null);}
   }
