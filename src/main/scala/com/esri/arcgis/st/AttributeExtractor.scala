package com.esri.arcgis.st

/** Derives a value (a geometry, a time) from a feature's attributes; null when it cannot. */
trait AttributeExtractor[T] extends Serializable {
  def extractOrNull(feature: Feature): T
}
