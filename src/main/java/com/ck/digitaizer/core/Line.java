package com.ck.digitaizer.core;

import java.awt.geom.Line2D;

import org.opencv.core.Point;

/**
 * Class that represents a straight line in two dimensions and provides
 * functions to calculate various characteristics, e.g. length or angle.
 */
public class Line extends Line2D.Double implements Comparable<Object>
{

	/**
	 * Threshold below which dx or dy counts as zero in tan() and tanInv().
	 */
	protected static final double smallNumber = 1.0E-06;

  
	private static final long serialVersionUID = -7770061045319698471L;

	
  public Line()
  {
    super();
  }


  public Line(double x1, double y1, double x2, double y2)
  {
    super(x1, y1, x2, y2);
  }

  
  public Point getPoint1() 
  {
    return new Point(x1, y1);
  }


  public Point getPoint2() 
  {
    return new Point(x2, y2);
  }


  /**
   * Only a line with all four coordinates exactly 0 counts as empty.
   */
  public boolean isEmpty()
  {
    if (x1 == 0 && y1 == 0 && x2 == 0 && y2 == 0) {
      return true;
    }
    
    return false;
  } // isEmpty()


  /**
   * Gets the signed distance between the X coordinates for
   * the two points of this line (X2 - X1).
   *
   * @return dx
   */
  public double dX()
  {
    return x2 - x1;
  }


  /**
   * Gets the signed distance between the Y coordinates for
   * the two points of this line (Y2 - Y1).
   *
   * @return dy
   */
  public double dY()
  {
    return y2 - y1;
  }


  /**
   * Gets the absolute distance between the X coordinates for
   * the two points of this line (abs(X2 - X1)).
   *
   * @return absolute dx
   */
  public double dXa()
  {
    return Math.abs(dX());
  }


  /**
   * Gets the absolute distance between the Y coordinates for
   * the two points of this line (abs(Y2 - Y1)).
   *
   * @return absolute dy
   */
  public double dYa()
  {
    return Math.abs(dY());
  }


  /**
   * Calculates the Manhattan distance between the two points of this line
   * (the sum of the horizontal and vertical distances).
   *
   * @return Manhattan distance
   */
  public double manhattan()
  {
    return dXa() + dYa();
  }


  /**
   * Calculates the length of this line, the Euclidean distance between the two
   * points of this line.
   *
   * @return Euclidean line length
   */
  public double length() 
  {
    return Math.sqrt(Math.pow(dX(), 2) + Math.pow(dY(), 2));
  }


  /**
   * Angle in radians in [-π, π], measured from point 1 to point 2.
   */
  public double theta() 
  {
    return Math.atan2(y2 - y1, x2 - x1);
  }


  /**
   * Calculates the tangent of the angle between the line and the X axis.
   *
   * @return Tangent theta.
   */
  public double tan()
  {
    // Avoid division by a near-zero dx
    if (dXa() < smallNumber) {
      // Returns PI/2 (about 1.5708) for a near-vertical line rather than a huge slope; such a line
      // passes a horizontal filter only when the deviation exceeds 1.5708.
      return Math.PI / 2.0;
    }

    return dY() / dX();
  } // tan()

  
  /**
   * Inverse slope dx/dy, used to measure how far a line is from vertical.
   */
  public double tanInv()
  {
    // Avoid division by a near-zero dy
    if (dYa() < smallNumber) {
      return Math.PI / 2.0;
    }

    return dX() / dY();
  } // tanInv()
  
  
  /**
   * Sorts x and y independently and in place, so a line (0,10)-(10,0) becomes (0,0)-(10,10), the
   * other diagonal.
   */
  public Line makeUpRight()
  {
    // Make sure point 2 is larger in both x and y
    if (x2 < x1) {
      double xT = x1;
      x1 = x2;
      x2 = xT;
    }
    if (y2 < y1) {
      double yT = y1;
      y1 = y2;
      y2 = yT;
    }

    return this;
  } // makeUpRight()
  
  
  /**
   * Compares this line against other line. 
   * 
   * @return Signed integer describing which line has the longest length.
   */
  @Override
  public int compareTo(Object obj)
  {
    // Any other type throws ClassCastException.
    Line otherLine = (Line)obj;

    double l1 = this.length();
    double l2 = otherLine.length();
    
    // Reversed order: sorting puts the longest line first.
    if (l1 < l2) {
      return 1;
    }
    else if (l1 > l2) {
      return -1;
    }
    
    return 0;
  }


} // Line
