// Stand-in for the outside geometry library (com.esri.core.geometry): plain data classes; conversions go through JTS.
package com.esri.core.geometry;

public class Envelope extends Geometry {
  private final Envelope2D env = new Envelope2D();

  public Envelope() {
  }

  /**
   * Coordinates are stored exactly as given in this stub, while the library's constructor
   * normalizes them, swapping minimum and maximum values that are reversed.
   */
  public Envelope(double xmin, double ymin, double xmax, double ymax) {
    env.xmin = xmin;
    env.ymin = ymin;
    env.xmax = xmax;
    env.ymax = ymax;
  }

  public void merge(Envelope o) {
    env.merge(o.env);
  }

  public double getXMin() {
    return env.xmin;
  }

  public double getYMin() {
    return env.ymin;
  }

  public double getXMax() {
    return env.xmax;
  }

  public double getYMax() {
    return env.ymax;
  }

  @Override
  public Type getType() {
    return Type.Envelope;
  }

  @Override
  public boolean isEmpty() {
    return env.isEmpty();
  }

  @Override
  public void queryLooseEnvelope2D(Envelope2D e) {
    e.setEmpty();
    e.merge(env);
  }
}
