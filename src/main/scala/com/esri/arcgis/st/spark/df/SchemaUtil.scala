/*
 * Converts between Spark StructFields and Attribute records in both directions. It maps each data
 * type and carries a field's tags as a JSON string under one metadata key. The Spark-to-Attribute
 * path parses that JSON back into tags, using the same json4s formats that wrote it. Unsupported
 * types give None in the Option variants and IllegalArgumentException elsewhere.
 */
package com.esri.arcgis.st.spark.df

import com.esri.arcgis.st.{Attribute, AttributeDataType, FeatureSchema, Tag}
import org.apache.spark.sql.types._
import org.json4s.native.JsonMethods.parse
import org.json4s.native.Serialization
import org.json4s.{Formats, jvalue2extractable, string2JsonInput}

object SchemaUtil {

  /**
   * Tag JSON is written by Serialization.write and read by extract under these same FeatureSchema
   * formats, so both directions agree.
   */
  implicit private val formats: Formats = FeatureSchema.formats

  private val AttributeTagsKey = "feature.attribute.tags"

  def sparkTypeToEsriType(field: StructField): Attribute = {
    sparkTypeToEsriTypeOpt(field).getOrElse(throw new IllegalArgumentException("Data type not supported"))
  }

  def sparkTypeToEsriTypeOpt(field: StructField): Option[Attribute] = {
    // A field without the tags key gets an empty tag list. A value that is not valid JSON for
    // Seq[Tag] makes parse or extract throw instead of yielding None.
    val tags = if (field.metadata.contains(AttributeTagsKey)) parse(field.metadata.getString(AttributeTagsKey)).extract[Seq[Tag]] else Seq.empty
    val attributeDataType = sparkTypeToEsriTypeOpt(field.dataType)
    // None here means only that the data type has no mapping, and the tags are parsed before that
    // is known.
    attributeDataType.map(Attribute(field.name, _, field.nullable, tags))
  }

  def sparkTypeToEsriTypeOpt(dataType: DataType): Option[AttributeDataType] = dataType match {
    case StringType => Option(AttributeDataType.String)
    case ByteType => Option(AttributeDataType.Int8)
    case ShortType => Option(AttributeDataType.Int16)
    case IntegerType => Option(AttributeDataType.Int32)
    case LongType => Option(AttributeDataType.Int64)
    case FloatType => Option(AttributeDataType.Float32)
    case DoubleType => Option(AttributeDataType.Float64)
    // Both map to Date, but Date maps back only to TimestampType, so a DateType column returns as
    // a timestamp after a round trip.
    case DateType | TimestampType => Option(AttributeDataType.Date)
    case BooleanType => Option(AttributeDataType.Boolean)
    case BinaryType => Option(AttributeDataType.Binary)
    // Decimal, array, struct, map and any other unlisted Spark type land here.
    case _ => Option.empty
  }

  def esriTagsToSparkMetadata(tags: Seq[Tag]): Metadata = {
    // With no tags no key is added, and reading such a field back yields Seq.empty.
    if (tags.isEmpty) Metadata.empty else
      new MetadataBuilder().putString(AttributeTagsKey, Serialization.write(tags)).build()
  }

  def esriTypeToSparkType(attribute: Attribute): StructField = {
    val metadata = esriTagsToSparkMetadata(attribute.tags)
    StructField(attribute.name, esriTypeToSparkType(attribute.dataType), attribute.nullable, metadata)
  }

  def esriTypeToSparkType(dataType: AttributeDataType): DataType = dataType match {
    case AttributeDataType.String => StringType
    case AttributeDataType.Int8 => ByteType
    case AttributeDataType.Int16 => ShortType
    case AttributeDataType.Int32 => IntegerType
    case AttributeDataType.Int64 => LongType
    case AttributeDataType.Float32 => FloatType
    case AttributeDataType.Float64 => DoubleType
    case AttributeDataType.Date => TimestampType
    case AttributeDataType.Boolean => BooleanType
    case AttributeDataType.Binary => BinaryType
    // Unlike the reverse mapping, an unlisted value throws here rather than returning an Option.
    case _ => throw new IllegalArgumentException("Data type not supported")
  }
}
