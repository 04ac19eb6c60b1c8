package app.track;

import android.location.Location;

   // Periodic checks on a device to see whether it is stopped
   public class StopDetector
   {
      private Location anchor, current;
      private long startTime, lastTime;

      public int state;
      private int nearCount, radius;

      public StopDetector()
         {
            // Both Locations are reused on every update, with only latitude and longitude set
            // before distanceTo.
            anchor  = new Location(StopDetector.class.getName());
            current = new Location(StopDetector.class.getName());

            // With -1, the first update with a time above 60000 forces state 0.
            startTime = lastTime = -1L;
            state     = 0;
            // Stop radius in metres, since Location.distanceTo returns metres.
            radius    = 10;
         }

      // Update with the current position: returns true when the device has stopped for more than <waitingTime>
      public boolean update(DeviceInfoBuilder pos, int waitingTime)
         {
            // Returns without touching state or lastTime.
            if (pos.position == null || waitingTime <= 0) return false;

            long getTime = pos.getTime();
            // A gap of more than 60000 between updates drops any stop in progress.
            if ((getTime - lastTime) > 60000) state = 0;

            lastTime = getTime;
            switch (state)
            {
               // Base state: moving
               case 0: { if (pos.speed == 0) // Zero speed
                         {
                            state       = 1;
                            startTime   = getTime;
                            anchor.setLatitude(pos.position.latitude);
                            anchor.setLongitude(pos.position.longitude);

                            // The anchor fix counts as the first near fix.
                            nearCount = 1;
                         }
                         break;
                       }

               // Possible waiting state: make sure we are not moving
               case 1: { if (pos.speed == 0)
                         {
                            current.setLatitude(pos.position.latitude);
                            current.setLongitude(pos.position.longitude);

                            // Exactly 10 m still counts as near.
                            if (!(anchor.distanceTo(current) > radius))
                            {
                               // Okay, but how long?
                               long timeAtStop = (getTime - startTime);

                               nearCount++;
                               // Needs three zero-speed fixes, the anchor included, and more than
                               // waitingTime since the anchor (same units as getTime). Fixes at 0,
                               // 30000 and 61000 with waitingTime 60000 return true on the third.
                               if (nearCount >= 3 && timeAtStop > waitingTime)
                                  return (state = 2) == 2;
                               break;
                            } // else we've moved, so
                         }

                         // Either the speed is not zero (not stopped), or the user is still moving (but the GPS reported a 0 speed mistakenly)
                         state = 0;
                         break;
                       }

               // Waiting state: check that we are now moving
               case 2: { current.setLatitude(pos.position.latitude);
                         current.setLongitude(pos.position.longitude);
                         // Leaving needs more than 50 m from the anchor, wider than the 10 m used
                         // to enter, and speed is ignored here.
                         if (anchor.distanceTo(current) > 50) state = 0;
                         break;
                       }
            }

            return false;
         }
   }
