/*
 * Converts a DataFrame into a FeatureSchemaRDD of Features. The schema is read first to build a
 * FeatureSchema: columns used for geometry or time decoding are set aside, and the remaining
 * columns become attributes. Field metadata then names the geometry and time encodings.
 * getFeatures resolves column positions and decoders once on the driver, then maps each row to a
 * Feature with an attribute array and optional geometry and time.
 */
package com.esri.arcgis.st.spark.df

import com.esri.arcgis.st.spark.df.FieldMetadataConstants._
import com.esri.arcgis.st.spark.{FeatureSchemaRDD, GenericFeatureSchemaRDD}
import com.esri.arcgis.st.spark.df.encoding.{GeometryEncoding, SpecialFieldDecoder, TimeEncoding}
import com.esri.arcgis.st.geometry.{Geometry, GeometryType}
import com.esri.arcgis.st.time.{Time, TimeType}
import com.esri.arcgis.st.{Feature, FeatureSchema}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.DataFrame

class FeatureSchemaRDDBuilder(df: DataFrame) {

  /**
   * The schema must come first, because getFeatures takes its attribute list and its geometry and
   * time info from it.
   */
  def build(): FeatureSchemaRDD = {
    val featureSchema = asFeatureSchema
    val features = getFeatures(featureSchema, getGeometryEncoding, getTimeEncoding)
    new GenericFeatureSchemaRDD(features, featureSchema)
  }

  /**
    * Generates a [[FeatureSchema]] object from this [[DataFrame]]'s [[org.apache.spark.sql.types.StructType StructType]].
    *
    * @return [[FeatureSchema]]
    */
  private def asFeatureSchema: FeatureSchema = {
    val dataFrameSchema = df.schema
    val geometryInfo = DataFrameUtil.getGeometryInfo(df)
    val geometryFields = DataFrameUtil.getGeometryDecoderFields(df)
    val timeInfo = DataFrameUtil.getTimeInfo(df)
    val timeFields = DataFrameUtil.getTimeDecoderFields(df)
    val specialFields = geometryFields ++ timeFields
    // Columns used for decoding never become attributes, and a column whose Spark type gets None
    // from sparkTypeToEsriTypeOpt is dropped. For columns id, shape and name, where shape is a
    // geometry decoder field, the attributes are id and name.
    val attributes = dataFrameSchema.filterNot(f => specialFields.contains(f.name))
      .map(field => SchemaUtil.sparkTypeToEsriTypeOpt(field))
      .filter(_.isDefined).flatten
    new FeatureSchema(attributes, geometryInfo, timeInfo)
  }

  private def getGeometryEncoding: Option[GeometryEncoding] = {
    // The first field whose metadata holds the key decides the encoding. With no such field the
    // result is None.
    df.schema.find(f => f.metadata.contains(GeometryEncodingKey))
      .map(field => GeometryEncoding(field.metadata.getString(GeometryEncodingKey)))
  }

  private def getGeometryDecoder(geometryType: GeometryType): Option[SpecialFieldDecoder[Geometry]] = {
    getGeometryEncoding.map { encoding =>
      val geometryDecoderFields = DataFrameUtil.getGeometryDecoderFields(df)
      val schema = df.schema
      // Names are turned into column positions so the decoder can read rows by index.
      // StructType.fieldIndex throws if a name is absent.
      val fieldIndexes = geometryDecoderFields.map(schema.fieldIndex).toArray
      encoding.newDecoder(df.schema, geometryType, fieldIndexes)
    }
  }

  private def getTimeEncoding: Option[TimeEncoding] = {
    df.schema.find(_.metadata.contains(TimeEncodingKey))
      .map(field => TimeEncoding(field.metadata.getString(TimeEncodingKey)))
  }

  private def getTimeDecoder(timeType: TimeType): Option[SpecialFieldDecoder[Time]] = {
    getTimeEncoding.map { encoding =>
      val timeDecoderFields = DataFrameUtil.getTimeDecoderFields(df)
      val schema = df.schema
      val fieldIndexes = timeDecoderFields.map(schema.fieldIndex).toArray
      encoding.newDecoder(df.schema, timeType, fieldIndexes)
    }
  }

  /**
    * Converts [[DataFrame]] to a [[org.apache.spark.rdd.RDD RDD]] of [[Feature]].
    *
    * @param featureSchema    [[FeatureSchema]]
    * @param geometryEncoding if defined, geometry column is encoded
    * @param timeEncoding     if defined, time field is encoded
    * @return [[org.apache.spark.rdd.RDD RDD]] of [[Feature]]
    */
  private def getFeatures(featureSchema: FeatureSchema, geometryEncoding: Option[GeometryEncoding],
                          timeEncoding: Option[TimeEncoding]): RDD[Feature] = {
    // Geometry is decoded only when the schema has geometry info and some field names an encoding.
    // Otherwise each Feature gets null geometry.
    val hasGeometry = featureSchema.geometry.isDefined && geometryEncoding.isDefined
    val hasTime = featureSchema.time.isDefined && timeEncoding.isDefined
    val numAttributes = featureSchema.attributes.length
    // Positions are computed once, outside the row loop. For attributes id and name taken from
    // columns id, shape and name, this gives [0, 2].
    val attributeIndexes = featureSchema.attributes.map(a => df.schema.fieldIndex(a.name)).toArray
    val geometryDecoder = featureSchema.geometryType.flatMap(getGeometryDecoder).orNull
    // A missing decoder becomes null, and the closure reads each decoder only under its
    // hasGeometry or hasTime flag.
    val timeDecoder = featureSchema.timeType.flatMap(getTimeDecoder).orNull

    df.rdd.map { row =>
      val attributes = {
        val buffer = new Array[Any](numAttributes)
        var i = 0
        while (i < buffer.length) {
          // Copies each attribute's column by name, skipping the columns that have no attribute.
          buffer(i) = row(attributeIndexes(i))
          i += 1
        }
        buffer
      }
      val geometry: Geometry = if (hasGeometry) {
        geometryDecoder.decode(row)
      } else null
      val time: Time = if (hasTime) {
        timeDecoder.decode(row)
      } else null
      Feature(attributes, geometry, time)
    }
  }
}
