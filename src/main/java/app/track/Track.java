/*
 * Keeps a track as a bounded list of projected points, plus a current point and a bounding box,
 * and moves it to and from a parameter query form and a binary stream. Every point goes through
 * pushPoint, which resets the list when the point's projection differs from the track's mode,
 * grows the box and, for history points, appends the point after dropping the oldest. setMode
 * reprojects the stored points and the box together, so all points share one projection. readFrom
 * and writeTo use the same field order, so readFrom can read back a stream that writeTo wrote.
 */
package app.track;

import app.util.DataUtils;
import app.util.QueryBuilder;
import app.util.QueryParser;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

   public class Track
   {
      // MAIN DATA (TO SAVE/LOAD)
      public Vector<TrackPoint> points;

      /**
       * The last point pushed; it may be missing from points when that point was not kept in
       * history, and it is null after reset.
       */
      public TrackPoint current = null;
      private int       mode = 0;
      public int         code,
                         color = -1, maxSize;

      /**
       * bounds only grows toward the minimum corner and lastBounds toward the maximum, so together
       * they form the box of every point pushed since the last reset; removing points does not
       * shrink them.
       */
      private Position  bounds     = new Position(),
                        lastBounds = new Position();

      private int type = -1;

      public Track(int size, int gpsCode)
         {
            setSizes(size, gpsCode);
         }

      // Loads a track from the stored parameters
      public Track(QueryParser fs)
         {
            code  = fs.getInt("feic", -1);
            color = DataUtils.parseIntOr(fs.getParam("feco"), 16, -1);
            type  = fs.getInt("fety", -1);

            String alon = fs.getParam("fex"),
                   alat = fs.getParam("fey");
            String[] allon = alon.split(","),
                     allat = alat.split(",");

            // An empty fex string still splits into one element, so count is forced to 0 here
            // rather than parsing an empty number.
            int mode = fs.getInt("srs", 0), count = alon.length() > 0 ? allon.length : 0;

            for (int k = 0; k < count; k++)
            {
               Position pt = new Position(
                  Float.parseFloat(allon[k]), Float.parseFloat(allat[k]), mode
               );
               pushPoint(new TrackPoint(pt, true));
            }
            // A track saved with no points loads with an empty point list, so it saves again.
            if (points == null) reset(mode);

            // maxSize is still 0 while the points are pushed, so no loaded point is trimmed; the
            // limit is then set to the number loaded.
            maxSize = count;
         }

      private void pushPoint(TrackPoint newPt)
         {
            if (newPt != null)
            {
               // A point in a projection other than the track's mode discards the history and the
               // box before it is added.
               if (points == null || mode != newPt.srid) reset(newPt.srid);

               bounds.expandMinWith(newPt);
               lastBounds.expandMaxWith(newPt);

               if (newPt.keepHistory)
               {
                  // The oldest point is dropped only when the list already exceeds maxSize; with
                  // maxSize 3, a fourth point makes four, and a fifth drops one and still leaves
                  // four.
                  if (maxSize > 0 && points.size() > maxSize) points.removeElementAt(0);
                  points.addElement(newPt);
               }
            }

            current = newPt;
         }

      private void removeLast()
         {
            // With one point or none, undoing empties the track entirely, including current and
            // the box, but keeps the projection.
            if (size() < 2)
            {
               reset(mode);
               return;
            }

            points.removeElementAt(points.size() - 1);
            current = points.elementAt(points.size() - 1);
         }

// UNsynchronized
      public void undo()
         {
            removeLast();
         }

      public void setMode(int newMode)
         {
            // Must reproject
            if (mode == newMode || bounds == null || bounds.isUnset()) return;

            // When the projections are not compatible, nothing is reprojected and mode stays as it
            // was.
            if (Position.isCompatible(this.mode, newMode))
            {
               int size  = points.size();
               for (int k = 0; k < size; k++) points.elementAt(k).reproject(newMode);
               if (size > 0) current = points.elementAt(size - 1);
               else current.reproject(newMode);

               bounds.reproject(newMode);
               lastBounds.reproject(newMode);

               mode = newMode;
            }
         }

      public void setSizes(int sz, int gpsCode)
         {
            maxSize = sz;
            code    = gpsCode;
         }

      public void saveTo(QueryBuilder fs, String suffix, String htmlSplitter, boolean first)
         {
            if (htmlSplitter == null) htmlSplitter = "I";

            String alon = "", alat = "";
            int count = points.size();

            Position pt = null;
            StringBuffer allon = new StringBuffer(count * 10 + 50),
                         allat = new StringBuffer(count * 10 + 50);

            for (int k = 0; k < count; k++)
            {
               pt = points.elementAt(k);
               allon.append( (pt.formatLongitude(0) + (((k == count-1)) ? "" : htmlSplitter)) );
               allat.append( (pt.formatLatitude(0)  + (((k == count-1)) ? "" : htmlSplitter)) );
            }
            alon = allon.toString();
            alat = allat.toString();

            // The projection name comes from the last point; with no points, the numeric mode is
            // written instead.
            String proj = (pt != null ? pt.sridName(0) : String.valueOf(mode));

            if (suffix == null) suffix = "";
            fs.appendParam(first, "feic" + suffix, String.valueOf(code),                false);
            fs.appendParam(first, "feco" + suffix, Integer.toHexString(color),          false);
            fs.appendParam(first, "fety" + suffix, String.valueOf(type),                false);

            fs.appendParam(first, "fex"  + suffix, alon,                              false);
            fs.appendParam(first, "fey"  + suffix, alat,                              false);
            fs.appendParam(first, "srs"  + suffix, proj,                              false);
         }

      public void copyFrom(Track src)
         {
            current = src.current != null ? new TrackPoint(src.current) : null;
            mode    = src.mode;

            bounds     = new Position(src.bounds);
            lastBounds = new Position(src.lastBounds);
            // The list is shared with src, not copied, so adding to either track's list changes
            // both until one of them resets; code, color, maxSize and type are not copied.
            points     = src.points;
         }

      public void addPoint(TrackPoint newPt)
         {
            if (newPt != null) pushPoint(newPt);
         }

      // If keepHistory is false, only the last point is kept (as the current one)
      public void readFrom(DataInputStream s, boolean keepHistory, int mode) throws IOException
         {
            // The leading version byte is read and ignored.
            s.readByte();

            code    = s.readInt();
            color   = s.readInt();
            // Skips the two ints that writeTo always writes as zero.
            s.readInt(); s.readInt();

            // maxSize is read before the points, so the loaded history is trimmed to it while
            // pushing.
            maxSize = s.readInt();
            type = (s.readInt());
            int count = s.readInt();

            for (int k = 0; k < count; k++)
            {
               TrackPoint pt = new TrackPoint(s, keepHistory);
               // Each point is reprojected to mode first, so all pushed points share one
               // projection and pushPoint does not reset between them.
               pt.reproject(mode);

               pushPoint(pt);
            }
            // As in the loading constructor: no points read still leaves an empty point list.
            if (points == null) reset(mode);

         }

      // If numPoints = 0, will only save the last point; if -1, no point at all
      public void writeTo(DataOutputStream s, int numPoints) throws IOException
         {
            int count;

            s.writeByte(0);

            s.writeInt(code);
            s.writeInt(color);

            s.writeInt(/*minAlt*/0);
            s.writeInt(/*maxAlt*/0);
            s.writeInt(maxSize);

            s.writeInt(type);
            if (numPoints == -1 || points == null || (numPoints == 0 && points.size() == 0))
               s.writeInt(0);
            else
            {
               count = points.size();
               // Any positive numPoints writes every point; 0 writes only the last one, so five
               // points give a count of 1 starting at index 4.
               int first = (numPoints == 0 ? (count-1) : 0);
               s.writeInt(count - first);

               for (int k = first; k < count; k++) points.elementAt(k).write(s);
            }
         }

      public boolean contains(Position start, Position end)
         {
            // Overlap test between the track's box and the box from start to end: it holds when
            // the track's minimum corner lies south-west of end and its maximum corner lies
            // north-east of start.
            return (bounds.isSouthWestOf(end) && lastBounds.isNorthEastOf(start));
         }

      public Vector getPoints() {return (points);}

      public void reset(int srid)
         {
            points = null;
            // Capacity is at least 50, so a track with a small or zero maxSize still has room to
            // grow.
            points = new Vector<TrackPoint>(Math.max(maxSize, 50));
            current = null;

            bounds.assign(null); lastBounds.assign(null);
            mode = srid;
         }

      public void load(DataInputStream s, boolean keepHistory, int mode) throws IOException {readFrom(s, keepHistory, mode);}
      public int size() {return (points != null ? points.size() : 0);}
   }
