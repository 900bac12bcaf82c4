/*
 * Tests the geometry.mapping option and geometry discovery on a small tab-separated dataset. There
 * the point is given as separate lon/lat columns, as a "(lat,lon)" string, or as WKT. Whichever
 * form and route is used, every load must yield the same three points in row order.
 */
package com.esri.arcgis.st.io

import java.nio.file.Files

import com.esri.arcgis.st.TestSpark
import com.esri.arcgis.st.geometry._
import com.esri.arcgis.st.io.discovery.MappedGeometryInvalid
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class GeometryMappingTest {
  private val sc = TestSpark.sc
  private val rows = Seq((-122.25, 45.5), (10.5, 20.0), (0.0, -3.0))
  /**
   * The expected WKT is produced by Geometry itself, so comparisons use the library's own number
   * formatting rather than the test's.
   */
  private val points = rows.map { case (x, y) => Geometry.fromWkt(s"POINT ($x $y)").toWkt }

  /**
   * Writes an id plus the requested columns for each row into ds/data.tsv in a new temp folder,
   * and returns that folder. For example, row (10.5, 20.0) with columns lon, lat gives
   * "1\t10.5\t20.0".
   */
  private def write(columns: String*): String = {
    val dir = TestSpark.tempDir("gm")
    // location puts y first: (-122.25, 45.5) becomes "(45.5,-122.25)".
    val values = Map[String, ((Double, Double)) => String]("lon" -> (_._1.toString), "lat" -> (_._2.toString),
      "location" -> { case (x, y) => s"($y,$x)" }, "shape" -> { case (x, y) => s"POINT ($x $y)" })
    val lines = ("id" +: columns).mkString("\t") +: rows.zipWithIndex.map { case (r, i) => (i.toString +: columns.map(values(_)(r))).mkString("\t") }
    Files.createDirectories(dir.resolve("ds"))
    Files.write(dir.resolve("ds/data.tsv"), lines.mkString("\n").getBytes("UTF-8"))
    dir.toString
  }

  @Test def geometryMappingAppliedOnLoad(): Unit = {
    val dir = write("lon", "lat", "location", "shape")
    def load(mapping: String) = sc.from("filesystem").option("path", dir).option("geometry.mapping", mapping).load("ds")
    // dropSourceFields removes lon and lat from the attributes once they are used for the point.
    val xy = load("""{"geometryType":"Point","spatialReference":{"wkid":4326},"dropSourceFields":true,""" +
      """"fields":[{"name":"lon","formats":["x"]},{"name":"lat","formats":["y"]}]}""")
    assertEquals(Seq("id", "location", "shape"), xy.featureSchema.attributeNames)
    assertEquals(Some(4326), xy.featureSchema.sref.map(_.getID))
    // Four routes to the same points: x/y fields, a {y},{x} template on location, WKT on shape,
    // and an expression that names the columns.
    for (rdd <- Seq(xy,
      load("""{"geometryType":"Point","fields":[{"name":"location","formats":["({y},{x})"]}]}"""),
      load("""{"geometryType":"Point","fields":[{"name":"shape","formats":["WKT"]}]}"""),
      load("""{"geometryType":"Point","expression":"POINT ({lon} {lat})"}"""))) {
      assertEquals(Some(GeometryType.Point), rdd.featureSchema.geometryType)
      assertEquals(points, rdd.collect().map(_.geometry.toWkt).toSeq)
    }
    // {x} names no column, so the expression cannot be resolved and the mapping is rejected.
    assertThrows(classOf[MappedGeometryInvalid], () => load("""{"geometryType":"Point","expression":"POINT ({x} {lat})"}"""))
  }

  @Test def geometryColumnsDiscovered(): Unit = {
    // Without a mapping, discovery must find each column form alone. columns.head is used as the
    // failure message.
    for (columns <- Seq(Seq("lat", "lon"), Seq("shape"), Seq("location"))) {
      val rdd = sc.from("filesystem").option("path", write(columns: _*)).load("ds")
      assertEquals(Some(GeometryType.Point), rdd.featureSchema.geometryType, columns.head)
      assertEquals(points, rdd.collect().map(_.geometry.toWkt).toSeq, columns.head)
    }
    // a dataset of one row is discovered from that row
    val one = TestSpark.tempDir("gm1")
    Files.createDirectories(one.resolve("ds"))
    // One JSON line with lat and lon; discovery must still infer a Point from this single row.
    Files.write(one.resolve("ds/data.json"), """{"id":0,"lat":45.5,"lon":-122.25}""".getBytes("UTF-8"))
    assertEquals(Some(GeometryType.Point), sc.from("filesystem").option("path", one.toString).option("json.lines", "true")
      .load("ds").featureSchema.geometryType)
  }
}
