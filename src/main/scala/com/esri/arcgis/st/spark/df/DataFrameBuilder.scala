/*
 * Turns a FeatureSchemaRDD into a Spark DataFrame whose columns are the feature attributes, then
 * encoded geometry columns, then encoded time columns. The setters only change private options, so
 * they must be called before build. build first derives the schema, then maps each feature to a
 * Row, and the encoders write into the row array at the indexes that schema gave them. Geometry
 * defaults to ShapeBufferEncoding and time to TimestampEncoding unless dropped or replaced. The
 * first column of each encoded group carries metadata with the definition JSON, the encoding name
 * and the group's column names.
 */
package com.esri.arcgis.st.spark.df

import java.sql.Timestamp
import java.util.{Date, Objects}

import com.esri.arcgis.st.spark.FeatureSchemaRDD
import com.esri.arcgis.st.spark.df.encoding.{GeometryEncoding, ShapeBufferEncoding, TimeEncoding, TimestampEncoding}
import com.esri.arcgis.st.spark.util.SparkSessionUtil
import com.esri.arcgis.st.AttributeDataType
import org.apache.spark.sql.types.{MetadataBuilder, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Row}

class DataFrameBuilder(features: FeatureSchemaRDD) extends Serializable {

  /**
   * None keeps the names the encoding produces; Some must give exactly one name per encoded field.
   */
  private var _geometryFieldNames: Option[Seq[String]] = None
  private var _geometryEncoding: Option[GeometryEncoding] = Some(ShapeBufferEncoding)

  private var _timeFieldNames: Option[Seq[String]] = None
  private var _timeEncoding: Option[TimeEncoding] = Some(TimestampEncoding)

  /**
   * Leaves out geometry columns even when the feature schema has geometry.
   */
  def dropGeometry(): DataFrameBuilder = {
    _geometryEncoding = None
    _geometryFieldNames = None
    this
  }

  /**
   * The override names are checked against the encoder's field count only in build.
   */
  def geometryEncoding(encodingType: GeometryEncoding.Type, fieldNames: Option[Seq[String]] = None): DataFrameBuilder = {
    Objects.requireNonNull(encodingType, "encodingType cannot be null")
    _geometryEncoding = Some(encodingType.encoding)
    _geometryFieldNames = fieldNames
    this
  }

  def dropTime(): DataFrameBuilder = {
    _timeEncoding = None
    _timeFieldNames = None
    this
  }

  def timeEncoding(encodingType: TimeEncoding.Type, fieldNames: Option[Seq[String]] = None): DataFrameBuilder = {
    Objects.requireNonNull(encodingType, "encodingType cannot be null")
    _timeEncoding = Some(encodingType.encoding)
    _timeFieldNames = fieldNames
    this
  }

  def build(): DataFrame = {
    // The schema must come first because row building finds encoder slots by their position in it.
    val schemaInfo = getDataFrameSchema
    val rows = getDataFrameRows(schemaInfo)
    SparkSessionUtil.newStandaloneSparkSession().createDataFrame(rows, schemaInfo.schema)
  }

  private def getDataFrameSchema: DataFrameSchemaInfo = {

    val featureSchema = features.featureSchema

    // Attribute columns come first and keep attribute order, so feature(i) maps to row index i.
    val attributeFields = featureSchema.attributes.map(SchemaUtil.esriTypeToSparkType)

    val geometryFields = (_geometryEncoding, featureSchema.geometry) match {
      case (Some(encoding), Some(geometryInfo)) =>
        var fields = encoding.encoderFields(StructType(attributeFields), geometryInfo.geometryType)
        if (_geometryFieldNames.isDefined) {
          val overrideNames = _geometryFieldNames.get
          // For example, if the encoder yields 2 fields and 3 names are given, build fails here
          // with IllegalStateException.
          if (overrideNames.length != fields.length) throw new IllegalStateException(s"Expecting ${fields.length} values in geometry encoding field name override, but got ${overrideNames.length}")
          fields = fields.zip(_geometryFieldNames.get).map {
            case (field, overrideName) => field.copy(name = overrideName)
          }
        }
        // the encoding metadata is attached to the first encoded field only
        val metadata = new MetadataBuilder()
          .putString(FieldMetadataConstants.GeometryDefinitionKey, geometryInfo.toJson)
          .putString(FieldMetadataConstants.GeometryEncodingKey, encoding.typeString)
          .putString(FieldMetadataConstants.GeometryEncodingFieldsKey, fields.map(_.name).mkString(","))
          .build
        fields.head.copy(metadata = metadata) +: fields.drop(1)
      // No geometry columns when the encoding was dropped or the feature schema has no geometry.
      case _ => Array.empty[StructField]
    }

    val timeFields = (_timeEncoding, featureSchema.time) match {
      case (Some(encoding), Some(timeInfo)) =>
        var fields = encoding.encoderFields(StructType(attributeFields), timeInfo.timeType)
        if (_timeFieldNames.isDefined) {
          val overrideNames = _timeFieldNames.get
          if (overrideNames.length != fields.length) throw new IllegalStateException(s"Expecting ${fields.length} values in time encoding field name override, but got ${overrideNames.length}")
          fields = fields.zip(_timeFieldNames.get).map {
            case (field, overrideName) => field.copy(name = overrideName)
          }
        }
        // the encoding metadata is attached to the first encoded field only
        val metadata = new MetadataBuilder()
          .putString(FieldMetadataConstants.TimeDefinitionKey, timeInfo.toJson)
          .putString(FieldMetadataConstants.TimeEncodingKey, encoding.typeString)
          .putString(FieldMetadataConstants.TimeEncodingFieldsKey, fields.map(_.name).mkString(","))
          .build
        fields.head.copy(metadata = metadata) +: fields.drop(1)
      case _ => Array.empty[StructField]
    }

    // With 3 attributes, 2 geometry fields and 1 time field, the indexes are 0-2 for attributes,
    // 3-4 for geometry and 5 for time.
    DataFrameSchemaInfo(StructType(attributeFields ++ geometryFields ++ timeFields), geometryFields, timeFields)
  }

  private def getDataFrameRows(schemaInfo: DataFrameSchemaInfo) = {
    // This repeats the schema's condition so that the row width always matches the schema width.
    val hasGeometry = features.featureSchema.geometry.isDefined && _geometryEncoding.isDefined
    val hasTime = features.featureSchema.time.isDefined && _timeEncoding.isDefined

    val numAttributes = features.featureSchema.attributes.length
    val numGeometryFields = if (hasGeometry) schemaInfo.geometryFields.length else 0
    val numTimeFields = if (hasTime) schemaInfo.timeFields.length else 0
    val totalNumFields = numAttributes + numGeometryFields + numTimeFields

    val geometryEncoder = _geometryEncoding match {
      case Some(encoding) if hasGeometry =>
        // indexOf finds the same StructField objects stored in schemaInfo, including the head
        // field copied with metadata.
        val fieldIndexes = schemaInfo.geometryFields.map(schemaInfo.schema.indexOf(_))
        encoding.newEncoder(schemaInfo.schema, features.featureSchema.geometryType.get, fieldIndexes)
      // null only when hasGeometry is false, and encode is called only under that same flag.
      case _ => null
    }

    val timeEncoder = _timeEncoding match {
      case Some(encoding) if hasTime =>
        val fieldIndexes = schemaInfo.timeFields.map(schemaInfo.schema.indexOf(_))
        encoding.newEncoder(schemaInfo.schema, features.featureSchema.timeType.get, fieldIndexes)
      case _ => null
    }

    // Computed once outside the map, so each task only runs a contains check per attribute.
    val dateAttributeIndices = features.featureSchema.attributes
      .filter(_.dataType == AttributeDataType.Date)
      .map(attribute => features.featureSchema.attributeIndex(attribute.name))

    features.map { feature =>
      val row = Array.ofDim[Any](totalNumFields)

      var i = 0
      while (i < numAttributes) {
        val rawValue = feature(i)
        // date attributes are converted to SQL timestamps
        row.update(i, {
          if (dateAttributeIndices.contains(i)) {
            rawValue match {
              // A Long is taken as epoch milliseconds. Values of any other type, null included,
              // pass through unchanged.
              case long: Long => new Timestamp(long)
              case date: Date => new Timestamp(date.getTime)
              case _ => rawValue
            }
          } else
            rawValue
        })
        i += 1
      }

      // Encoders fill only their own slots past the attribute columns, which are already written.
      if (hasGeometry) {
        geometryEncoder.encode(feature.geometry, row)
      }

      if (hasTime) {
        timeEncoder.encode(feature.time, row)
      }

      Row.fromSeq(row)
    }
  }

  case class DataFrameSchemaInfo(schema: StructType, geometryFields: Array[StructField], timeFields: Array[StructField])
}
