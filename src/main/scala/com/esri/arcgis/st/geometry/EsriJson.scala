/*
 * Converts Esri core geometries to and from Esri JSON objects. Writing emits points as x/y/z/m and
 * multipoints, polylines and polygons as coordinate arrays with hasZ and hasM flags, and envelopes
 * as xmin..ymax. Missing coordinates (NaN) are written as JSON null and read back as NaN. Reading
 * picks the geometry kind from which key is present, and drops the repeated closing vertex of
 * rings so that a write and read give the same vertices.
 */
package com.esri.arcgis.st.geometry

import com.esri.core.{geometry => core}
import org.json4s._
import org.json4s.native.JsonMethods

/** Reads and writes the Esri JSON geometry objects (x/y, points, paths, rings, xmin..ymax). */
private[geometry] object EsriJson {

  /**
   * NaN, the value of a missing coordinate such as an empty point's x, is written as null.
   */
  private def num(d: Double): JValue = if (d.isNaN) JNull else JDouble(d)

  /**
   * Nulls, missing keys and non-numbers all read as NaN, the core library's "no value".
   */
  private def toDouble(v: JValue): Double = v match {
    case JDouble(d) => d
    case JInt(i) => i.toDouble
    case JLong(l) => l.toDouble
    case JDecimal(d) => d.toDouble
    case _ => Double.NaN
  }

  private def coords(p: core.Point, z: Boolean, m: Boolean): JValue =
    // The order is always x, y, then z if present, then m if present.
    JArray(List(num(p.getX), num(p.getY)) ++ (if (z) List(num(p.getZ)) else Nil) ++ (if (m) List(num(p.getM)) else Nil))

  private def flags(g: Geometry): List[JField] =
    (if (g.hasZ) List(JField("hasZ", JBool(true))) else Nil) ++ (if (g.hasM) List(JField("hasM", JBool(true))) else Nil)

  /**
   * Rings are written closed by repeating their first vertex; a triangle of 3 vertices becomes 4
   * coordinate arrays.
   */
  private def paths(mp: core.MultiPath, close: Boolean): JValue = JArray((0 until mp.getPathCount).toList.map { i =>
    val idx = (mp.getPathStart(i) until mp.getPathEnd(i)).toList
    JArray((if (close) idx :+ idx.head else idx).map(j => coords(mp.getPoint(j), mp.hasZ, mp.hasM)))
  })

  def toJValue(g: Geometry): JObject = g match {
    case p: core.Point =>
      JObject(List(JField("x", num(p.getX)), JField("y", num(p.getY))) ++
        (if (p.hasZ) List(JField("z", num(p.getZ))) else Nil) ++ (if (p.hasM) List(JField("m", num(p.getM))) else Nil))
    case mp: core.MultiPoint =>
      JObject(flags(mp) :+ JField("points", JArray((0 until mp.getPointCount).toList.map(i => coords(mp.getPoint(i), mp.hasZ, mp.hasM)))))
    case pl: core.Polyline => JObject(flags(pl) :+ JField("paths", paths(pl, close = false)))
    case pg: core.Polygon => JObject(flags(pg) :+ JField("rings", paths(pg, close = true)))
    // Envelopes carry no hasZ or hasM flags; only the four corner values are written.
    case e: core.Envelope =>
      JObject(List("xmin" -> e.getXMin, "ymin" -> e.getYMin, "xmax" -> e.getXMax, "ymax" -> e.getYMax).map { case (k, v) => JField(k, num(v)) })
  }

  def write(g: Geometry): String = JsonMethods.compact(JsonMethods.render(toJValue(g)))

  private def point(v: JValue, z: Boolean, m: Boolean): core.Point = {
    val a = v.asInstanceOf[JArray].arr.map(toDouble).toIndexedSeq
    val p = new core.Point(a(0), a(1))
    // A third value is m only when hasM is set without hasZ; otherwise it is z. So [1, 2, 5] with
    // only hasM gives m = 5.
    if (a.length > 2) if (m && !z) p.setM(a(2)) else p.setZ(a(2))
    // A fourth value is always m, which follows z.
    if (a.length > 3) p.setM(a(3))
    p
  }

  private def readPaths(mp: core.MultiPath, v: JValue, z: Boolean, m: Boolean, ring: Boolean): core.MultiPath = {
    v.asInstanceOf[JArray].arr.foreach { path =>
      val pts = path.asInstanceOf[JArray].arr.map(point(_, z, m))
      // Drops a last vertex equal in x and y to the first, since the core polygon closes rings
      // itself.
      val open = if (ring && pts.size > 1 && pts.head.getX == pts.last.getX && pts.head.getY == pts.last.getY) pts.init else pts
      // Empty paths add nothing rather than starting a path with no points.
      if (open.nonEmpty) {
        mp.startPath(open.head)
        open.tail.foreach(mp.lineTo)
      }
    }
    mp
  }

  def read(v: JValue): Geometry = {
    // A flag counts only when it is literally true; a missing flag or false means no z or m.
    val z = v \ "hasZ" == JBool(true)
    val m = v \ "hasM" == JBool(true)
    def has(k: String) = v \ k != JNothing
    // Keys are tested in a fixed order (rings, paths, points, xmin, x), so the first one present
    // decides the kind.
    if (has("rings")) readPaths(new core.Polygon(), v \ "rings", z, m, ring = true)
    else if (has("paths")) readPaths(new core.Polyline(), v \ "paths", z, m, ring = false)
    else if (has("points")) {
      val res = new core.MultiPoint()
      (v \ "points").asInstanceOf[JArray].arr.foreach(p => res.add(point(p, z, m)))
      res
    } else if (has("xmin")) {
      val Seq(a, b, c, d) = Seq("xmin", "ymin", "xmax", "ymax").map(k => toDouble(v \ k))
      // A null or missing xmin gives an empty envelope, whatever the other three values are.
      if (a.isNaN) new core.Envelope() else new core.Envelope(a, b, c, d)
    } else if (has("x")) {
      val x = toDouble(v \ "x")
      // A null x gives an empty point, and z and m are then ignored; a missing y reads as NaN.
      val p = if (x.isNaN) new core.Point() else new core.Point(x, toDouble(v \ "y"))
      if (has("z") && !p.isEmpty) p.setZ(toDouble(v \ "z"))
      if (has("m") && !p.isEmpty) p.setM(toDouble(v \ "m"))
      p
    } else throw new IllegalArgumentException("Not an Esri JSON geometry")
  }

  def read(json: String): Geometry = read(JsonMethods.parse(json))
}
