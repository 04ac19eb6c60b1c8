package app.track;

import app.util.DataUtils;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

   // Helper class: stores the state of the GPS and the current (live) track of a tracker connected to this device
   public class TrackSession extends TrackBase
   {
      private int pendingCount;
      private long lastSentTime;

      // Note: this may be modified by different threads,
      //       so use helper methods to access and modify to make it thread safe
      public volatile GpsFix state;

      public TrackSession()
         {
            // kind 3, history of 50 points, code -1.
            super(3 /*kind*/, 50 /*desired size*/, -1  /*code*/);
            state        = DeviceInfoBuilder.createEmpty();
            lastSentTime = pendingCount = 0;
         }

      // Checks the state to determine whether a report should be sent
      public String pollReport(boolean checkCadence)
         {
            long now = System.currentTimeMillis();
            // A report is due when the fix is newer than the last send, or 55000 ms have passed
            // since it.
            boolean sentNeeded = (state.timestamp > lastSentTime), autoSend = (lastSentTime + 55000) < now; // send at least 1 time a minute

            String result = null;
            // With checkCadence false, nothing is returned and lastSentTime is left unchanged.
            if (checkCadence && (sentNeeded || autoSend))
            {
               lastSentTime = now;
               result       = state.getSentence();
            }

            return (result);
         }

      public void configure(int icon, int histSize, int color)
         {
            setSizes(histSize, icon);
         }

      public void setState(GpsFix state, int mode, int newRecordCount, boolean showTimeOnTimeout)
         {
            // Conversion runs outside the lock. Only the state swap, the counter and the point are
            // updated together under it.
            TrackPoint pt = state.toLocation(mode, showTimeOnTimeout);

            // Okay, update the current position (and accumulated change)
            synchronized (lock) // avoid multithread conflicts
            {
               this.state    = state;
               pendingCount += newRecordCount;

               addPoint(pt);
            }
         }

      public void readFrom(DataInputStream s, int mode) throws IOException
         {
            // Read order must match writeTo: version byte, pendingCount, then the track data.
            int ver = s.readByte();

            pendingCount = s.readInt();
            readFrom(s, true, mode);

            // Any version other than 1 keeps the data but sets code to -1.
            if (ver != 1) code = -1;
         }

      public void writeTo(DataOutputStream s) throws IOException
         {
            s.writeByte(1);
            s.writeInt(pendingCount);

            // -1 writes a point count of 0, so readFrom restores no points.
            writeTo(s, -1); // no points
         }

      @Override
      public long expiryTime(int sessionType) {return (System.currentTimeMillis() + 1000000L * 3600 * 24);}

      public void restart(int newMode)
         {
            reset(newMode);
            // The current fix is added again so the reset track is not left empty.
            addPoint(state.toLocation(newMode, true));
         }

      @Override
      public String getSummary() {return "";}

      public void setPendingCount(int num) {pendingCount = num;}

      @Override
      public String getSpeedText(){return (state != null ? (state.speed + " kmh") : "");}

      public String describePending()
         {
            return (DataUtils.formatDistance(pendingCount));
         }

      public int getPendingCount() {return pendingCount;}

      @Override
      public long getLimit() {return (-1);}
   }
