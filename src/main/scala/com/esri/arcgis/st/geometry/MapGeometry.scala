/*
 * Pairs a geometry with an optional spatial reference and reads and writes them as one Esri JSON
 * object, with the geometry's fields and a spatialReference field beside them.
 */
package com.esri.arcgis.st.geometry

import org.json4s._
import org.json4s.native.JsonMethods

import scala.reflect.ClassTag

/** A geometry with its spatial reference, as Esri JSON carries them. */
case class MapGeometry[T <: Geometry](getGeometry: T, spatialReference: Option[SpatialReference]) {
  /**
   * The ClassTag turns the pattern g: U into a runtime class test, so a mismatch throws, naming
   * both the expected class and the actual type.
   */
  def typed[U <: Geometry](implicit tag: ClassTag[U]): MapGeometry[U] = getGeometry match {
    case g: U => MapGeometry(g, spatialReference)
    case g => throw new IllegalArgumentException(s"Expected ${tag.runtimeClass.getSimpleName}, got ${g.getType}")
  }

  def toEsriJson: String = {
    val sref = spatialReference.map(sr => JField("spatialReference", SpatialReference.toJValue(sr)))
    // With no spatial reference, sref is None and no spatialReference field is written.
    JsonMethods.compact(JsonMethods.render(JObject(EsriJson.toJValue(getGeometry).obj ++ sref)))
  }
}

object MapGeometry {
  def fromJson(json: String): MapGeometry[Geometry] = {
    val value = JsonMethods.parse(json)
    // A missing spatialReference gives None; one present without wkid or wkt makes fromJValue
    // throw.
    MapGeometry(EsriJson.read(value), Some(value \ "spatialReference").filter(_ != JNothing).map(SpatialReference.fromJValue))
  }
}
