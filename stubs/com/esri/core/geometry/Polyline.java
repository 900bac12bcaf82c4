// Stand-in for the outside geometry library (com.esri.core.geometry): plain data classes; conversions go through JTS.
package com.esri.core.geometry;

public class Polyline extends MultiPath {
  @Override
  public Type getType() {
    return Type.Polyline;
  }
}
