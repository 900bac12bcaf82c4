/*
 * Time encoding that packs an Instant or an Interval into one nullable binary column as big-endian
 * millisecond longs. encoderFields declares that column. newEncoder and newDecoder pick a class by
 * TimeType and bind it to the first index in fieldIndexes, so the caller must pass the index of
 * that column. Encoders write into an output row array, and decoders read from a Spark Row.
 */
package com.esri.arcgis.st.spark.df.encoding

import java.nio.ByteBuffer

import com.esri.arcgis.st.spark.df.FieldMetadataConstants
import com.esri.arcgis.st.time.{Instant, Interval, Time, TimeType}
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._

// Stores instants as 8 bytes (one long) and intervals as 16 bytes (start, then end) in a binary field.
object PackedLongsTimeEncoding extends TimeEncoding {
  override def typeString: String = "packedlongs"

  override def newDecoder(schema: StructType,
                          valueType: TimeType,
                          fieldIndexes: Array[Int]): SpecialFieldDecoder[Time] = {
    valueType match {
      case TimeType.Instant => new PackedInstantDecoder(fieldIndexes.head)
      case TimeType.Interval => new PackedIntervalDecoder(fieldIndexes.head)
    }
  }

  /**
   * Schema and valueType are ignored, because instants and intervals both use the same single
   * binary field.
   */
  override def encoderFields(schema: StructType, valueType: TimeType): Array[StructField] = {
    Array(StructField(FieldMetadataConstants.TimeDefaultFieldName, BinaryType, nullable = true))
  }

  override def newEncoder(schema: StructType,
                          valueType: TimeType,
                          fieldIndexes: Array[Int]): SpecialFieldEncoder[Time] = {
    valueType match {
      case TimeType.Instant => new PackedInstantEncoder(fieldIndexes.head)
      case TimeType.Interval => new PackedIntervalEncoder(fieldIndexes.head)
    }
  }

  class PackedInstantDecoder(fieldIndex: Int) extends SpecialFieldDecoder[Time] {
    override def decode(row: Row): Time = {
      val bytes = row(fieldIndex)
      // A null cell or a cell that is not binary decodes to null instead of failing.
      if (bytes != null && bytes.isInstanceOf[Array[Byte]]) {
        val buffer = ByteBuffer.wrap(bytes.asInstanceOf[Array[Byte]])
        // Only an array of exactly 8 bytes is accepted. A 16-byte interval value, for example,
        // decodes to null here.
        if (buffer.capacity() == 8) {
          val start = buffer.getLong
          Instant(start)
        } else null
      } else null
    }
  }

  class PackedIntervalDecoder(fieldIndex: Int) extends SpecialFieldDecoder[Time] {
    override def decode(row: Row): Time = {
      val bytes = row(fieldIndex)
      if (bytes != null && bytes.isInstanceOf[Array[Byte]]) {
        val buffer = ByteBuffer.wrap(bytes.asInstanceOf[Array[Byte]])
        // Start is read before end, which matches the order in which the interval encoder writes
        // them.
        if (buffer.capacity() == 16) {
          val start = buffer.getLong
          val end = buffer.getLong
          Interval(Instant(start), Instant(end))
        } else null
      } else null
    }
  }

  class PackedInstantEncoder(fieldIndex: Int) extends SpecialFieldEncoder[Time] {
    override def encode(value: Time, row: Array[Any]): Unit = {
      value match {
        // Null, empty or non-Instant values fall through to the empty case and leave
        // row(fieldIndex) untouched.
        case instant: Instant if !Time.isNullOrEmpty(instant) =>
          val buffer = ByteBuffer.allocate(8)
          buffer.putLong(instant.milliseconds)
          row(fieldIndex) = buffer.array()
        case _ =>
      }
    }
  }

  class PackedIntervalEncoder(fieldIndex: Int) extends SpecialFieldEncoder[Time] {
    override def encode(value: Time, row: Array[Any]): Unit = {
      value match {
        // As with the instant encoder, only a non-empty Interval is written, producing 16 bytes:
        // the start millis followed by the end millis.
        case interval: Interval if !Time.isNullOrEmpty(interval) =>
          val buffer = ByteBuffer.allocate(16)
          buffer.putLong(interval.start.milliseconds)
          buffer.putLong(interval.end.milliseconds)
          row(fieldIndex) = buffer.array()
        case _ =>
      }
    }
  }

}
