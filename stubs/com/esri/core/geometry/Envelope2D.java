// Stand-in for the outside geometry library (com.esri.core.geometry): plain data classes; conversions go through JTS.
package com.esri.core.geometry;

import java.io.Serializable;

public class Envelope2D implements Serializable {
  public double xmin, ymin, xmax, ymax;

  public Envelope2D() {
    setEmpty();
  }

  public void setEmpty() {
    xmin = ymin = xmax = ymax = Double.NaN;
  }

  public boolean isEmpty() {
    return Double.isNaN(xmin);
  }

  public void merge(Envelope2D o) {
    if (o.isEmpty()) {
      return;
    }
    if (isEmpty()) {
      xmin = o.xmin;
      ymin = o.ymin;
      xmax = o.xmax;
      ymax = o.ymax;
      return;
    }
    xmin = Math.min(xmin, o.xmin);
    ymin = Math.min(ymin, o.ymin);
    xmax = Math.max(xmax, o.xmax);
    ymax = Math.max(ymax, o.ymax);
  }
}
