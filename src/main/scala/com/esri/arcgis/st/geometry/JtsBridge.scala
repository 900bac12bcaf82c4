/*
 * Converts core geometries to JTS geometries and back, so that JTS readers and writers can serve
 * the package's WKT, WKB and GeoJSON methods. toJts walks each core type's points or paths through
 * coord and coords. fromJts rebuilds core points, polylines and polygons through point, addPath
 * and addRing. Ring orientation carries polygon structure in both directions: toJts opens a new
 * polygon at each ring that is not counter-clockwise, and addRing turns exterior rings clockwise
 * and holes counter-clockwise. The shared factory is also handed to the JTS readers in the
 * geometry package.
 */
package com.esri.arcgis.st.geometry

import com.esri.core.{geometry => core}
import org.locationtech.jts.algorithm.Orientation
import org.locationtech.jts.{geom => jts}

/** Converts between the core geometry classes and JTS, which reads and writes WKT, WKB and GeoJSON. */
private[st] object JtsBridge {
  val factory = new jts.GeometryFactory()

  /**
   * M is kept only when the point has one and withM is true; otherwise a plain XYZ coordinate is
   * built from getZ.
   */
  private def coord(p: core.Point, withM: Boolean): jts.Coordinate =
    if (!p.hasM || !withM) new jts.Coordinate(p.getX, p.getY, p.getZ)
    else if (p.hasZ) new jts.CoordinateXYZM(p.getX, p.getY, p.getZ, p.getM)
    else new jts.CoordinateXYM(p.getX, p.getY, p.getM)

  /**
   * Z and M are set only when they are not NaN, so a 2D JTS coordinate, whose Z and M read as NaN,
   * gives a point without Z or M.
   */
  private def point(c: jts.Coordinate): core.Point = {
    val p = new core.Point(c.getX, c.getY)
    if (!c.getZ.isNaN) p.setZ(c.getZ)
    if (!c.getM.isNaN) p.setM(c.getM)
    p
  }

  /**
   * Path i spans point indexes getPathStart(i) until getPathEnd(i); close repeats the first point
   * at the end, because a JTS LinearRing must be closed while a core path stores that point once.
   */
  private def coords(mp: core.MultiPath, i: Int, close: Boolean, withM: Boolean): Array[jts.Coordinate] = {
    val cs = (mp.getPathStart(i) until mp.getPathEnd(i)).map(j => coord(mp.getPoint(j), withM))
    (if (close) cs :+ cs.head else cs).toArray
  }

  /** withM = false leaves the measures out (GeoJSON has none). */
  def toJts(g: Geometry, withM: Boolean = true): jts.Geometry = g match {
    // An empty core point maps to an empty JTS point rather than to a coordinate.
    case p: core.Point => if (p.isEmpty) factory.createPoint() else factory.createPoint(coord(p, withM))
    case mp: core.MultiPoint =>
      factory.createMultiPoint((0 until mp.getPointCount).map(i => factory.createPoint(coord(mp.getPoint(i), withM))).toArray)
    case pl: core.Polyline =>
      val lines = (0 until pl.getPathCount).map(i => factory.createLineString(coords(pl, i, close = false, withM)))
      // A single path yields a LineString rather than a one-member MultiLineString; a polyline
      // with no paths gives an empty MultiLineString.
      if (lines.size == 1) lines.head else factory.createMultiLineString(lines.toArray)
    case pg: core.Polygon =>
      // a clockwise ring starts a polygon; the counter-clockwise rings after it are its holes
      val groups = (0 until pg.getPathCount).map(i => coords(pg, i, close = true, withM))
        .foldLeft(Vector.empty[Vector[Array[jts.Coordinate]]]) { (acc, ring) =>
          // The first ring always opens a group; after it, each counter-clockwise ring joins the
          // last group as a hole, and any other ring opens a new polygon. For example, rings CW,
          // CCW, CW give two polygons, the first with one hole.
          if (acc.isEmpty || !Orientation.isCCW(ring)) acc :+ Vector(ring) else acc.init :+ (acc.last :+ ring)
        }
      val polygons = groups.map { rings =>
        factory.createPolygon(factory.createLinearRing(rings.head), rings.tail.map(factory.createLinearRing).toArray)
      }
      // As with polylines, one group gives a Polygon and zero or several give a MultiPolygon.
      if (polygons.size == 1) polygons.head else factory.createMultiPolygon(polygons.toArray)
    case e: core.Envelope =>
      // jts.Envelope takes x1, x2, y1, y2, hence this argument order; toGeometry yields a polygon,
      // or a point or line when the envelope has zero width or height.
      if (e.isEmpty) factory.createPolygon() else factory.toGeometry(new jts.Envelope(e.getXMin, e.getXMax, e.getYMin, e.getYMax))
  }

  /**
   * Nothing is added for an empty sequence; otherwise the first coordinate starts a path and each
   * later one extends it.
   */
  private def addPath(mp: core.MultiPath, cs: Seq[jts.Coordinate]): Unit = if (cs.nonEmpty) {
    mp.startPath(point(cs.head))
    cs.tail.foreach(c => mp.lineTo(point(c)))
  }

  private def addRing(pg: core.Polygon, ring: jts.LinearRing, clockwise: Boolean): Unit = {
    val cs = ring.getCoordinates
    // JTS rings repeat their first coordinate at the end; init drops it because core paths close
    // implicitly. The ring is reversed when isCCW equals clockwise, that is, when it winds
    // opposite to the wanted direction.
    if (cs.nonEmpty) addPath(pg, (if (Orientation.isCCW(cs) == clockwise) cs.reverse else cs).init)
  }

  def fromJts(j: jts.Geometry): Geometry = j match {
    case p: jts.Point => if (p.isEmpty) new core.Point() else point(p.getCoordinate)
    case mp: jts.MultiPoint =>
      val res = new core.MultiPoint()
      (0 until mp.getNumGeometries).foreach(i => res.add(point(mp.getGeometryN(i).getCoordinate)))
      res
    // A LineString reports one geometry, itself, through getNumGeometries and getGeometryN, so one
    // loop serves both cases.
    case _: jts.LineString | _: jts.MultiLineString =>
      val res = new core.Polyline()
      (0 until j.getNumGeometries).foreach(i => addPath(res, j.getGeometryN(i).getCoordinates))
      res
    case _: jts.Polygon | _: jts.MultiPolygon =>
      // Each non-empty member polygon adds its exterior ring clockwise, then its holes
      // counter-clockwise, which is the order toJts relies on when it regroups rings.
      val res = new core.Polygon()
      (0 until j.getNumGeometries).map(i => j.getGeometryN(i).asInstanceOf[jts.Polygon]).filter(!_.isEmpty).foreach { p =>
        addRing(res, p.getExteriorRing, clockwise = true)
        (0 until p.getNumInteriorRing).foreach(i => addRing(res, p.getInteriorRingN(i), clockwise = false))
      }
      res
    // Any other type, such as a GeometryCollection, is rejected.
    case _ => throw new IllegalArgumentException(s"Unsupported geometry type ${j.getGeometryType}")
  }
}
