/*
 * Describes a dataset's attributes with optional geometry and time info, and looks up attribute
 * positions by name. All three case classes extend JsonLike, and the companions of the info
 * classes build instances back from JSON text.
 */
package com.esri.arcgis.st

import com.esri.arcgis.st.geometry.{GeometryType, SpatialReference}
import com.esri.arcgis.st.json.JsonLike
import com.esri.arcgis.st.time.{TimeReference, TimeType}
import org.json4s.Formats

case class FeatureSchema(attributes: Seq[Attribute], geometry: Option[GeometryInfo], time: Option[TimeInfo]) extends JsonLike {

  def attributeNames: Seq[String] = attributes.map(_.name)

  /**
   * When names repeat, the first match wins. A missing name throws rather than returning -1.
   */
  def attributeIndex(name: String): Int = attributes.indexWhere(_.name == name) match {
    case -1 => throw new IllegalArgumentException(s"Field '$name' does not exist")
    case i => i
  }

  /**
   * Throws on the first name that does not exist.
   */
  def attributeIndexes(names: Seq[String]): Seq[Int] = names.map(attributeIndex)

  def geometryType: Option[GeometryType] = geometry.map(_.geometryType)

  def timeType: Option[TimeType] = time.map(_.timeType)

  /**
   * None both when there is no geometry and when the geometry has no spatial reference.
   */
  def sref: Option[SpatialReference] = geometry.flatMap(_.sref)
}

object FeatureSchema {
  val formats: Formats = json.formats
}

case class GeometryInfo(geometryType: GeometryType, sref: Option[SpatialReference]) extends JsonLike

object GeometryInfo {
  /**
   * Parses the JSON into a GeometryInfo through JsonLike.
   */
  def apply(json: String): GeometryInfo = JsonLike[GeometryInfo](json)
}

case class TimeInfo(timeType: TimeType, timeReference: Option[TimeReference]) extends JsonLike

object TimeInfo {
  def apply(json: String): TimeInfo = JsonLike[TimeInfo](json)
}
