/*
 * Turns text field values into typed values: Spark primitive types, parser functions per attribute
 * type, and dates as epoch milliseconds. Date strings go through toEpochLong. It uses an explicit
 * format if one is given. Otherwise it reads a numeric string as epoch seconds or milliseconds.
 * Failing that, toDate tries ISO and then the built-in format list.
 */
package com.esri.arcgis.st.io.util

import com.esri.arcgis.st.AttributeDataType
import com.esri.arcgis.st.time.TimeFormat
import org.apache.spark.sql.types._
import org.joda.time.format.ISODateTimeFormat

import scala.util.Try

object ConversionUtil {

  // Date formats tried when no explicit format is given
  val SupportedDateFormats = Seq(
    "yyyy-MM-dd HH:mm:ss.SSS",
    "MM/dd/yy hh:mm:ss aa",
    "MM/dd/yy HH:mm:ss",
    "MM/dd/yy HH:mm"
  )

  /**
   * Empty input gives null. So do unparseable values and unmatched types, because Try swallows the
   * exception. For example, "abc" with IntegerType yields null rather than throwing.
   */
  def stringToPrimitiveDataType(value: String, dataType: DataType): Any = {
    if (value == null || value.length == 0) return null
    Try {
      dataType match {
        case StringType => value
        case ByteType => value.toByte
        case ShortType => value.toShort
        case IntegerType => value.toInt
        case LongType => value.toLong
        case FloatType => value.toFloat
        case DoubleType => value.toDouble
        case BooleanType => value.toBoolean
        case _ => null
      }
    }.getOrElse(null)
  }

  /**
   * The returned functions throw on malformed numbers, unlike stringToPrimitiveDataType. Only the
   * Date branch turns a failed parse into null. An unsupported type throws here, when the parser
   * is built, not when it is applied.
   */
  def stringToPrimitiveTypeParser(dataType: AttributeDataType, dateFormatStr: Option[String]): String => Any = {
    dataType match {
      case AttributeDataType.String => (value: String) => {
        value
      }
      case AttributeDataType.Int8 => (value: String) => {
        value.toByte
      }
      case AttributeDataType.Int16 => (value: String) => {
        value.toShort
      }
      case AttributeDataType.Int32 => (value: String) => {
        value.toInt
      }
      case AttributeDataType.Int64 => (value: String) => {
        value.toLong
      }
      case AttributeDataType.Date => (value: String) => {
        (toEpochLong(value, dateFormatStr): Option[Any]).orNull
      }
      case AttributeDataType.Float32 => (value: String) => {
        value.toFloat
      }
      case AttributeDataType.Float64 => (value: String) => {
        value.toDouble
      }
      case AttributeDataType.Boolean => (value: String) => {
        value.toBoolean
      }
      case _ => throw new UnsupportedOperationException(s"Cannot convert string to ${dataType.typeName}")
    }
  }

  def dataTypeFromPrimitiveStringType(stringType: String): Option[DataType] = {
    stringType match {
      case "double" => Some(DoubleType)
      case "string" => Some(StringType)
      // "integer" maps to LongType, so such values are read as 64-bit.
      case "integer" => Some(LongType)
      case _ => None
    }
  }

  /**
   * A non-empty explicit format is the only format tried. Without one, the numeric check runs
   * before any date format. So "20200101" parses as 20200101 epoch seconds, not as a calendar
   * date.
   */
  def toEpochLong(dateAsStr: String, format: Option[String]): Option[Long] = {
    format.filterNot(s => s == null || s.isEmpty).map { formatStr =>
      toDate(dateAsStr, Seq(formatStr)).map(_.getTime)
    }.getOrElse {
      // Long.MinValue marks a non-numeric string. A literal "-9223372036854775808" therefore falls
      // through to date parsing.
      val dateAsLong = toLong(dateAsStr, Long.MinValue) // Check if epoch as string
      if (dateAsLong != Long.MinValue)
        Option(toEpochLong(dateAsLong))
      else
        toDate(dateAsStr, SupportedDateFormats, tryISOFormat = true).map(_.getTime) // Check if ISO or any other supported format
    }
  }

  def toEpochLong(long: Long): Long = {
    // Determine if this is Epoch milli- or second-precision
    if (long <= 9999999999l) long * 1000 else long // Assumes any value > 9999999999 is the milli-second precision Epoch format.
  }

  /**
   * The ISO attempt parses in UTC, and its failure is ignored. If the format list also fails, the
   * result is None rather than an exception.
   */
  def toDate(dateAsStr: String, formats: Seq[String], tryISOFormat: Boolean = false): Option[java.util.Date] = {
    if (tryISOFormat) {
      try {
        return Option(new java.util.Date(ISODateTimeFormat.dateTimeParser().withZoneUTC().parseMillis(dateAsStr)))
      } catch {
        case _: Throwable =>
      }
    }
    try {
      Option(TimeFormat(formats: _*).parse(dateAsStr).toJavaDate)
    } catch {
      case _: Throwable => None
    }
  }

  def toLong(str: String, defaultValue: Long): Long = {
    Try {
      str.toLong
    }.getOrElse(defaultValue)
  }
}
