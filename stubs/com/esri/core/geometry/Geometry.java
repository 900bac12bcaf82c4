// Stand-in for the outside geometry library (com.esri.core.geometry): plain data classes; conversions go through JTS.
package com.esri.core.geometry;

import java.io.Serializable;

public abstract class Geometry implements Serializable {
  public enum Type { Unknown, Point, Envelope, MultiPoint, Polyline, Polygon }

  public abstract Type getType();

  public abstract boolean isEmpty();

  public boolean hasZ() {
    return false;
  }

  public boolean hasM() {
    return false;
  }

  public abstract void queryLooseEnvelope2D(Envelope2D env);
}
