package com.esri.arcgis.st

import com.esri.arcgis.st.geometry.{GeometryType, SpatialReference}
import com.esri.arcgis.st.time.{TimeReference, TimeType}
import com.esri.core.geometry.Geometry
import org.json4s._
import org.json4s.native.JsonMethods.{compact, render}

/** JSON of the model types: a geometry type by name ("Point"), a spatial reference as {"wkid": n} or
  * {"wkt": "..."}, a time type ("Instant"/"Interval"), a time reference by zone id, a data type by typeName. */
package object json {

  implicit val formats: Formats = DefaultFormats +
    new CustomSerializer[GeometryType](_ => ({
      case JString(s) if s.startsWith("esriGeometry") => GeometryType.fromEsriType(s)
      case JString(s) => Geometry.Type.valueOf(s)
    }, {
      case t: Geometry.Type => JString(t.name)
    })) +
    new CustomSerializer[SpatialReference](_ => ({
      case o: JObject => SpatialReference.fromJson(compact(render(o)))
    }, {
      case sr: SpatialReference => SpatialReference.toJValue(sr)
    })) +
    new CustomSerializer[TimeType](_ => ({
      case JString("Instant") => TimeType.Instant
      case JString("Interval") => TimeType.Interval
    }, {
      case t: TimeType => JString(t.toString)
    })) +
    new CustomSerializer[TimeReference](_ => ({
      case JString(zoneId) => TimeReference(zoneId)
    }, {
      case r: TimeReference => JString(r.zoneId)
    })) +
    new CustomSerializer[AttributeDataType](_ => ({
      case JString(typeName) => AttributeDataType(typeName)
    }, {
      case t: AttributeDataType => JString(t.typeName)
    }))
}
