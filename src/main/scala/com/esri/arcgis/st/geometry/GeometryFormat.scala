/*
 * Builds one geometry from several row values, each read by a list of alternative formats. Parsers
 * are built once from the format names, and a name that is not known throws when the
 * GeometryFormat is created. In `parse`, each value is tried against its field's formats in turn.
 * A whole geometry from any field is returned as it is; otherwise the coordinates from all fields
 * are merged into a point. `parseOrNull` turns every failure into null.
 */
package com.esri.arcgis.st.geometry

import java.util.regex.Pattern

import com.esri.core.{geometry => core}

import scala.util.Try

/**
 * How mapped fields make a geometry: per field its formats, tried in order. A format is a coordinate
 * (x, y, z, m), a whole geometry (WKT, WKB, GeoJSON, EsriJSON, EsriShape) or a text pattern naming
 * coordinates, such as ({y},{x}). Coordinates from all fields make a point.
 */
case class GeometryFormat(formats: Seq[Seq[String]]) {
  import GeometryFormat._

  /**
   * The outer list has one entry per field and the inner list one parser per format; a Left is a
   * whole geometry and a Right holds named coordinates.
   */
  private val parsers: Seq[Seq[Any => Either[Geometry, Map[String, Double]]]] = formats.map(_.map(parser))

  def parse(row: Array[Any], indexes: Array[Int]): Geometry = {
    // Values are paired with the format lists by position, and zip drops extras on either side.
    val values = indexes.map(i => row(i))
    if (values.contains(null)) null
    else {
      val parts = parsers.zip(values).map { case (alternatives, value) =>
        // Formats are tried lazily in order, and the first success is kept. If none succeeds, the
        // first failure is rethrown, so Seq("wkt", "geojson") reports the WKT error.
        val tries = alternatives.toStream.map(p => Try(p(value)))
        tries.find(_.isSuccess).getOrElse(tries.head).get
      }
      // The first field that gave a whole geometry wins, and coordinates from other fields are
      // then ignored.
      parts.collectFirst { case Left(g) => g }.getOrElse {
        // When fields name the same coordinate, the later field's value wins. With no fields at
        // all, reduce throws.
        val c = parts.collect { case Right(m) => m }.reduce(_ ++ _)
        // Throws when no field gave x or y; `parseOrNull` turns that into null.
        val p = new core.Point(c("x"), c("y"))
        c.get("z").foreach(p.setZ)
        c.get("m").foreach(p.setM)
        p
      }
    }
  }

  def parseOrNull(row: Array[Any], indexes: Array[Int]): Geometry = Try(parse(row, indexes)).getOrElse(null)
}

object GeometryFormat {
  def apply(format: String): GeometryFormat = GeometryFormat(Seq(Seq(format)))

  /**
   * Format names that give one coordinate of a point.
   */
  private val Coordinates = Set("x", "y", "z", "m")
  private val Number = """\s*([-+]?(?:\d+\.?\d*|\.\d+)(?:[eE][-+]?\d+)?)\s*"""
  private val Placeholder = """\{([xyzmXYZM])\}""".r

  private def toDouble(value: Any): Double = value match {
    case n: java.lang.Number => n.doubleValue
    // Text is trimmed before parsing, so " 12.5 " gives 12.5. Non-numeric text throws
    // NumberFormatException.
    case s => s.toString.trim.toDouble
  }

  /**
   * Format names are matched ignoring case; whole-geometry formats cast the value and throw
   * ClassCastException on the wrong type.
   */
  private def parser(format: String): Any => Either[Geometry, Map[String, Double]] = format.toLowerCase match {
    case c if Coordinates(c) => v => Right(Map(c -> toDouble(v)))
    case "wkt" => v => Left(Geometry.fromWkt(v.asInstanceOf[String]))
    case "wkb" => v => Left(Geometry.fromWkb(v.asInstanceOf[Array[Byte]]))
    case "geojson" => v => Left(Geometry.fromGeoJson(v.asInstanceOf[String]))
    case "esrijson" => v => Left(Geometry.fromEsriJson(v.asInstanceOf[String]))
    case "esrishape" => v => Left(Geometry.fromEsriShape(v.asInstanceOf[Array[Byte]]))
    case _ if Placeholder.findFirstIn(format).isDefined =>
      val names = Placeholder.findAllMatchIn(format).map(_.group(1).toLowerCase).toList
      // Literal text between placeholders is quoted, so characters such as "(" match themselves
      // rather than acting as regex syntax.
      val literals = Placeholder.split(format).toList.map(s => if (s.isEmpty) "" else Pattern.quote(s))
      // For "({y},{x})", the pieces "(", "," and ")" are joined with a number pattern after each
      // of the first two. The result matches "(45.5,-122.6)" with y = 45.5 and x = -122.6.
      val regex = Pattern.compile(literals.zipAll(names.map(_ => Number), "", "").map { case (l, n) => l + n }.mkString)
      v => {
        val m = regex.matcher(v.toString)
        if (!m.matches) throw new IllegalArgumentException(s"'$v' does not match '$format'")
        // Each number pattern has exactly one capturing group, so group i + 1 is the i-th
        // placeholder. A repeated name keeps its last value.
        Right(names.zipWithIndex.map { case (n, i) => n -> m.group(i + 1).toDouble }.toMap)
      }
    case _ => throw new IllegalArgumentException(s"Unknown geometry format '$format'")
  }
}
