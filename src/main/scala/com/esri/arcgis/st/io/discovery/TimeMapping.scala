/*
 * Describes how a record's time is read: a time type, an optional time reference and per-field
 * parsing patterns. The companion builds instant or interval mappings from field-to-pattern maps,
 * wrapping each pattern in a one-element Seq. Both directions of JSON conversion use json4s with
 * the shared formats from com.esri.arcgis.st.json.
 */
package com.esri.arcgis.st.io.discovery

import com.esri.arcgis.st.json.JsonLike
import com.esri.arcgis.st.time.{TimeReference, TimeType}
import org.json4s.native.Serialization

object TimeMapping {

  /**
    * Constructs a TimeMapping from JSON string
    * @param jsonString JSON string
    * @return TimeMapping
    */
  def apply(jsonString: String): TimeMapping = {
    import com.esri.arcgis.st.json.formats
    // Uses the same imported formats as toJson, so both directions apply the same serialization
    // rules.
    Serialization.read[TimeMapping](jsonString)
  }

  def instant(formats: Map[String, String], timeReference: Option[TimeReference] = None): TimeMapping = {
    val pairTupledToFieldMapping: ((String, String)) => FieldMapping = {
      case (field, pattern) => FieldMapping(field, Option(Seq(pattern)))
    }
    // An empty map still yields Some(empty Seq), not None. Field order follows the Map's iteration
    // order; for example Map("ts" -> "yyyy-MM-dd") gives one FieldMapping("ts",
    // Some(Seq("yyyy-MM-dd"))).
    val mappings = formats map pairTupledToFieldMapping
    TimeMapping(TimeType.Instant, timeReference, Option(mappings.toSeq))
  }

  def interval(startFormats: Map[String, String], endFormats: Map[String, String], timeReference: Option[TimeReference] = None): TimeMapping = {
    val pairTupledToStartFieldMapping: ((String, String)) => FieldMapping = {
      case (field, pattern) => FieldMapping(field, Option(Seq(pattern)), Option("start"))
    }
    val pairTupledToEndFieldMapping: ((String, String)) => FieldMapping = {
      case (field, pattern) => FieldMapping(field, Option(Seq(pattern)), Option("end"))
    }
    val startMappings = startFormats map pairTupledToStartFieldMapping
    val endMappings = endFormats map pairTupledToEndFieldMapping
    // Start entries precede end entries. Mapping a Map to FieldMapping gives a plain Iterable, so
    // a field in both maps appears twice, tagged "start" and "end".
    TimeMapping(TimeType.Interval, timeReference, Option((startMappings ++ endMappings).toSeq))
  }
}

/**
  * @param timeType Time mapping type
  * @param timeReference Time reference
  * @param fields Field mappings
  */
case class TimeMapping(timeType: TimeType,
                       timeReference: Option[TimeReference] = None,
                       fields: Option[Seq[FieldMapping]] = None) extends JsonLike {
  /**
    * Converts this TimeMapping to JSON string
    * @return JSON string
    */
  override def toJson: String = {
    import com.esri.arcgis.st.json.formats
    // The formats are passed explicitly rather than resolved implicitly.
    Serialization.write(this)(formats)
  }
}
