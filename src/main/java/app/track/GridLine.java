/*
 * A segment between two integer grid points, storing a unit step per axis so callers can walk it
 * by index. stepX is -1 when x decreases from start to end, and stepY is -1 when end y is below
 * start y. xAt counts from startX while yAt counts from endY, and xSteps and ySteps turn a
 * coordinate back into such an index.
 */
package app.track;

public class GridLine
{
  public final int startX;
  public final int startY;
  public final int endX;
  public final int endY;
  public final int stepX;
  public final int stepY;
  
  public GridLine(int p1, int q1, int p2, int q2)
  {
    this.startX = p1;
    this.startY = q1;
    this.endX = p2;
    this.endY = q2;
    this.stepX = (p1 > p2 ? -1 : 1);
    this.stepY = (q2 < q1 ? -1 : 1);
  }
  
  public int heightSpan()
  {
    return Math.abs(this.endY - this.startY);
  }
  
  public int xAt(int i)
  {
    return this.startX + i * this.stepX;
  }
  
  public boolean contains(int p, int q)
  {
    return (this.stepX == 1 && p >= this.startX && p <= this.endX || p >= this.endX && p <= this.startX) && 
           (this.stepY == 1 && q >= this.startY && q <= this.endY || q >= this.endY && q <= this.startY);
  }
  
  public int widthSpan()
  {
    return Math.abs(this.endX - this.startX);
  }
  
  public int yAt(int i)
  {
    // This counts from the end point. Example: with startY 2, endY 5 and stepY 1, yAt(0) is 5 and
    // yAt(3) is 2, and ySteps(2) gives back 3.
    return this.endY - i * this.stepY;
  }
  
  public int xSteps(int p)
  {
    return (p - this.startX) * this.stepX;
  }
  
  public int ySteps(int q)
  {
    return (this.endY - q) * this.stepY;
  }
}
