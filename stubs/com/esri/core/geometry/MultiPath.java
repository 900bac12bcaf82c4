// Stand-in for the outside geometry library (com.esri.core.geometry): plain data classes; conversions go through JTS.
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiPath extends Geometry {
  private final MultiPoint points = new MultiPoint();
  private final List<Integer> starts = new ArrayList<>();

  public void startPath(Point p) {
    starts.add(points.getPointCount());
    points.add(p);
  }

  public void lineTo(Point p) {
    points.add(p);
  }

  public int getPathCount() {
    return starts.size();
  }

  public int getPathStart(int i) {
    return starts.get(i);
  }

  public int getPathEnd(int i) {
    return i + 1 < starts.size() ? starts.get(i + 1) : points.getPointCount();
  }

  public Point getPoint(int i) {
    return points.getPoint(i);
  }

  @Override
  public boolean isEmpty() {
    return points.isEmpty();
  }

  @Override
  public boolean hasZ() {
    return points.hasZ();
  }

  @Override
  public boolean hasM() {
    return points.hasM();
  }

  @Override
  public void queryLooseEnvelope2D(Envelope2D env) {
    points.queryLooseEnvelope2D(env);
  }
}
