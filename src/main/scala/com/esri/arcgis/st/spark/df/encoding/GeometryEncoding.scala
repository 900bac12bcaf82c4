/*
 * Lists the supported geometry encodings and turns a name into the matching encoding object, which
 * converts Geometry values to and from row fields. Names are compared without regard to case, and
 * an unknown name throws IllegalArgumentException.
 */
package com.esri.arcgis.st.spark.df.encoding

import com.esri.arcgis.st.geometry.{Geometry, GeometryType}

trait GeometryEncoding extends SpecialFieldEncoding[Geometry, GeometryType]

object GeometryEncoding extends Serializable {

  sealed abstract class Type(val encoding: GeometryEncoding) {
    val typeString: String = encoding.typeString
  }

  object Type {
    def apply(typeString: String): Type =
      // Returns the first entry of values whose name matches, so the order of values decides which
      // one wins if two names collide.
      values.find(_.typeString.equalsIgnoreCase(typeString)).getOrElse(
        throw new IllegalArgumentException(s"'$typeString' is not a supported geometry encoding")
      )

    case object WKT extends Type(WellKnownTextEncoding)

    case object WKB extends Type(WellKnownBinaryEncoding)

    case object ShapeBuffer extends Type(ShapeBufferEncoding)

    case object EsriJSON extends Type(EsriJsonEncoding)

    case object GeoJSON extends Type(GeoJsonEncoding)

    val values = Seq(WKT, WKB, ShapeBuffer, EsriJSON, GeoJSON)
  }

  def apply(typeString: String): GeometryEncoding = Type(typeString).encoding
}
