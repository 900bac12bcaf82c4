package com.esri.arcgis.st

import com.esri.arcgis.st.geometry.{Geometry, GeometryFormat}

/** Makes a geometry from the attributes at the given indexes, read with the given format. */
class FieldFormatGeometryExtractor(format: GeometryFormat, indexes: Array[Int]) extends AttributeExtractor[Geometry] {
  override def extractOrNull(feature: Feature): Geometry = format.parseOrNull(feature.attributes, indexes)
}
