/*
 * Holds one coordinate pair tagged with a spatial reference id (srid). It converts positions
 * between the supported srids, formats and parses them as text, writes them to a data stream and
 * measures distance and bearing to another position. Conversions pass through 4326 degrees:
 * transform sends 3067, 25833, 2400 and 3301 to 4326 and optionally on to 900913, while fromWgs84
 * fans out from 4326 to each projection, and 900913 input is first turned back into 4326.
 * distanceTo returns the distance and also stores the bearing in a private field, so getBearing
 * reflects only the latest distanceTo or formatDistance call on this instance.
 */
package app.track;

import app.util.DataUtils;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * For projected srids, longitude holds the x value and latitude the y value in that srid's units;
 * the constructors and transforms always pass x before y.
 */
public class Position
{
    /**
     * Zero marks an unset position (see isUnset); formatting and conversion only handle the values
     * accepted by isSupportedSrid.
     */
    public int srid;
    public float longitude;
    public float latitude;
    /**
     * Written only by distanceTo: -1 when no direction could be found, otherwise whole degrees
     * measured from the +y (north) direction, growing towards +x.
     */
    private int bearing = 0;
 
    /**
     * Starts unset, with both coordinates 0 and srid 0.
     */
    public Position()
    {
       assign(null);
    }
    
    /**
     * Returns 0 until distanceTo has run on this object.
     */
    public int getBearing()
    {
       return bearing;
    }
    
    /**
     * Copies the coordinates and srid from p, or resets them to the unset state when p is null;
     * bearing is left as it was in both cases.
     */
    public void assign(Position p)
    {
       if (p != null)
       {
          latitude = p.latitude;
          longitude = p.longitude;
          srid = p.srid;
       } 
       else
       {
          latitude = 0.0f;
          longitude = 0.0f;
          srid = 0;
       }
    }

    /**
     * Shifts p by dx along x and dy along y in p's own units and keeps p's srid; p must not be
     * null.
     */
    public Position(Position p, double dx, double dy)
    {
       longitude = (float) (p.longitude + dx);
       latitude = (float) (p.latitude + dy);
       this.srid = p.srid;
    }


    /**
     * Copies the coordinates and srid only, so the new object's bearing starts at 0.
     */
    public Position(Position p)
    {
       assign(p);
    }

    public Position(float x, float y, int srid)
    {
       this.longitude = x;
       this.latitude = y;
       this.srid = srid;
    }
    
    /**
     * Reports 900913 as 4326 because formatLatitude and formatLongitude print 900913 positions
     * after converting them back to degrees.
     */
    public String sridName(int distUnit)
    {
       if (srid == 900913)
          return String.valueOf(4326);
       else       
          return String.valueOf(srid);
    }

    /**
     * Latitude always comes first. Example: with spaces true and addSRID true, a 4326 position
     * yields the latitude text, " , ", the longitude text and " EPSG:4326".
     */
    public String format(int distUnit, boolean addSRID, boolean spaces)
    {      
       String spaceLat = spaces ? " , " : ",";
       return formatLatitude(distUnit) + spaceLat + formatLongitude(distUnit) 
          + ( addSRID ? " EPSG:" + sridName(srid) : ""); 
    }

    /**
     * Compares srid first, then latitude, then longitude. The result is 1 when p holds the larger
     * value and -1 when this does, so sorting with it puts larger positions first; 0 needs all
     * three fields to be equal.
     */
    public int compareTo(Position p)
    {
       if (p.srid == srid)
       {
          if (p.latitude != latitude)
          {
             if (p.latitude > latitude)
                return 1;
             return -1;
          }
          else
          if (p.longitude != longitude)
          {
             if (p.longitude > longitude)
                return 1;
             return -1;
          }
          return 0;
       }
       if (p.srid > srid)
          return 1;
       return -1;
    }
    
    /**
     * For 900913 this is the cosine of the latitude recovered from y (about 0.5 at 60 degrees),
     * the factor by which Mercator stretches lengths; every other srid gets 1.
     */
    public double scaleFactor()
    {
       if (srid == 900913)
          return Math.cos(Math.toRadians(yToLatitude(latitude)));
       return 1;
    }
    
    /**
     * Reads the 12-byte layout that write produces: longitude float, latitude float, then srid
     * int. The bearing is not stored.
     */
    public Position(DataInputStream in) throws IOException
    {
       longitude = in.readFloat();
       latitude = in.readFloat();
       srid = in.readInt();
    }
    
    /**
     * The field order must match the DataInputStream constructor, or positions read back will have
     * swapped or garbled fields.
     */
    public void write(DataOutputStream out) throws IOException
    {
       out.writeFloat(longitude);
       out.writeFloat(latitude);
       out.writeInt(srid);
    }

    /**
     * Strict on both axes, so an equal coordinate or a different srid gives false.
     */
    public boolean isNorthEastOf(Position p)
    {
       return longitude > p.longitude && latitude > p.latitude && srid == p.srid;
    }

    public boolean isSouthWestOf(Position p)
    {
       return longitude < p.longitude && latitude < p.latitude && srid == p.srid;
    }    
    
    /**
     * Only srid decides, so a position at 0,0 with a real srid still counts as set.
     */
    public boolean isUnset()
    {
       return srid == 0;
    }

    public boolean sameAs(Position p)
    {
       // TODO: something a bit more tolerant
       return longitude == p.longitude && latitude == p.latitude && srid == p.srid;
    }    

    /**
     * Grows the minimum corner of a bounding box. A coordinate of exactly 0 counts as not yet set
     * and always takes p's value. The srid is copied from p without conversion. Example: this at
     * (0, 5) with p at (3, 7) becomes (3, 5).
     */
    public void expandMinWith(Position p)
    {
       if (longitude == 0 || p.longitude < longitude)
             longitude = p.longitude;
       if (latitude == 0 || p.latitude < latitude)
          latitude = p.latitude;
       srid = p.srid;
    }

    /**
     * Maximum-corner counterpart of expandMinWith with the same zero-means-unset rule. Example:
     * this at (0, 5) with p at (3, 2) becomes (3, 5).
     */
    public void expandMaxWith(Position p)
    {
       if (longitude == 0 || p.longitude > longitude)
             longitude = p.longitude;
       if (latitude == 0 || p.latitude > latitude)
          latitude = p.latitude;
       srid = p.srid;
    }
    
    // TODO: something more approximate for non-common projections with no inverse transform
    public String formatLatitude(int distUnit)
    {
       // Projected srids print the value truncated to a whole number, and 900913 prints y
       // converted back to degrees. For 4326, distUnit 2 gives degrees, minutes and seconds,
       // distUnit 1 gives degrees with decimal minutes, and any other value gives a plain decimal.
       // Other srids, including 0, give an empty string.
       switch (srid)
       {
       case 2400: return String.valueOf((long) latitude);
       case 3067: return String.valueOf((long) latitude);
       case 3301: return String.valueOf((long) latitude);
       case 27572: return String.valueOf((long) latitude);
       case 900913 : 
          return DataUtils.formatFloat(yToLatitude(latitude));
       case 4326 : 
          if (distUnit == 2 || distUnit == 1)
             return formatDms(distUnit, latitude, true);
          return DataUtils.formatFloat(latitude);
       case 25833: return String.valueOf((long)latitude) ;
       default : return "";
       }
    }

    /**
     * True for equal srids, for 4326 paired with 900913, and for 4326 or 900913 paired with 2400,
     * 3067, 3301 or 25833 in either order. Every other pair is false, including two different
     * projected srids or any pair involving 27572 with another srid.
     */
    public static boolean isCompatible(int srid1, int srid2)
    {
      if (srid1 == srid2) 
        return true;
      switch (srid1)
      {
         case 2400: 
         case 25833: 
         case 3301: 
           return srid2 == 4326 || srid2 == 900913;
         case 4326 : 
         case 900913: 
           return srid2 == 4326 || srid2 == 900913 || srid2 == 3067 || srid2 == 2400  
              || srid2 == 25833 || srid2 == 3301;
         case 3067:      
            return srid2 == 4326 || srid2 == 900913;
         default: 
            return false;
      }
    }
    
    /**
     * Changes this position only when transform finds a route; when it returns false the position
     * is untouched. When destSrid already matches, transform returns this object and the copy
     * changes nothing.
     */
    public boolean reproject(int destSrid)
    {
       Position p = transform(this, destSrid);
       if (p == null)
          return false;
       longitude = p.longitude;
       latitude = p.latitude;
       srid = p.srid;
       return true;
    }
    
    public int getSrid()
    {
       return srid;
    }
    
    /**
     * Mirrors formatLatitude for the x value, but the degree-based forms pad degrees to 3 digits
     * instead of 2.
     */
    public String formatLongitude(int distUnit)
    {
       switch (srid)
       {
       case 2400: return String.valueOf((long) longitude); 
       case 25833: return String.valueOf((long) longitude);
       case 3301: return String.valueOf((long) longitude); 
       case 3067: return String.valueOf((long) longitude); 
       case 27572: return String.valueOf((long) longitude); 
       case 900913: 
          return DataUtils.formatFloat(xToLongitude(longitude));
       case 4326 : 
          if (distUnit == 2 || distUnit == 1)
             return formatDms(distUnit, longitude, false);
          return DataUtils.formatFloat(longitude);
       default : return "";
       }
    }
    
    /**
     * Linear inverse of the 900913 x scaling: x 20037508.34 maps to 180 degrees and half of it to
     * 90.
     */
    public static float xToLongitude(double x)
    {
       return (float)((x / 20037508.34) * 180);
    }

    /**
     * The y value is scaled to the angle y / 20037508.34 * pi, and latitude = 2 * atan(exp(angle))
     * - pi/2, in degrees; y 0 gives 0.
     */
    public static float yToLatitude(double y)
    {
       return (float) ((2 * Math.atan(Math.exp(y / 20037508.34 * 180 * Math.PI / 180))
                   - Math.PI / 2) * (180 / Math.PI));
    }


    /**
     * Every part is floored, not rounded. Example: 10.5625 latitude gives minuteValue 33.75,
     * minutes 33, seconds 45 and tenth 0, so distUnit 2 yields "N10.33.45,0" and distUnit 1 yields
     * "1033.7500,N". A negative value gets S or W and prints its absolute value.
     */
    private static String formatDms(int distUnit, float cor, boolean latitude)
    {
       boolean negative = cor < 0;
       
       cor = Math.abs(cor);
       int degrees = (int) Math.floor(cor);
       
       double minuteValue = (cor - degrees) * 60;
       int minutes = (int) Math.floor(minuteValue);
       double minuteFraction = minuteValue - minutes;
       double secondValue = 60 * minuteFraction;
       int seconds = (int) Math.floor(secondValue);
           
       int tenth = (int)((secondValue - seconds) * 10);

       String cardinal;
       // Minute fraction in ten-thousandths, e.g. a fraction of 0.75 gives 7500.
       int tenthMinute = (int) (minuteFraction * 10000);
       if (latitude)
       {
          if (negative)
             cardinal = "S";
          else
             cardinal = "N";
          if (distUnit == 2)
             return cardinal + zeroPad(degrees,2) + "." + zeroPad(minutes, 2) + "." + zeroPad(seconds,2) + "," + String.valueOf(tenth); 
          else
             return zeroPad(degrees,2) + zeroPad(minutes, 2) + "." + zeroPad(tenthMinute,4) + "," + cardinal; 
       }
       else
       {
          if (negative)
             cardinal = "W";
          else
             cardinal = "E";
          if (distUnit == 2)
             return cardinal + zeroPad(degrees, 3) + "." + zeroPad(minutes, 2) + "." + zeroPad(seconds,2) + "," + String.valueOf(tenth);
          else
             return zeroPad(degrees,3) + zeroPad(minutes, 2) + "." + zeroPad(tenthMinute,4) + "," + cardinal; 
       }
    }
    
    /**
     * Prefixes four zeros and keeps the last c characters, so zeroPad(7, 3) is "007". A value with
     * more than c digits is cut to its last c digits, so zeroPad(123, 2) is "23".
     */
    private static String zeroPad(int i, int c)
    {
       String s = "0000" + String.valueOf(i);
       return s.substring(s.length() - c);
    }

    /**
     * Reads the distUnit 2 form of formatDms. Commas become dots, so the tenth-of-second field is
     * split off as a fourth part and ignored. Only an uppercase S or W as the first character
     * makes the result negative. Example: "S10.33.45,0" gives 10 + 33/60 + 45/3600 = 10.5625, then
     * -10.5625. An empty string throws from substring.
     */
    public static float parseDms(String dmsVal)
    {
       float nval = 0f;
       boolean neg = false;
       dmsVal = dmsVal.replace(',', '.');
       // first char is direction n,s,e,w and is skipped when splitting
       Vector parts = DataUtils.splitToVector(dmsVal.substring(1),".");   
       // With fewer than three parts the result stays 0 and no sign is applied.
       if (parts.size() > 2)
       {
          nval += DataUtils.parseIntOr((String) parts.elementAt(0), 10, 0);
          nval += DataUtils.parseIntOr((String) parts.elementAt(1), 10, 0) / 60.0f;
          nval += DataUtils.parseIntOr((String) parts.elementAt(2), 10, 0) / 3600.0f;
          if (dmsVal.startsWith("S") || dmsVal.startsWith("W"))
             neg = true;
        }
        if (neg)
           nval = -nval;
        return nval;
    }
    
    /**
     * Uses the low 31 bits of the parsed value as a count of 1/600000 degree; any higher bit set
     * makes the result negative and is dropped. The incoming i is overwritten before it is read.
     */
    public static float parseHexCoordinate(String s, int startIndex, int endIndex, float i)
    {
       long li = DataUtils.parseLongRange(s, startIndex, endIndex, 16, 0L);
       long mask = 0x7FFFFFFFL;
       // the highest bit carries the sign
       boolean negative = (li & mask) != li;
       li = li & mask;
       long scalar = 600000;
       // Example: 36300000 gives deg 60 and rest 300000, so 60.5; if bit 31 were also set the
       // result would be -60.5.
       int deg = (int) (li / scalar); 
       long rest = (li - deg * scalar); 
       i = (float)deg + rest / (float) scalar;
       if (negative)
          i = -i;
       return i;
    }
    
    /**
     * A leading minus and a trailing S or W (either case) each set negative without cancelling, so
     * "-6030.5S" is still negative. A trailing N or E is simply removed, and at most one trailing
     * letter is stripped.
     */
    public static float parseHemisphereCoordinate(String s, boolean latitude)
    {
       boolean negative = false;
       if (s.startsWith("-"))
       {
          negative = true;
          s = s.substring(1);  
       }
       if (s.endsWith("S") || s.endsWith("s"))
       {
          s = s.substring(0, s.length() - 1);  
          negative = true;
       }
       else
       if (s.endsWith("N") || s.endsWith("n"))
       {
          s = s.substring(0, s.length() - 1);  
       }
       else
       if (s.endsWith("W") || s.endsWith("w"))
       {
          s = s.substring(0, s.length() - 1);  
          negative = true;
       }
       else
       if (s.endsWith("E") || s.endsWith("e"))
       {
          s = s.substring(0, s.length() - 1);  
       }
       return parseDegreesMinutes(negative, s, latitude);
    }

    /**
     * Splits at a fixed width: the first 2 characters (latitude) or 3 (longitude) are degrees, and
     * the rest are decimal minutes. Example: latitude "6030.5" gives 60 + 30.5/60, about 60.508,
     * and longitude "02415.0" gives 24.25. A trimmed string shorter than the width throws from
     * substring.
     */
    public static float parseDegreesMinutes(boolean negative, String s, boolean latitude)
    {
       int skip = latitude ? 2 : 3;
       s = s.trim();
       
       float degrees = (float) DataUtils.parseFloatOr(s.substring(0, skip), 0.0f);
       degrees += ((float) DataUtils.parseFloatOr(s.substring(skip), 0.0f) / 60.0f);
       if (negative)
          return -degrees;
       return degrees;
    }
    
    /**
     * Goes through distanceTo, so it also updates bearing; a null destination or a different srid
     * gives the text for 0.
     */
    public String formatDistance(Position destination)
    {
       return DataUtils.formatDistance(distanceTo(destination));
    }
    
    /**
     * Whole steps from p to this along x, truncated toward zero: a gap of 2.7 steps gives 2, and
     * -2.7 gives -2. The srids are not compared.
     */
    public int xSteps(Position p, double stepSize)
    {
       return (int) ((longitude - p.longitude) / stepSize);
    }

    public int ySteps(Position p, double stepSize)
    {
       return (int) ((latitude - p.latitude) / stepSize);
 }

    private static double asinh(double x)
    {
        return Math.log(x + Math.sqrt(x * x + 1.0));
    }
    
    /**
     * Defined for |x| < 1; x of exactly 1 or -1 gives an infinite result.
     */
    private static double atanh(double x)
    {       
       return Math
             .log((1.0 + x) / (1.0 - x)) / 2;
    }
    
    // scale factor of the transverse mercator projection at the given distance from the central meridian
    private static double utmScale(double x)
    {
       return 0.9996 / Math.cos(x / 6378137.0);
    }
    
    private static double sech(double x)
    {
          return 1 / Math.cosh(x);
    }
    
    /**
     * These are exactly the seven srids that formatLatitude and formatLongitude print.
     */
    public static boolean isSupportedSrid(int srid)
    {
       return srid == 2400 
          || srid == 3067
          || srid == 3301 
          || srid == 4326
          || srid == 25833 
          || srid == 27572 
          || srid == 900913;
    }
    
    /**
     * Undoes the offsets that wgs84ToKkj adds. Longitude comes from the angle atan(x / y) divided
     * by the cone constant plus the central longitude, and latitude comes from the radius by
     * fixed-point iteration. The result is in 4326 degrees.
     */
    public static Position kkjToWgs84(Position p)
    {
       double x = p.longitude;
       double y = p.latitude;

       x = x - 500000;
       y = 4020205.478635834 - (y - 6375000);

       double conformalLatitude = 0.85417585805;
       double conformalLongitude = 0.4188790204786391;

       double lon = Math.atan(x / y) / conformalLatitude + conformalLongitude;
       // The radius is scaled down and raised to the inverse of the cone constant, giving the
       // isometric term that the loop turns into latitude.
       double N = Math.pow(Math.sqrt(x * x + y * y) / 11473298.038394233, 1.1707191096256249);

       double e = 0.081819191;
       // The starting guess ignores eccentricity. Because delta starts at Float.MAX_VALUE, the
       // loop always runs at least once.
       double oldX = Math.PI / 2 - 2 * Math.atan(N);
       double lat = 0;
       double delta = Float.MAX_VALUE;
       // iterate the latitude until it converges
       while (delta > 0.001)
       {
          double seans = e * Math.sin(oldX);
          // Each pass recomputes latitude from the previous guess with the eccentricity
          // correction, and the loop stops once a pass changes it by 0.001 radians or less.
          lat = Math.PI / 2 - 2 * Math.atan(Math.pow(((1.0 - seans) / (1.0 + seans)), 0.5 * e) * N);
          delta = Math.abs(lat - oldX);
          oldX = lat;
       }
       
       return new Position((float) (lon * (180 / Math.PI)), (float) (lat * (180 / Math.PI)), 4326);
    }

    /**
     * Shifts in place in the current srid's units; srid and bearing are kept.
     */
    public void translate(double roundedx, double roundedy)
    {
       longitude = (float) (longitude + roundedx);
       latitude = (float) (latitude + roundedy);
    }
    
    /**
     * Gives the same result as the offset constructor but reuses this object.
     */
    public void translateFrom(Position pa, double dx, double dy)
    {
       longitude = (float) (pa.longitude + dx);
       latitude = (float) (pa.latitude + dy);
       srid = pa.srid;
    }
    
    /**
     * p is assumed to hold 4326 degrees and its srid is not checked. For 4326 the result is a new
     * copy, so callers can change it without touching p. An unknown destination gives null.
     */
    public static Position fromWgs84(Position p, int dstSrid)
    {
        switch (dstSrid)
        {
        case 4326 :
            return new Position(p);
        case 3301: return wgs84ToKkj(p);
        case 25833: return wgs84ToUtm(p);
        case 2400: return wgs84ToRt90(p);
        case 3067: return wgs84ToEtrsTm(p);
        case 27572: return wgs84ToLambert(p);
        case 900913: return wgsToMercator(p);
        default: return null;
        }
    }
    
    /**
     * When the srids already match this returns p itself, not a copy. Sources 3067, 25833, 2400
     * and 3301 reach only 4326 or 900913. Sources 4326 and 900913 reach every destination that
     * fromWgs84 handles. Any other source, 27572 included, gives null, as does a null p.
     */
    public static Position transform(Position p, int destSrid)
    {
       if (p == null)
          return null;
       
       if (p.srid == destSrid)
         return p;
       
       switch (p.srid)
       {
          case 3067:
            switch (destSrid)
            {
            case 900913: return wgsToMercator(etrsTmToWgs84(p));
            case 4326: return etrsTmToWgs84(p);
            default: return null;
            }
          case 25833:
          switch (destSrid)
          {
          case 900913: return wgsToMercator(utmToWgs84(p));
          case 4326: return utmToWgs84(p);
          default: return null;
          }
          case 2400:
          switch (destSrid)
          {
          case 900913: return wgsToMercator(rt90ToWgs84(p));
          case 4326: return rt90ToWgs84(p);
          default: return null;
          }
          case 3301:
          switch (destSrid)
          {
          case 4326: return kkjToWgs84(p);
          case 900913: return wgsToMercator(kkjToWgs84(p));
          default: return null;
          }
          case 900913: 
             return fromWgs84(mercatorToWgs84(p), destSrid);
          case 4326: return fromWgs84(p, destSrid);
       }
       return null;
    }

    private static Position mercatorToWgs84(Position p)
    {
       return new Position(xToLongitude(p.longitude),yToLatitude(p.latitude), 4326);
    }

    /**
     * Inverse transverse Mercator series around central meridian 15 with scale 0.9996. The
     * northing gives a footpoint latitude phiHat, and series in d (distance from the 500000 false
     * easting, divided by the scaled prime-vertical radius n1) correct the latitude and give the
     * longitude.
     */
    public static Position utmToWgs84(Position p)
    {
       double b2 = 6367449.145962142;
       double a = 6378137;
       double root = Math.sqrt(0.9933056200106879);
       double e3 = (1 - root) / (1 + root);
       double lng = p.longitude;
       double lat = p.latitude;
       
       // Removing the 0.9996 scale and dividing by b2 gives an angle that the series below turns
       // into phiHat.
       lat = lat / 0.9996;
       lat = lat / b2;
       double phiHat = lat
             + (3.0 * e3 / 2.0 - 27.0 * e3 * e3 * e3 / 32.0) * Math.sin(2 * lat)
             + (21.0 * e3 * e3 / 16.0 - 55.0 * e3 * e3 * e3 * e3 / 32.0) * Math.sin(4 * lat)
             + ((151.0 * e3 * e3 * e3 / 96.0) * Math.sin(6 * lat));
       double phiHatDegrees = Math.toDegrees(phiHat);
       
       double esquared = 0.006694379989312105;
       double eprimesquared = 0.006739496741436008;

       double n1 = a / Math.sqrt(1 - esquared * Math.sin(phiHat) * Math.sin(phiHat));
       double r1 = 6335439.3272981085 / Math.pow(1 - esquared * Math.sin(phiHat) * Math.sin(phiHat), 1.5);

       double c1 = eprimesquared
         * Math.cos(phiHat) * Math.cos(phiHat);

         double t1 = Math.tan(phiHat) * Math.tan(phiHat);

         double x = lng - 500000;
         double d = x / (n1 * 0.9996);

         double leftLat = Math.toDegrees(phiHat - ((n1 * Math.tan(phiHat)) / r1) * 
                 (d * d / 2
                       - ((5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * eprimesquared) * 
                             d * d * d * d) / 24 
               + ((61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * eprimesquared - 3 * c1 * c1) * 
                       d * d * d * d * d * d) / 720
               ));      
         
         // 15 is the same central longitude that wgs84ToUtm subtracts.
         double leftLon = 15 + Math.toDegrees( (d 
               - ((1 + 2 * t1 + c1) * 
                     d * d * d) / 6 
                     + ((5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * eprimesquared + 24 * t1 * t1) * 
                           d * d * d * d * d) / 120
                           ) / Math.cos(phiHat)
                           );
         return new Position((float)leftLon, (float)leftLat, 4326);

    }

    /**
     * Undoes wgs84ToRt90 with the same false offsets and series constants. It removes the offsets,
     * subtracts the two series terms from xi and eta, derives conformal latitude and longitude,
     * and adds back the longitude offset. A short series then turns the conformal latitude into
     * the geodetic latitude.
     */
    private static Position rt90ToWgs84(Position p)
    {
       final double scale = 6367484.868688943;
       final double k1 = 0.000837732168164144;
       final double k2 = 5.905869626082731e-08;

       double xi = (p.latitude + 667.711) / scale;
       double eta = (p.longitude - 1500064.274) / scale;

       double xi1 = xi - Math.sin(2 * xi) * k1 * Math.cosh(2 * eta)
             - Math.sin(4 * xi) * k2 * Math.cosh(4 * eta);
       double eta1 = eta - Math.cos(2 * xi) * k1 * Math.sinh(2 * eta)
             - Math.cos(4 * xi) * k2 * Math.sinh(4 * eta);

       double phiStar = Math.asin(Math.sin(xi1) / Math.cosh(eta1));
       double lambda = Math.atan(Math.sinh(eta1) / Math.cos(xi1)) + 0.27587170754584817;
       double phi = phiStar + Math.sin(phiStar) * Math.cos(phiStar)
             * (Math.pow(Math.sin(phiStar), 2.0) * -5.314390558188795e-05 + 0.006739496761943626);

       double toDegreesLon = Math.toDegrees(lambda);
       double toDegreesLat = Math.toDegrees(phi);
            
       return new Position((float)toDegreesLon, (float)toDegreesLat, 4326);
    }
    
    /**
     * Uses the same constants as wgs84ToEtrsTm. It removes the 500000 false easting, undoes the
     * two series terms and recovers the conformal latitude beta and the longitude. Two nested
     * rounds of q1 = q + e * atanh(e * tanh(q1)) then lift beta to geodetic latitude.
     */
    private static Position etrsTmToWgs84(Position p)
    {
       final double scale = 6364902.166112691;
       final double l0 = 0.471238898;
       final double epsilon = 7.608e-7;
       final double eta0 = 8.377318e-4;
       final double e = 0.081819191;

       double xi = p.latitude / scale;
       double eta = (p.longitude - 500000.0) / scale;

       double xi1 = xi - Math.sin(2 * xi) * eta0 * Math.cosh(2 * eta)
             + Math.sin(4 * xi) * epsilon * Math.cosh(4 * eta);
       double eta1 = eta - Math.cos(2 * xi) * eta0 * Math.sinh(2 * eta)
             + Math.cos(4 * xi) * epsilon * Math.sinh(4 * eta);

       double beta = Math.asin(sech(eta1) * Math.sin(xi1));
       double lambda = Math.asin(Math.tanh(eta1) / Math.cos(beta));

       double q = asinh(Math.tan(beta));
       double q1 = q + e * atanh(e * Math.tanh(q + e * atanh(e * Math.tanh(q))));

       double deg = Math.toDegrees(Math.atan(Math.sinh(q1)));
       double lam = Math.toDegrees(lambda + l0);
          
       return new Position((float)lam, (float)deg, 4326);
    }
      
      private static Position wgsToMercator(Position p)
      {
         double lon = p.longitude;
         // Adding 90 makes tan(lat * pi / 360) equal tan(45 degrees + latitude / 2), the Mercator
         // term; latitude 0 gives log(1) = 0.
         double lat = p.latitude + 90f;
         lon = (20037508.34 * lon) / 180;
         lat = Math.log(Math.tan(lat * Math.PI / 360)) / (Math.PI / 180);
         lat = (20037508.34 * lat) / 180;
         // The long casts truncate both values to whole units before they become floats; longitude
         // 180 becomes 20037508.
         return new Position((long) lon, (long) lat, 900913);
      }

    /**
     * Builds geocentric X, Y and Z, shifts them by fixed offsets (+168, +60, -320) and solves
     * latitude on the target ellipsoid. A conic formula with fixed constants then projects the
     * result to 27572 x and y.
     */
    private static Position wgs84ToLambert(Position p)
    {
       double la = Math.toRadians(p.latitude);
       double lon = Math.toRadians(p.longitude);
       double b2 = 0.00669438;
       double a = 6378137;

       double N = a / Math.sqrt(1 - Math.pow(Math.sin(la), 2) * b2);
       double X = Math.cos(la) * N * Math.cos(lon) + 168;
       double Y = Math.cos(la) * N * Math.sin(lon) + 60;
       double Z = N * 0.99330562 * Math.sin(la) - 320;
           
       double toa2 = 43394.33963722;
       double S2 = X * X + Y * Y;
       double S = Math.sqrt(S2);

       double F = Math.atan(Z / S * (1 - toa2 / Math.sqrt(Z * Z + S2)));
       // k counts refinement passes; the loop below adds at most two, and stops early once
       // latitude changes by less than 0.00001 radians.
       int k = 0;
       double lam = Math.atan(Z / S / (1 - Math.cos(F) * toa2 
              / Math.sqrt(Math.pow(Math.sin(F), 2) * 0.99319652 * S2)));
       
       // refine the latitude at most twice
       while (k < 2)
       {
          if (Math.abs(lam - F) < 0.00001)
             break;
          F = lam;
          lam = Math.atan(Z / S / (1 - Math.cos(F) * toa2 
              / Math.sqrt(Math.pow(Math.sin(F), 2) * 0.99319652 * S2)));
          k++;
       }
       
       double f = lam;
       double y = Math.atan(Y / X) - 0.04079234433198;
   
       double t = Math.log(Math.tan(f / 2 + (Math.PI / 4))
             * Math.pow(Math.sin(f) * 0.91751675 / (Math.sin(f) * 1.08248325), 0.041241625)) * -0.7289686274;
       double r = Math.exp(t) * 11745793.39;
       double angle = y * 0.7289686274;
   
       double xL = r * Math.sin(angle) + 600000;
       double yL = 8199695.768 - Math.exp(t) * 11745793.39 * Math.cos(angle);
       
       return new Position((float)xL, (float)yL, 27572);
    }

    /**
     * Conic conformal mapping: U is tan(pi/4 - lat/2) corrected by the eccentricity 0.081819191,
     * the radius is N * U^lambdaC, and the angle is lambdaC times the longitude offset from l0. X
     * gets a 500000 false offset, and Y is measured from the cone apex offset.
     */
    private static Position wgs84ToKkj(Position pos)
    {
       double lon = Math.toRadians(pos.longitude);
       double lat = Math.toRadians(pos.latitude);
      
       double EsinLat = 0.081819191 * Math.sin(lat);

       double U = Math.sqrt ((1 - Math.sin(lat)) / (1 + Math.sin(lat)) 
          * Math.pow ((1 + EsinLat) / (1 - EsinLat), .081819191));
      
      double lambdaC = 0.85417585805;
      double l0 = 0.41887902047863906;
      double N = 11473298.038384842;
      
      double l = lambdaC * (lon - l0);
      double C = N * Math.pow (U, lambdaC);
      
      double X = C * Math.sin(l) + 500000;
      double Y = 4020205.479 - C * Math.cos(l) + 6375000;
     
      return new Position((float)X, (float)Y, 3301);
   }
   
   /**
    * faiStar is a conformal latitude from a short series, and ksi and eta are transverse angles
    * from the central longitude. The code adds two series terms, then scales and offsets the
    * result; rt90ToWgs84 removes the same terms and offsets.
    */
   private static Position wgs84ToRt90(Position p)
   {
      double fai = Math.toRadians(p.latitude);
      double lamda = Math.toRadians(p.longitude);

      double faiStar = fai - Math.sin(fai) * Math.cos(fai)
         * (Math.pow(Math.sin(fai), 2.0) * 3.729560211045298e-05 + 0.006694380022900787);
      double deltaLamda = lamda - 0.27587170754584817;

      double ksi = Math.atan(Math.tan(faiStar) / Math.cos(deltaLamda));
      double eta = atanh(Math.cos(faiStar) * Math.sin(deltaLamda));

      double eteta = 8.377318247344344e-04 *
         Math.cos(2 * ksi) * Math.sinh(2 * eta) + eta
         + 7.608527788826163e-07 * Math.cos(4 * ksi) * Math.sinh(4 * eta);
      double ekti = ksi + 8.377318247344344e-04 *
         Math.sin(2 * ksi) * Math.cosh(2 * eta) +
         7.608527788826163e-07 * Math.sin(4 * ksi) * Math.cosh(4 * eta);

      double x = eteta * 6367484.868688943 + 1500064.274;
      double y = ekti * 6367484.868688943 - 667.711;
    
      return new Position((float)x, (float)y, 2400);
   }
   
   /**
    * Forward transverse Mercator series on central meridian 15 with scale 0.9996. A is the
    * longitude offset in radians times cos(latitude), M is the meridian arc, and northing and
    * easting are series in A. The easting gets a 500000 false offset.
    */
   private static Position wgs84ToUtm(Position p)
   {
      double lon = p.longitude;
      double lat = Math.toRadians(p.latitude);

      double N = 6378137.0 / Math.sqrt(1 - Math.pow(Math.sin(lat) * 0.081819191, 2.0));
      double T = Math.pow(Math.tan(lat), 2.0);
      double C = Math.pow(Math.cos(lat), 2.0) * 0.006739496741436008;
      double A = (lon - 15) * (Math.PI / 180) * Math.cos(lat);
      // meridian arc length
      double M = (0.9983242984530031 * lat - Math.sin(2.0 * lat) * 0.0025146070602067045
            + Math.sin(lat * 4.0) * 2.6390465936822075e-06
            - Math.sin(lat * 6.0) * 3.4180460853256395e-09) * 6378137.0;
      double A2 = A * A;
      double T2 = T * T;

      double northing = (M + N * Math.tan(lat) * ((((5.0 - T + 9.0 * C + 4.0 * C * C) / 24.0
            + (61.0 - 58.0 * T + T2 + 600.0 * C - 2.2240339246738827) * A2 / 720.0) * A2 + 0.5) * A2)) * 0.9996;
      // Keeps southern results positive, e.g. a raw northing of -1000 becomes 9999000.
      if (northing < 0.0)
         northing += 1E7;
      double easting = N * 0.9996 * A * (A2 * ((1.0 - T + C) / 6.0
            + (5.0 - T * 18.0 + T2 + C * 72.0 - 0.3908908110032885) * A2 / 120.0) + 1.0) + 500000.0;

      return new Position((float)easting, (float)northing, 25833);
   }
   
   /**
    * Transverse Mercator by series: beta is the conformal latitude, eta and xi are transverse
    * coordinates from the central longitude rad, and two series corrections follow. The result is
    * then scaled and given a 500000 false easting.
    */
   private static Position wgs84ToEtrsTm(Position p)
   {
      final double scale = 6364902.166112691;
      final double rad = 0.471238898;
      final double epsilon = 7.608e-7;
      final double eta0 = 8.377318e-4;
      final double e = 0.081819191;

      double fi = Math.toRadians(p.latitude);
      double lambda = Math.toRadians(p.longitude) - rad;

      double beta = Math.atan(Math.sinh(asinh(Math.tan(fi)) - atanh(Math.sin(fi) * e) * e));
      double eta = atanh(Math.cos(beta) * Math.sin(lambda));
      double xi = Math.asin(Math.sin(beta) / sech(eta));

      double xi1 = Math.sin(2 * xi) * eta0 * Math.cosh(2 * eta) + xi
            + Math.sin(4 * xi) * epsilon * Math.cosh(4 * eta);
      double eta1 = eta + Math.cos(2 * xi) * eta0 * Math.sinh(2 * eta)
            + Math.cos(4 * xi) * epsilon * Math.sinh(4 * eta);

      double easting = eta1 * scale + 500000.0;
      double northing = xi1 * scale;
      // The long casts truncate easting and northing to whole units.
      return new Position((long)easting, (long)northing, 3067); 
   }

   /**
    * Returns a truncated whole distance. It gives 0 for a null destination, a different srid or an
    * unhandled srid. For 4326 and 900913 it uses the spherical law of cosines on a 6371000 radius,
    * so the result is in metres. 900913 points are converted back to degrees first. Projected
    * srids use planar Pythagoras in their own units, and 25833 scales the x difference by the
    * transverse Mercator scale factor.
    */
   public int distanceTo(Position destination)
   {
      double phi1;
      double lam1;
      double phi2;
      double lam2;

      double distm;
      // Reset first, so an early return or a zero distance leaves -1 rather than an older bearing.
      bearing  = -1;

      if (destination == null || srid != destination.srid)
         return 0;
      
      double p1x;
      double p2x;
      double dx;
      double dy;
      double distkm;
      int dist;
      switch (srid)
      {
        case 4326 :
        case 900913:
           if (srid == 900913)
           {
              phi1 = Math.toRadians(yToLatitude(destination.latitude));
              lam1 = Math.toRadians(xToLongitude(destination.longitude));
              phi2 = Math.toRadians(yToLatitude(latitude));
              lam2 = Math.toRadians(xToLongitude(longitude));
           }
           else
           {
              phi1 = Math.toRadians(destination.latitude);
              lam1 = Math.toRadians(destination.longitude);
              phi2 = Math.toRadians(latitude);
              lam2 = Math.toRadians(longitude);
           }
           p1x = Math.sin(phi1) * Math.sin(phi2);
           p2x =  Math.cos(phi1) * Math.cos(phi2) * Math.cos(lam2 - lam1);
           distkm = Math.acos(p1x + p2x);
           distm = distkm * 6371000;
           // Coincident points have no direction, so bearing stays -1.
           if (distm != 0)
           {
              // Initial great-circle bearing from this position toward destination, in degrees
              // from north.
              bearing = (int) Math.toDegrees(Math
                 .atan2(
                    Math.sin(lam1 - lam2) * Math.cos(phi1),
                    Math.cos(phi2) * Math.sin(phi1)
                          - Math.sin(phi2)
                          * Math.cos(phi1)
                          * Math.cos(lam1 - lam2)));
              
              // atan2 gives -180..180; a negative value is moved up, so -90 (due west) becomes
              // 270.
              bearing = bearing >= 0 ? bearing : 360 + bearing;
           }
           return (int) distm;
        case 25833:
           // easting difference corrected by the scale factor (Simpson's rule)
           dx = (destination.longitude - longitude) / 6.0f
              * (utmScale(longitude - 500000.0)
                 + utmScale((longitude + destination.longitude) * 0.5 - 500000.0) * 4.0
                 + utmScale(destination.longitude - 500000.0));
           // Only the x difference gets the scale correction; the y difference is used as it
           // stands.
           dy = destination.latitude - latitude;
           distm = Math.sqrt(dx * dx + dy * dy);
           dist = (int) distm;
           if (dist != 0)
           {
              bearing = (int)(180 * Math.acos(dy / distm) / Math.PI);
              if (destination.longitude < longitude)
                 bearing = 360 - bearing;
           }
           return dist;
        case 2400:
        case 3301:
        case 3067:
        case 27572:
        {
           float fdx = destination.longitude - longitude;
           float fdy = destination.latitude - latitude;
           distm = Math.sqrt((double) (fdy * fdy) + (double) (fdx * fdx));
           dist = (int) distm;
           if (dist != 0)
           {
              // acos(dy / distance) gives 0..180 from +y, and a destination with smaller x is
              // mirrored. Example: fdx -3 and fdy 4 give acos(0.8) = 36 and bearing 324.
              bearing = (int)(180 * Math.acos(fdy / distm) / Math.PI);
              if (destination.longitude < longitude)
                 bearing = 360 - bearing;
           }
           return dist;
        }
        // Unhandled srids return 0 with bearing left at -1.
        default:
           return 0;
      }
   }
}
