package com.esri.arcgis.st.spark.df.encoding

import com.esri.arcgis.st.geometry._
import com.esri.arcgis.st.spark.df.FieldMetadataConstants.GeometryDefaultFieldName
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._

/** Provides methods to convert geometry to and from a particular format. */
sealed abstract class SimpleFormatGeometryEncoding(val typeString: String, dataType: DataType) extends GeometryEncoding {
  /**
   * The result must match dataType: Array[Byte] for binary encodings, String for text ones.
   */
  def fromGeometry(geometry: Geometry): Any
  override def newDecoder(schema: StructType, valueType: GeometryType, fieldIndexes: Array[Int]): SpecialFieldDecoder[Geometry] =
    new SpecialFieldDecoder[Geometry]() {
      // Only the first index is read, matching the single field from encoderFields.
      private val fieldIndex = fieldIndexes.head
      // The raw cell is passed through untyped. A null cell or an unexpected type becomes a null
      // geometry.
      override def decode(row: Row): Geometry = toGeometry(row(fieldIndex))
    }
  override def newEncoder(schema: StructType, valueType: GeometryType, fieldIndexes: Array[Int]): SpecialFieldEncoder[Geometry] =
    new SpecialFieldEncoder[Geometry]() {
      private val fieldIndex = fieldIndexes.head
      // Null or empty geometries are not written, so the slot keeps whatever the caller put there.
      // This is why the field is declared nullable.
      override def encode(value: Geometry, row: Array[Any]): Unit = if (!Geometry.isNullOrEmpty(value)) row(fieldIndex) = fromGeometry(value)
    }
  override def encoderFields(schema: StructType, valueType: GeometryType): Array[StructField] =
    // Every encoding uses exactly one column with the default geometry name. Its type is
    // BinaryType or StringType, set by the subclass.
    Array[StructField](StructField(GeometryDefaultFieldName, dataType = dataType, nullable = true))
  def toGeometry(value: Any): Geometry
}

/** Provides conversion methods for rows with geometry represented as Esri Shape Buffer. */
object ShapeBufferEncoding extends SimpleFormatGeometryEncoding("shapebuffer", BinaryType) {
  override def fromGeometry(geometry: Geometry): Any = geometry.toShapeBuffer
  override def toGeometry(value: Any): Geometry = value match {
    case buffer: Array[Byte] => Geometry.fromEsriShape(buffer)
    // Null cells also land here, since a null never matches a typed pattern.
    case _ => null
  }
}

/** Provides conversion methods for rows with geometry represented as OGC Well-Known Binary. */
object WellKnownBinaryEncoding extends SimpleFormatGeometryEncoding("wkb", BinaryType) {
  override def fromGeometry(geometry: Geometry): Any = geometry.toWkb
  override def toGeometry(value: Any): Geometry = value match {
    case buffer: Array[Byte] => Geometry.fromWkb(buffer)
    case _ => null
  }
}

/** Provides conversion methods for rows with geometry represented as OGC Well-Known Text. */
object WellKnownTextEncoding extends SimpleFormatGeometryEncoding("wkt", StringType) {
  override def fromGeometry(geometry: Geometry): Any = geometry.toWkt
  override def toGeometry(value: Any): Geometry = value match {
    case wkt: String => Geometry.fromWkt(wkt)
    case _ => null
  }
}

/** Provides conversion methods for rows with geometry represented as Esri JSON. */
object EsriJsonEncoding extends SimpleFormatGeometryEncoding("esrijson", StringType) {
  override def fromGeometry(geometry: Geometry): Any = geometry.toEsriJson
  override def toGeometry(value: Any): Geometry = value match {
    case json: String => Geometry.fromEsriJson(json)
    case _ => null
  }
}

/** Provides conversion methods for rows with geometry represented as GeoJSON. */
object GeoJsonEncoding extends SimpleFormatGeometryEncoding("geojson", StringType) {
  override def fromGeometry(geometry: Geometry): Any = geometry.toGeoJson
  override def toGeometry(value: Any): Geometry = value match {
    case json: String => Geometry.fromGeoJson(json)
    case _ => null
  }
}
