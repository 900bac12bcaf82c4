// Stand-in for the outside geometry library (com.esri.core.geometry): writes the shape record content of the public shapefile technical description.
package com.esri.core.geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class OperatorExportToESRIShape {
  private static final OperatorExportToESRIShape LOCAL = new OperatorExportToESRIShape();
  // readers take any measure below -1e38 as "no data"
  static final double NO_DATA = -Double.MAX_VALUE;

  public static OperatorExportToESRIShape local() {
    return LOCAL;
  }

  /**
   * This stub ignores exportFlags, so Z and M follow only the geometry's values. In the library,
   * ShapeExportFlags can strip or add Z and M.
   */
  public ByteBuffer execute(int exportFlags, Geometry g) {
    if (g.isEmpty()) {
      return alloc(4).putInt(0, 0);
    }
    boolean z = g.hasZ(), m = g.hasM();
    int zm = z ? 10 : m ? 20 : 0;
    List<Point> pts = new ArrayList<>();
    List<Integer> parts = null;
    int type;
    switch (g.getType()) {
      case Point:
        Point p = (Point) g;
        ByteBuffer b = alloc(z ? 36 : m ? 28 : 20).putInt(1 + zm).putDouble(p.getX()).putDouble(p.getY());
        if (z) {
          b.putDouble(zOf(p));
        }
        if (z || m) {
          b.putDouble(mOf(p));
        }
        return b;
      case MultiPoint:
        type = 8;
        MultiPoint mp = (MultiPoint) g;
        for (int i = 0; i < mp.getPointCount(); i++) {
          pts.add(mp.getPoint(i));
        }
        break;
      case Polyline:
      case Polygon:
        type = g.getType() == Geometry.Type.Polygon ? 5 : 3;
        MultiPath path = (MultiPath) g;
        parts = new ArrayList<>();
        for (int k = 0; k < path.getPathCount(); k++) {
          parts.add(pts.size());
          for (int i = path.getPathStart(k); i < path.getPathEnd(k); i++) {
            pts.add(path.getPoint(i));
          }
          if (type == 5) {
            pts.add(path.getPoint(path.getPathStart(k)));
          }
        }
        break;
      default:
        throw new IllegalArgumentException("No shape type for " + g.getType());
    }
    int n = pts.size(), np = parts == null ? 0 : parts.size();
    int size = 40 + (parts == null ? 0 : 4 + 4 * np) + 16 * n + (z ? 16 + 8 * n : 0) + (m ? 16 + 8 * n : 0);
    Envelope2D e = new Envelope2D();
    g.queryLooseEnvelope2D(e);
    ByteBuffer b = alloc(size).putInt(type + zm).putDouble(e.xmin).putDouble(e.ymin).putDouble(e.xmax).putDouble(e.ymax);
    if (parts != null) {
      b.putInt(np);
    }
    b.putInt(n);
    for (int i = 0; i < np; i++) {
      b.putInt(parts.get(i));
    }
    for (Point p : pts) {
      b.putDouble(p.getX()).putDouble(p.getY());
    }
    if (z) {
      putRange(b, pts, true);
    }
    if (m) {
      putRange(b, pts, false);
    }
    return b;
  }

  private static ByteBuffer alloc(int size) {
    return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
  }

  private static double zOf(Point p) {
    return p.hasZ() ? p.getZ() : 0;
  }

  private static double mOf(Point p) {
    return p.hasM() ? p.getM() : NO_DATA;
  }

  private static void putRange(ByteBuffer b, List<Point> pts, boolean z) {
    double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
    for (Point p : pts) {
      double v = z ? zOf(p) : mOf(p);
      min = Math.min(min, v);
      max = Math.max(max, v);
    }
    b.putDouble(min).putDouble(max);
    for (Point p : pts) {
      b.putDouble(z ? zOf(p) : mOf(p));
    }
  }
}
