package com.esri.arcgis.st.json

import org.json4s.native.Serialization

/** Written and read with the `formats` of this package. */
trait JsonLike {
  def toJson(): String = Serialization.write(this)(formats)
}

object JsonLike {
  def apply[T: Manifest](json: String): T = Serialization.read[T](json)(formats, manifest[T])
}
