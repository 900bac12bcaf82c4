/*
 * Checks that every serialization (Esri shape buffer, WKB, WKT, Esri JSON, GeoJSON) turns a point,
 * a multipoint, a two-path polyline and a polygon with a hole back into an equal geometry.
 * Equality is judged by geometry type and Esri JSON text. It also pins the polygon's WKT and shows
 * that ring orientation is normalized on read.
 */
package com.esri.arcgis.st.geometry

import com.esri.core.{geometry => core}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class GeometryConversionTest {
  private def pt(x: Double, y: Double) = new core.Point(x, y)

  /**
   * Each Seq is one path: its first coordinate starts the path and the rest are joined by lines.
   * It returns the same mutable geometry so it can be built inline.
   */
  private def path[T <: core.MultiPath](g: T, rings: Seq[(Double, Double)]*): T = {
    rings.foreach { r => g.startPath(pt(r.head._1, r.head._2)); r.tail.foreach(p => g.lineTo(pt(p._1, p._2))) }
    g
  }

  private val multiPoint = { val m = new core.MultiPoint(); m.add(pt(1, 2)); m.add(pt(3, 4)); m }
  // outer ring clockwise, hole counter-clockwise
  private val polygon = path(new core.Polygon(), Seq((0, 0), (0, 10), (10, 10), (10, 0)), Seq((2, 2), (4, 2), (4, 4), (2, 4)))
  private val geometries = Seq(pt(1.5, -2.25), multiPoint, path(new core.Polyline(), Seq((0, 0), (1, 1), (2, 0)), Seq((5, 5), (6, 6))), polygon)

  @Test def eachConversionRoundTrips(): Unit = {
    val conversions: Seq[(String, Geometry => Geometry)] = Seq(
      "shape" -> (g => Geometry.fromEsriShape(g.toShapeBuffer)),
      "wkb" -> (g => Geometry.fromWkb(g.toWkb)),
      "wkt" -> (g => Geometry.fromWkt(g.toWkt)),
      "esrijson" -> (g => Geometry.fromEsriJson(g.toEsriJson)),
      "geojson" -> (g => Geometry.fromGeoJson(g.toGeoJson)))
    // Runs every conversion on every geometry, 5 × 4 = 20 round trips. The conversion name is the
    // assertion message, so a failure names the format.
    for ((name, convert) <- conversions; g <- geometries) {
      val back = convert(g)
      assertEquals(g.getType, back.getType, name)
      assertEquals(g.toEsriJson, back.toEsriJson, name)
    }
    assertEquals("POLYGON ((0 0, 0 10, 10 10, 10 0, 0 0), (2 2, 4 2, 4 4, 2 4, 2 2))", polygon.toWkt)
    // rings come back clockwise outside, counter-clockwise inside whatever the input order
    assertEquals(polygon.toEsriJson, Geometry.fromWkt("POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0), (2 2, 2 4, 4 4, 4 2, 2 2))").toEsriJson)
  }
}
