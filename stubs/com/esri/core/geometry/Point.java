// Stand-in for the outside geometry library (com.esri.core.geometry): plain data classes; conversions go through JTS.
package com.esri.core.geometry;

public class Point extends Geometry {
  private double x = Double.NaN, y = Double.NaN, z = Double.NaN, m = Double.NaN;

  public Point() {
  }

  public Point(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getZ() {
    return z;
  }

  public double getM() {
    return m;
  }

  public void setZ(double z) {
    this.z = z;
  }

  public void setM(double m) {
    this.m = m;
  }

  @Override
  public Type getType() {
    return Type.Point;
  }

  @Override
  public boolean isEmpty() {
    return Double.isNaN(x) || Double.isNaN(y);
  }

  @Override
  public boolean hasZ() {
    // In this stub Z and M count as present only while their values are not NaN. In the library,
    // setZ and setM add the attribute, so hasZ and hasM become true even for NaN.
    return !Double.isNaN(z);
  }

  @Override
  public boolean hasM() {
    return !Double.isNaN(m);
  }

  @Override
  public void queryLooseEnvelope2D(Envelope2D env) {
    env.setEmpty();
    if (!isEmpty()) {
      env.xmin = env.xmax = x;
      env.ymin = env.ymax = y;
    }
  }
}
