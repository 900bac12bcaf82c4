/*
 * Aliases the core geometry types as this package's own and gives them readers and writers for
 * Esri shape, WKB, WKT, Esri JSON and GeoJSON. WKB, WKT and GeoJSON go through JtsBridge and the
 * JTS readers and writers, while shape and Esri JSON stay with the core operators or EsriJson.
 * GeometryOps picks the output ordinates from the geometry's own Z and M flags, so written WKB and
 * WKT hold only the dimensions the geometry has.
 */
package com.esri.arcgis.st

import java.nio.{ByteBuffer, ByteOrder}

import com.esri.core.{geometry => core}
import org.json4s._
import org.json4s.native.JsonMethods
import org.locationtech.jts.io.geojson.{GeoJsonReader, GeoJsonWriter}
import org.locationtech.jts.io.{Ordinate, WKBReader, WKBWriter, WKTReader, WKTWriter}

package object geometry {
  type Geometry = core.Geometry
  type GeometryType = core.Geometry.Type
  type SpatialReference = core.SpatialReference
  type Envelope = core.Envelope
  type MapEnvelope = MapGeometry[Envelope]

  object Geometry {
    def isNullOrEmpty(g: Geometry): Boolean = g == null || g.isEmpty

    def fromEsriShape(bytes: Array[Byte]): Geometry =
      // Shape buffers are read little-endian, and GeometryType.Unknown leaves the geometry type to
      // the buffer's contents.
      core.OperatorImportFromESRIShape.local().execute(0, GeometryType.Unknown, ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN))

    def fromWkb(bytes: Array[Byte]): Geometry = JtsBridge.fromJts(new WKBReader(JtsBridge.factory).read(bytes))

    def fromWkt(wkt: String): Geometry = JtsBridge.fromJts(new WKTReader(JtsBridge.factory).read(wkt))

    def fromEsriJson(json: String): Geometry = EsriJson.read(json)

    def fromGeoJson(json: String): Geometry = JtsBridge.fromJts(new GeoJsonReader(JtsBridge.factory).read(json))
  }

  implicit class GeometryOps(val geometry: Geometry) extends AnyVal {
    def toShapeBuffer: Array[Byte] = {
      // duplicate gives a separate position, so the rewind and get below leave the exported
      // buffer's own position alone; rewind makes the copy start from byte 0.
      val buf = core.OperatorExportToESRIShape.local().execute(0, geometry).duplicate()
      buf.rewind()
      val bytes = new Array[Byte](buf.remaining)
      buf.get(bytes)
      bytes
    }

    /**
     * For example, a geometry with Z but no M is written as XYZ; one with both is written as XYZM.
     */
    private def ordinates = (geometry.hasZ, geometry.hasM) match {
      case (false, false) => Ordinate.createXY()
      case (true, false) => Ordinate.createXYZ()
      case (false, true) => Ordinate.createXYM()
      case _ => Ordinate.createXYZM()
    }

    def toWkb: Array[Byte] = {
      // The writer's dimension is the ordinate count (2, 3 or 4), and setOutputOrdinates then
      // selects M rather than Z when only M is present.
      val writer = new WKBWriter(ordinates.size)
      writer.setOutputOrdinates(ordinates)
      writer.write(JtsBridge.toJts(geometry))
    }

    def toWkt: String = {
      // 4 is the largest output dimension, so the ordinates set below decide which of Z and M
      // appear.
      val writer = new WKTWriter(4)
      writer.setOutputOrdinates(ordinates)
      writer.write(JtsBridge.toJts(geometry))
    }

    def toEsriJson: String = EsriJson.write(geometry)

    def toGeoJson: String = {
      // The writer uses 15 decimals and writes no CRS member; forcing CCW writes exterior rings
      // counter-clockwise even though core polygons hold them clockwise.
      val writer = new GeoJsonWriter(15)
      writer.setEncodeCRS(false)
      writer.setForceCCW(true)
      // M is dropped before writing, since GeoJSON has no measure ordinate.
      writer.write(JtsBridge.toJts(geometry, withM = false))
    }
  }

  object GeometryType {
    val Point: GeometryType = core.Geometry.Type.Point
    val Unknown: GeometryType = core.Geometry.Type.Unknown

    /** Reads "esriGeometryPoint" and the like, or a plain type name such as "Point". */
    def fromEsriType(s: String): GeometryType = {
      // The prefix is removed and the name compared without case, so "esriGeometryPolygon",
      // "Polygon" and "polygon" all give Polygon.
      val name = s.stripPrefix("esriGeometry")
      core.Geometry.Type.values().find(_.name.equalsIgnoreCase(name))
        .getOrElse(throw new IllegalArgumentException(s"Unknown geometry type '$s'"))
    }
  }

  object SpatialReference {
    def apply(wkid: Int): SpatialReference = core.SpatialReference.create(wkid)

    /**
     * When both wkid and wkt are present, wkid wins.
     */
    def fromJValue(json: JValue): SpatialReference = (json \ "wkid", json \ "wkt") match {
      case (JInt(wkid), _) => apply(wkid.toInt)
      case (_, JString(wkt)) => core.SpatialReference.create(wkt)
      case _ => throw new IllegalArgumentException(s"Invalid spatial reference ${JsonMethods.compact(JsonMethods.render(json))}")
    }

    def fromJson(json: String): SpatialReference = fromJValue(JsonMethods.parse(json))

    /** {"wkid": n}, or {"wkt": "..."} for a reference with no wkid. */
    def toJValue(sr: SpatialReference): JObject =
      // An ID of 0 is taken to mean no wkid, and the reference's WKT text is written instead.
      if (sr.getID == 0) JObject("wkt" -> JString(sr.getText)) else JObject("wkid" -> JInt(sr.getID))
  }

  object Envelope {
    def apply(): Envelope = new core.Envelope()
  }

  implicit class ImplicitEnvelope2DOps(val env: core.Envelope2D) extends AnyVal {
    /**
     * An empty Envelope2D gives an empty Envelope; otherwise the core constructor takes xmin,
     * ymin, xmax, ymax in that order.
     */
    def toEnvelope: Envelope = if (env.isEmpty) new core.Envelope() else new core.Envelope(env.xmin, env.ymin, env.xmax, env.ymax)
  }
}
