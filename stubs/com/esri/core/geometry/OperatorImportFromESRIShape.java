// Stand-in for the outside geometry library (com.esri.core.geometry): reads the shape record content of the public shapefile technical description.
package com.esri.core.geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OperatorImportFromESRIShape {
  private static final OperatorImportFromESRIShape LOCAL = new OperatorImportFromESRIShape();

  public static OperatorImportFromESRIShape local() {
    return LOCAL;
  }

  /** The record's own shape type decides the geometry; a null shape gives null. */
  public Geometry execute(int importFlags, Geometry.Type type, ByteBuffer buf) {
    // This stub ignores importFlags. The library reads ShapeImportFlags from that argument.
    ByteBuffer b = buf.slice().order(ByteOrder.LITTLE_ENDIAN);
    int t = b.getInt(0), base = t % 10;
    if (t == 0) {
      return null;
    }
    if (t > 28 || base != 1 && base != 3 && base != 5 && base != 8) {
      throw new IllegalArgumentException("Unsupported shape type " + t);
    }
    boolean z = t / 10 == 1, m = t / 10 == 2;
    if (base == 1) {
      Point p = new Point(b.getDouble(4), b.getDouble(12));
      if (z) {
        p.setZ(b.getDouble(20));
      }
      if (z && b.limit() >= 36 || m) {
        setM(p, b.getDouble(z ? 28 : 20));
      }
      return p;
    }
    int np = base == 8 ? 1 : b.getInt(36);
    int n = b.getInt(base == 8 ? 36 : 40);
    int xy = base == 8 ? 40 : 44 + 4 * np;
    int zs = xy + 16 * n + 16;
    int ms = z ? zs + 8 * n + 16 : zs;
    boolean hasM = (z || m) && b.limit() >= ms + 8 * n;
    Point[] pts = new Point[n];
    for (int i = 0; i < n; i++) {
      pts[i] = new Point(b.getDouble(xy + 16 * i), b.getDouble(xy + 16 * i + 8));
      if (z) {
        pts[i].setZ(b.getDouble(zs + 8 * i));
      }
      if (hasM) {
        setM(pts[i], b.getDouble(ms + 8 * i));
      }
    }
    if (base == 8) {
      MultiPoint mp = new MultiPoint();
      for (Point p : pts) {
        mp.add(p);
      }
      return mp;
    }
    MultiPath path = base == 5 ? new Polygon() : new Polyline();
    for (int k = 0; k < np; k++) {
      int s = b.getInt(44 + 4 * k), e = k + 1 < np ? b.getInt(48 + 4 * k) : n;
      if (base == 5 && e - s > 1 && pts[e - 1].getX() == pts[s].getX() && pts[e - 1].getY() == pts[s].getY()) {
        e--;
      }
      path.startPath(pts[s]);
      for (int i = s + 1; i < e; i++) {
        path.lineTo(pts[i]);
      }
    }
    return path;
  }

  private static void setM(Point p, double m) {
    if (m > -1e38) {
      p.setM(m);
    }
  }
}
