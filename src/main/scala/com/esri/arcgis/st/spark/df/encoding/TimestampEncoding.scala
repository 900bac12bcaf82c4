/*
 * Converts time values to and from Spark timestamp columns: an instant uses one column, and an
 * interval uses a start column and an end column. encoderFields supplies the column definitions,
 * and newEncoder and newDecoder build small objects bound to column positions. Encoders write into
 * a mutable row array, and decoders read from a Row. Null or empty values leave the row cells
 * unchanged when encoding, and null cells decode to null.
 */
package com.esri.arcgis.st.spark.df.encoding

import java.util.Date

import com.esri.arcgis.st.spark.df.FieldMetadataConstants
import com.esri.arcgis.st.time.{Instant, Interval, Time, TimeType}
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._

object TimestampEncoding extends TimeEncoding {

  override def typeString: String = "timestamp"

  /**
   * Reads only the first index for an instant and the first two for an interval, so extra indexes
   * are ignored.
   */
  override def newDecoder(schema: StructType, valueType: TimeType, fieldIndexes: Array[Int]): SpecialFieldDecoder[Time] = {
    valueType match {
      case TimeType.Instant => new InstantFromTimestampDecoder(fieldIndexes.head)
      case TimeType.Interval => new IntervalFromTimestampsDecoder(fieldIndexes.head, fieldIndexes(1))
    }
  }

  override def encoderFields(schema: StructType, valueType: TimeType): Array[StructField] = valueType match {
    case TimeType.Instant => Array(StructField(FieldMetadataConstants.TimeDefaultFieldName, TimestampType, nullable = true))
    case TimeType.Interval => Array(StructField("START_TIME", TimestampType, nullable = true), StructField("END_TIME", TimestampType, nullable = true))
  }

  override def newEncoder(schema: StructType, valueType: TimeType, fieldIndexes: Array[Int]): SpecialFieldEncoder[Time] = {
    (valueType, fieldIndexes) match {
      // The array patterns require exactly one index for an instant and exactly two for an
      // interval. For example, (Instant, Array(3, 4)) falls through to the exception.
      case (TimeType.Instant, Array(fieldIndex)) => new InstantToTimestampEncoder(fieldIndex)
      case (TimeType.Interval, Array(startIndex, endIndex)) => new IntervalToTimestampsEncoder(startIndex, endIndex)
      case _ => throw new IllegalStateException("Cannot build encoder using the arguments provided")
    }
  }

  class InstantToTimestampEncoder(fieldIndex: Int) extends SpecialFieldEncoder[Time] {
    override def encode(value: Time, row: Array[Any]): Unit = {
      // When the value is null or empty, the cell keeps whatever the array already held.
      if (!Time.isNullOrEmpty(value)) row.update(fieldIndex, value.start.toSqlTimestamp)
    }
  }

  class IntervalToTimestampsEncoder(startIndex: Int, endIndex: Int) extends SpecialFieldEncoder[Time] {
    override def encode(value: Time, row: Array[Any]): Unit = {
      if (!Time.isNullOrEmpty(value)) {
        row.update(startIndex, value.start.toSqlTimestamp)
        row.update(endIndex, value.end.toSqlTimestamp)
      }
    }
  }

  class InstantFromTimestampDecoder(fieldIndex: Int) extends SpecialFieldDecoder[Time] {
    /**
     * A cell holding anything other than null, Long or Date throws a MatchError.
     */
    override def decode(row: Row): Time = row(fieldIndex) match {
      case null => null
      case dttm: Long => Instant(dttm)
      case dttm: Date => Instant(dttm)
    }
  }

  class IntervalFromTimestampsDecoder(startIndex: Int, endIndex: Int) extends SpecialFieldDecoder[Time] {
    override def decode(row: Row): Time = {
      val startInstant = row(startIndex) match {
        case null => null
        case dttm: Long => Instant(dttm)
        case dttm: Date => Instant(dttm)
      }
      val endInstant = row(endIndex) match {
        case null => null
        case dttm: Long => Instant(dttm)
        case dttm: Date => Instant(dttm)
      }
      // If either bound is null, the whole interval decodes as null rather than as a half-open
      // interval.
      if (startInstant != null && endInstant != null) Interval(startInstant, endInstant) else null
    }
  }
}
