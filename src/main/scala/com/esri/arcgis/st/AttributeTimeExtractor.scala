package com.esri.arcgis.st

import java.time.ZonedDateTime
import java.util.Date

import com.esri.arcgis.st.io.util.ConversionUtil
import com.esri.arcgis.st.time.{Instant, Interval, Time, TimeFormat}

/** Derives a feature's time from its attributes; null when the values are missing or do not parse. */
trait AttributeTimeExtractor extends AttributeExtractor[Time]

object AttributeTimeExtractor {

  val FormatEpochMillis = "epochMillis"
  val FormatEpochSeconds = "epochSeconds"
  val FormatNativeType = "native"
  /** Epoch seconds or millis as text, ISO 8601 or ConversionUtil.SupportedDateFormats, in UTC. */
  val FormatArcGIS = "auto"

  case class InstantFromEpochMillis(fieldIndex: Int) extends AttributeTimeExtractor {
    override def extractOrNull(feature: Feature): Time = feature(fieldIndex) match {
      case n: Number => Instant(n.longValue)
      case d: Date => Instant(d)
      case _ => null
    }
  }

  case class InstantFromEpochSeconds(fieldIndex: Int) extends AttributeTimeExtractor {
    override def extractOrNull(feature: Feature): Time = feature(fieldIndex) match {
      case n: Number => Instant(math.round(n.doubleValue * 1000))
      case d: Date => Instant(d)
      case _ => null
    }
  }

  /** A Date attribute, held as a java.util.Date or as epoch millis. */
  case class InstantFromDate(fieldIndex: Int) extends AttributeTimeExtractor {
    override def extractOrNull(feature: Feature): Time = feature(fieldIndex) match {
      case d: Date => Instant(d)
      case l: Long => Instant(l)
      case _ => null
    }
  }

  case class InstantFromArcGISCompatDateFormat(fieldIndex: Int) extends AttributeTimeExtractor {
    override def extractOrNull(feature: Feature): Time = feature(fieldIndex) match {
      case null => null
      case d: Date => Instant(d)
      case v => ConversionUtil.toEpochLong(v.toString, None).map(Instant(_)).orNull
    }
  }

  /** The values of the fields at attributeOffsets, joined by TimeFormat.FieldSeparator, read by format. */
  case class InstantFromPatterns(format: TimeFormat, attributeOffsets: Array[Int]) extends AttributeTimeExtractor {
    override def extractOrNull(feature: Feature): Time =
      joinedValues(feature, attributeOffsets).flatMap(format.parseMatch).map(_._1).orNull
  }

  /** The first non-null result of the extractors, in order. */
  case class CompositeInstantExtractor(extractors: Seq[AttributeTimeExtractor]) extends AttributeTimeExtractor {
    override def extractOrNull(feature: Feature): Time =
      extractors.iterator.map(_.extractOrNull(feature)).find(_ != null).orNull
  }

  case class IntervalFromInstantExtractors(start: AttributeTimeExtractor, end: AttributeTimeExtractor) extends AttributeTimeExtractor {
    override def extractOrNull(feature: Feature): Time = {
      val startTime = start.extractOrNull(feature)
      val endTime = end.extractOrNull(feature)
      if (startTime == null || endTime == null) null else Interval(startTime.start, endTime.end)
    }
  }

  /** The span of the matching pattern's finest unit from the read instant, e.g. yyyy-MM gives that month. */
  case class IntervalFromInstant(format: TimeFormat, attributeOffsets: Array[Int]) extends AttributeTimeExtractor {
    override def extractOrNull(feature: Feature): Time =
      joinedValues(feature, attributeOffsets).flatMap(format.parseMatch).flatMap { case (start, pattern) =>
        TimeFormat.getPatternUnits(pattern).sortBy(_.ordinal).headOption.map { unit =>
          val end = ZonedDateTime.ofInstant(start.toJavaInstant, format.reference.zone).plus(1, unit)
          Interval(start, Instant(end.toInstant.toEpochMilli))
        }
      }.orNull
  }

  private def joinedValues(feature: Feature, attributeOffsets: Array[Int]): Option[String] = {
    val values = attributeOffsets.map(feature(_))
    if (values.contains(null)) None else Some(values.mkString(TimeFormat.FieldSeparator))
  }
}
