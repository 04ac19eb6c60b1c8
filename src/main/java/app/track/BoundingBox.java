/*
 * A rectangle given by its top-left and bottom-right positions. containsBox is true when the box
 * from p1 (the lower-left corner) to p2 (the upper-right corner) lies inside it, edges included.
 */
package app.track;

public class BoundingBox 
{
  public Position topLeft;
  public Position bottomRight;
  
  public BoundingBox(Position p1, Position p2) {
    topLeft = p1;
    bottomRight = p2;
  }
  
  public boolean containsBox(Position p1, Position p2) {
    return p1.longitude >= topLeft.longitude && p1.latitude >= bottomRight.latitude &&
           p2.longitude <= bottomRight.longitude && p2.latitude <= topLeft.latitude;
  }
}
