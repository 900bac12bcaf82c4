// Stand-in for the outside geometry library (com.esri.core.geometry): plain data classes; conversions go through JTS.
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

public class MultiPoint extends Geometry {
  private final List<Point> points = new ArrayList<>();

  public void add(Point p) {
    points.add(p);
  }

  public int getPointCount() {
    return points.size();
  }

  public Point getPoint(int i) {
    return points.get(i);
  }

  @Override
  public Type getType() {
    return Type.MultiPoint;
  }

  @Override
  public boolean isEmpty() {
    return points.isEmpty();
  }

  @Override
  public boolean hasZ() {
    // In this stub Z and M presence comes from the point values. The library reads it from the
    // multipoint's own vertex attributes instead.
    return points.stream().anyMatch(Point::hasZ);
  }

  @Override
  public boolean hasM() {
    return points.stream().anyMatch(Point::hasM);
  }

  @Override
  public void queryLooseEnvelope2D(Envelope2D env) {
    env.setEmpty();
    Envelope2D p = new Envelope2D();
    for (Point pt : points) {
      pt.queryLooseEnvelope2D(p);
      env.merge(p);
    }
  }
}
