/*
 * Turns a TimeMapping into an AttributeTimeExtractor that reads a feature's time from its
 * attributes, choosing the path by time type. Instant mappings check that the fields exist; a
 * single field gets one extractor per listed format, wrapped in a composite when there are
 * several, while other field counts become one pattern extractor spanning all fields. Interval
 * mappings either split fields by their start and end roles into two instant extractors or read
 * all fields as one pattern. The time reference defaults to UTC when the mapping gives none.
 */
package com.esri.arcgis.st.io.discovery

import com.esri.arcgis.st._
import com.esri.arcgis.st.op.ValidationUtil.requireFieldsExist
import com.esri.arcgis.st.time.{TimeFormat, TimeReference, TimeType}
import org.apache.commons.logging.LogFactory

import scala.util.Try

/**
  * Provides methods for creating an AttributeTimeExtractor given a corresponding mapping.
  */
object TimeMappingUtil {
  
  private val log = LogFactory.getLog(getClass)

  /**
    * Provides an extractor that can process a feature's attributes into its corresponding time value.
    *
    * @param featureSchema {{{FeatureSchema}}} for the mapping's attributes/fields
    * @param mapping {{{TimeMapping}}} this method will create extractor for
    * @param ignoreInvalidMappings Whether epoch formats on unsupported field types are skipped instead of producing an error
    * @return the extractor for the given mapping
    */
  def getExtractor(featureSchema: FeatureSchema, mapping: TimeMapping, ignoreInvalidMappings: Boolean = false): AttributeTimeExtractor = {
    // The match has no default case, so a time type other than Instant or Interval raises a
    // MatchError.
    mapping.timeType match {
      case TimeType.Instant => instantExtractor(featureSchema, mapping, ignoreInvalidMappings)
      case TimeType.Interval => intervalExtractor(featureSchema, mapping, ignoreInvalidMappings)
    }
  }

  private def instantExtractor(featureSchema: FeatureSchema, mapping: TimeMapping, ignoreInvalidMappings: Boolean): AttributeTimeExtractor = {
    // A mapping with no fields passes this check with an empty name list and is then rejected by
    // the None case below.
    requireFieldsExist(featureSchema, mapping.fields.map(_.map(_.name)).getOrElse(Nil))
    val reference = mapping.timeReference.getOrElse(TimeReference.UTC)
    val extractors = mapping.fields match {
      // With a single field, a Seq of two formats, such as epoch millis and epoch seconds on a
      // numeric field, yields two extractors and therefore a composite below. An empty format Seq
      // yields none and reaches the error at the end.
      case Some(Seq(FieldMapping(name, Some(formats), _))) =>
        fromSingleFieldMapping(featureSchema, name, formats, reference, ignoreInvalidMappings)
      case Some(Seq(FieldMapping(name, None, _))) =>
        fromSingleFieldMapping(featureSchema, name, Seq("native"), reference, ignoreInvalidMappings)
      // Matches every field count other than exactly one, including an empty list, and always
      // yields exactly one extractor.
      case Some(mappings) =>
        fromMultiFieldMappings(featureSchema, mappings, reference)
      case None => throw new FieldMappingException("Mapping has no fields")
    }
    // Several extractors arise only from one field listing several formats.
    if (extractors.length > 1)
      AttributeTimeExtractor.CompositeInstantExtractor(extractors)
    else if (extractors.length == 1)
      extractors.head
    else {
      throw new FieldMappingException("Could not determine extraction method for the given mapping")
    }
  }

  private def intervalExtractor(featureSchema: FeatureSchema, mapping: TimeMapping, ignoreInvalidMappings: Boolean): AttributeTimeExtractor = {
    val reference = mapping.timeReference.getOrElse(TimeReference.UTC)
    mapping.fields match {
      // A single field carrying either role is enough to take this path. Fields with neither role
      // are then dropped from both halves.
      case Some(fields)
        if fields.exists(f => f.role.contains("start") || f.role.contains("end")) =>
        // Use two instant extractors with roles to assist identifying fields used for each
        val startMapping = mapping.copy(fields = Some(fields.filter(_.role.contains("start"))))
        val endMapping = mapping.copy(fields = Some(fields.filter(_.role.contains("end"))))
        // The get calls cannot fail, because both mappings were just built with Some. Both halves
        // must keep at least one field.
        if (startMapping.fields.get.isEmpty || endMapping.fields.get.isEmpty)
          throw new MappedTimeIntervalMissingRole
        // Each half runs the full instant logic, so each half may use one field with several
        // formats or several fields.
        val startInstantExtractor = instantExtractor(featureSchema, startMapping, ignoreInvalidMappings)
        val endInstantExtractor = instantExtractor(featureSchema, endMapping, ignoreInvalidMappings)
        AttributeTimeExtractor.IntervalFromInstantExtractors(startInstantExtractor, endInstantExtractor)
      case None => throw new FieldMappingException("Mapping has no fields")
      case Some(fields) =>
        // Treat all fields as a pattern
        val format = TimeFormat(
          formats = fields.map(_.formats.getOrElse(Nil).toArray).toArray,
          reference = reference)
        // Offsets follow the order of the fields, so offset i lines up with the format list of
        // field i in the array above.
        val attributeOffsets = featureSchema.attributeIndexes(fields.map(_.name)).toArray
        AttributeTimeExtractor.IntervalFromInstant(
          format = format,
          attributeOffsets = attributeOffsets)
    }
  }

  private def fromSingleFieldMapping(featureSchema: FeatureSchema, name: String, formats: Seq[String], reference: TimeReference,
                                     ignoreInvalidMappings: Boolean): Seq[AttributeTimeExtractor] = {
    val fieldIndex = featureSchema.attributeIndex(name)
    val dataType = featureSchema.attributes(fieldIndex).dataType
    val extractors = collection.mutable.ListBuffer[AttributeTimeExtractor]()
    // Each format is matched by equality against the named constants. Any string equal to none of
    // them is treated as a date pattern. The ignoreInvalidMappings flag only suppresses the two
    // epoch checks; the native, ArcGIS and pattern cases throw regardless of it.
    formats.foreach {
      case AttributeTimeExtractor.FormatEpochMillis =>
        if (isNumeric(dataType) || (dataType == AttributeDataType.Date)) {
          extractors += AttributeTimeExtractor.InstantFromEpochMillis(fieldIndex)
        }
        else if (!ignoreInvalidMappings)
          throw new UnsupportedDataTypeForFormat(AttributeTimeExtractor.FormatEpochMillis, dataType)
      case AttributeTimeExtractor.FormatEpochSeconds =>
        if (isNumeric(dataType) || (dataType == AttributeDataType.Date))
          extractors += AttributeTimeExtractor.InstantFromEpochSeconds(fieldIndex)
        else if (!ignoreInvalidMappings)
          throw new UnsupportedDataTypeForFormat(AttributeTimeExtractor.FormatEpochSeconds, dataType)
      case AttributeTimeExtractor.FormatNativeType =>
        // Native extraction reads the value as a date, so every non-Date field needs an explicit
        // format.
        if (dataType != AttributeDataType.Date)
          throw new MappedTimeFormatNeededForFieldType(name)
        extractors += AttributeTimeExtractor.InstantFromDate(fieldIndex)
      case AttributeTimeExtractor.FormatArcGIS =>
        if (isAlphanumeric(dataType) || (dataType == AttributeDataType.Date))
          extractors += AttributeTimeExtractor.InstantFromArcGISCompatDateFormat(fieldIndex)
        else
          throw new UnsupportedDataTypeForFormat(AttributeTimeExtractor.FormatArcGIS, dataType)
      case format =>
        // Numeric fields also pass this check, because isAlphanumeric counts them.
        if (!isAlphanumeric(dataType))
          throw new MappedTimeFormatFieldTypeNotValid(name)
        // A pattern that throws while being parsed, or that yields no time units, is rejected
        // alike as invalid.
        if (Try(TimeFormat.getPatternUnits(format)).getOrElse(Nil).isEmpty)
          throw new MappedTimeFormatInvalid(name, format)
        extractors += AttributeTimeExtractor.InstantFromPatterns(
          format = TimeFormat(formats = Seq(format), reference = reference),
          attributeOffsets = Array(fieldIndex))
      }
    extractors
  }
  
  private def fromMultiFieldMappings(featureSchema: FeatureSchema, mappings: Seq[FieldMapping], reference: TimeReference): Seq[AttributeTimeExtractor] = {
    // Each field contributes its own format list, an empty one when it has none. The resulting
    // arrays are index-aligned with the attribute offsets.
    Seq(AttributeTimeExtractor.InstantFromPatterns(
      format = TimeFormat(
        formats = mappings.map(_.formats.getOrElse(Nil).toArray).toArray,
        reference = reference),
      attributeOffsets = featureSchema.attributeIndexes(mappings.map(_.name)).toArray))
  }

  private def isNumeric(dataType: AttributeDataType): Boolean = dataType.isInstanceOf[NumericDataType]

  /**
   * True for numeric and String types, so it is a superset of isNumeric.
   */
  private def isAlphanumeric(dataType: AttributeDataType): Boolean = dataType match {
    case _: NumericDataType => true
    case AttributeDataType.String => true
    case _ => false
  }
}
