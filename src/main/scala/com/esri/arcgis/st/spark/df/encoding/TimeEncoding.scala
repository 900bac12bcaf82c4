/*
 * Registers the supported time encodings and looks one up by name without regard to case, so
 * "PACKEDLONGS" resolves to PackedLongsTimeEncoding. Unknown names throw IllegalArgumentException.
 */
package com.esri.arcgis.st.spark.df.encoding

import com.esri.arcgis.st.time.{Time, TimeType}

trait TimeEncoding extends SpecialFieldEncoding[Time, TimeType]

object TimeEncoding extends Serializable {

  sealed abstract class Type(val encoding: TimeEncoding) {
    val typeString: String = encoding.typeString
  }

  object Type {
    def apply(typeString: String): Type =
      values.find(_.typeString.equalsIgnoreCase(typeString)).getOrElse(
        throw new IllegalArgumentException(s"'$typeString' is not a supported time encoding")
      )

    case object Timestamps extends Type(TimestampEncoding)

    case object PackedLongs extends Type(PackedLongsTimeEncoding)

    /**
     * Lookup searches this list in order, so an encoding left out of it cannot be selected by
     * name.
     */
    val values = Seq(Timestamps, PackedLongs)
  }

  def apply(typeString: String): TimeEncoding = Type(typeString).encoding
}
