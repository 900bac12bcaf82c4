/*
 * Describes how a feature's geometry is built from source fields: its type, an optional spatial
 * reference, field mappings, a drop-source-fields flag and an expression. It converts to and from
 * JSON through json4s, and pointXYZM builds a point mapping from coordinate field names.
 */
package com.esri.arcgis.st.io.discovery

import com.esri.arcgis.st.geometry.{GeometryType, SpatialReference}
import com.esri.arcgis.st.json.{JsonLike, formats}
import com.esri.core.geometry.Geometry.Type
import org.json4s.native.Serialization

import scala.collection.mutable

// Feature geometry mapping element
case class GeometryMapping(
                            geometryType: Type,
                            spatialReference: Option[SpatialReference] = None,
                            fields: Option[Seq[FieldMapping]] = None,
                            dropSourceFields: Option[Boolean] = None,
                            expression: Option[String] = None
                          ) extends JsonLike {
  override def toJson: String = Serialization.write(this)
}

object GeometryMapping {
  /**
   * Reads with the same imported implicit formats that toJson writes with, so a written mapping
   * can be read back.
   */
  def apply(jsonString: String): GeometryMapping = Serialization.read[GeometryMapping](jsonString)

  /**
   * Fields come out in x, y, z, m order, so pointXYZM("lon", "lat", attrM = Some("t")) gives
   * lon→x, lat→y, t→m.
   */
  def pointXYZM(
                 attrX: String,
                 attrY: String,
                 attrZ: Option[String] = None,
                 attrM: Option[String] = None,
                 spatialReference: Option[SpatialReference] = None
               ): GeometryMapping = {
    val fieldMappings = mutable.ListBuffer[FieldMapping]()
    fieldMappings += FieldMapping(attrX, Some(Seq("x")))
    fieldMappings += FieldMapping(attrY, Some(Seq("y")))
    attrZ.foreach(z => fieldMappings += FieldMapping(z, Some(Seq("z"))))
    attrM.foreach(m => fieldMappings += FieldMapping(m, Some(Seq("m"))))
    // The type is always Point, and fields is always Some, even when only x and y are given.
    GeometryMapping(GeometryType.Point, spatialReference, Some(fieldMappings))
  }
}
