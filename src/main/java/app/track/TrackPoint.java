package app.track;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

   // Track point, with a flag telling whether it is kept in the track history
   public class TrackPoint extends Position
   {
      protected boolean keepHistory;

      public TrackPoint(TrackPoint src)
         {
            super(src);
            keepHistory = src.keepHistory;
         }

      // Constructs a point from a geopoint (latitude, longitude-based)
      public TrackPoint(Position src, boolean save)
         {
            super(src);
            keepHistory = save;
         }

      /**
       * Always false here.
       */
      public boolean isAccepted(int deviceCode) {return false;}

   // File IO
      public TrackPoint(DataInputStream s, boolean keepPoints) throws IOException
         {
            // keepHistory is not in the stream; it always comes from the caller.
            super(s);

            // write stores -1 in this slot, so reading and writing must stay paired.
            s.readInt(); // unused value
            keepHistory = keepPoints;
         }

      @Override
      public void write(DataOutputStream s) throws IOException
         {
            super.write(s);

            s.writeInt(-1);
         }
   } // END of TrackPoint class
