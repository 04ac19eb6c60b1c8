/*
 * Builds text commands for tracker devices and holds each one with its phone number, a time
 * offset, an acknowledged flag and the command code as sequence. create picks the offset from the
 * device type, encodes the text with encode and sets acknowledged from isValidCommand, while
 * createSimple takes text that is already prepared. encode maps each command code to a
 * comma-separated message that mostly starts with the PIN. For types 0 and 7 it appends extra, a
 * random tag, a random number and a checksum, unless the command clears that step.
 */
package app.track;

import app.util.DataUtils;
import com.tallero.main.TalleRoApplication;

   // Stores a command that needs to be sent to a tracker device
   public class TrackerCommand
   {
      public final short timeOffset;
      public final String phoneNumber, text;
      public final int sequence;

      public final boolean acknowledged;

      public TrackerCommand(short tOffset, String to, String content, boolean isAcknowledged, int seq)
         {
            timeOffset   = tOffset;
            phoneNumber  = to;
            text         = content;
            acknowledged = isAcknowledged;
            sequence     = seq;
         }

      // Create a command and encode it
      public static TrackerCommand create(int type, int command, String to, String pin, String extra, String data)
         {
            // Type 2 gets an offset of 2000; every other type gets 0.
            int msCode = timeOffsetFor(type);
            return new TrackerCommand(
                  (short)msCode, to, encode(type, command, to, pin, extra, data), isValidCommand(type, command), command
            );
         }

      public static TrackerCommand createSimple(String to, String content, int code)
         {
            return new TrackerCommand(
                  (short)0, to, content, true, code
            );
         }

      private static String checksum(String data)
         {
            // For a non-negative hash this gives a number from 10000 to 99988; for example, a hash
            // of 100000 gives 10011, plus 10000, so 20011.
            return String.valueOf(((int)(DataUtils.hashString(data) % 89989L) + 10000));
         }

      public static boolean isKnownCode(int command)
         {
            // Returns false only for the six listed codes.
            return command != 210 && command != 211 && command != 216 && command != 300 && command != 315 && command != 316;
         }

      private static boolean isValidCommand(int type, int command)
         {
            // For type 7, every command except 250 counts as valid; other types rely on the list
            // below.
            if (type == 7 && command != 250)
               return true;

            switch (command)
            {
               case 210:
               case 211:
               case 216:
               case 310: case 395:
               case 315:
               case 316:
               case 204:
               case 205:
               case 206:
               case 300:
               case 301:
               case 302:
               return true;
            }

            return false;
         }

      private static short timeOffsetFor(int type)
         {
            switch (type)
            {
               case 2: return 2000;
               default: return 0;
            }
         }

      private static String prefix()
         {
            String countryCode = TalleRoApplication.getAccountCountryCode();
            // Uses the account's country code only when it occurs within FSE, such as F, S or E,
            // and otherwise falls back to E.
            if (countryCode != null && "FSE".contains(countryCode)) return (countryCode); else return ("E");
         }

      public String getInternationalNumber()
         {
            // Numbers that already start with + or 0 are left as they are; others get a leading +.
            return (phoneNumber.startsWith("+") || phoneNumber.startsWith("0") ? phoneNumber : ("+" + phoneNumber));
         }

      public static String encode(int type, int command, String to, String pin, String extra, String data)
         {
            // Types 2, 3 and 4 return fixed requests before the command code is looked at; type 2
            // sends REQ followed by data, or REQGPRMC when data is null.
            if (type == 2) return ("REQ" + (data == null ? "GPRMC" : data));
            if (type == 3 || type == 4) return ("?LOC");

            // 212 is encoded exactly as 210.
            if (command == 212) command = 210;

            String    msg;
            boolean  gsm = type == 0 || type == 7;

            // The leading + is dropped so the number is embedded without it.
            if (to != null && to.startsWith("+")) to = to.substring(1);

            // Commands that clear <gsm> are sent without the trailing id and checksum
            switch (command)
            {
               case -50002 : msg = (pin + ",^," + data + ","); gsm = false; break;

               case 250 :
               case 311 : msg = (pin + ",L,,"); break;

               // data is parsed and divided by 10 with integer division, so 125 becomes 12;
               // non-numeric data throws NumberFormatException.
               case 200 : msg = (pin + ",A," + Integer.parseInt(data) / 10 + ","); break;
               case 201 : msg = (pin + ",P," + data + ","); break;
               case 202 : msg = (pin + ",C," + data + ","); break;
               case 203 : msg = (pin + ",B," + data + ","); break;
               case 204 : msg = (pin + ",+," + data + ","); gsm = false; break;
               case 205 : msg = (pin + ",-," + data + ","); gsm = false; break;
               case 206 : msg = (pin + ",H," + data + ","); gsm = false; break;
               case 208 : msg = (pin + ",O," + data + ","); break;
               case 209 : msg = (pin + ",T," + data + ","); break;
               case 210 :
               // data must not be null here, since it is lowercased.
               case 211 : msg = (pin + ",I,," + data.toLowerCase() + ","); gsm = false; break;
               case 216 : msg = (pin + ",-,,"); gsm = false; break;
               case 217 : msg = (pin + ",N," + data + ","); break;
               case 218 : msg = (pin + ",E," + data + ","); break;
               case 300 : msg = (pin + ",(,"); gsm = false; break;
               case 301 : msg = (pin + ",(,+," + data); gsm = false; break;
               case 302 : msg = (pin + ",(,-," + data); gsm = false; break;
               case 370 : msg = ("0,d," + data + ","); break;
               case 371 : msg = (pin + ",d," + data + ","); break;

               case 215 : msg = (pin + ",K," + data + ",2"); break;
               case 330 : msg = (pin + ",/," + data + ","); break;
               case 380 : msg = (pin + ",^," + data); break;

               case 381 : msg = (pin + ",G," + Integer.parseInt(data) + "," + to); break;
               case 382 : msg = (pin + ",0," + Integer.parseInt(data) + "," + to); break;

               case 397 : msg = (pin + ",H," + data + ","); break;
               case 355 : msg = (pin + ",1,,"); break;
               case 304 : msg = (pin + ",U," + data + "," + to); break;
               case 310 : msg = (pin + ",W,10 4 250 3 5," + to); break;
               case 315 : msg = (pin + ",F,255,54"); gsm = false; break;
               case 316 : msg = (pin + ",F,254,54"); gsm = false; break;
               case 350 : msg = (pin + ",$," + data + ","); break;
               case 395 : msg = (pin + ",X,99,,,,,," + data + ","); gsm = false; break;

               case 207 :
               {
                  int config = Integer.parseInt(data);

                  // Values from 1 to 59 use J, with 480 from 20 upward and 180 below, so 30 gives
                  // pin,J,30:480,to; any other value uses G.
                  if (config > 0 && config < 60)
                     msg = (pin + ",J," + data + ":" + (config >= 20 ? "480" : "180") + "," + to);
                  else
                     msg = (pin + ",G," + data + "," + to);
                  break;
               }

               case 390 :
               {
                  int config = Integer.parseInt(data);

                  // Only values from 1 to 19 reach the J branch, so its suffix here is always 180;
                  // for example, 10 gives pin,J,10:180,to.
                  if (config <= 0 || config >= 20)
                     msg = (pin + ",G," + data + "," + to);
                  else
                     msg = (pin + ",J," + data + ":" + (config >= 20 ? "480" : "180") + "," + to);
                  break;
               }

               default : msg = ("null" + command); break;
            }

            if (gsm)
            {
               String tag     = prefix() + String.valueOf(DataUtils.randomOffset(100, 900));
               String payload = msg + "," + extra + "," + tag + "," + String.valueOf(DataUtils.randomOffset(10000, 89989));
               // The checksum is computed over the whole payload and appended with no separator,
               // right after the random number.
               msg = payload + checksum(payload);
            }

            // Any missing value makes the whole command invalid
            if (msg == null || msg.contains("null")) msg = "null";

            // Type 6 is wrapped in @ and #, even when the message has become null.
            return (type == 6 ? "@" + msg + "#" : msg);
         }
   } // END of TrackerCommand class
