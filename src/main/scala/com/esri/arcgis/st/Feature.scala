package com.esri.arcgis.st

import com.esri.arcgis.st.geometry.Geometry
import com.esri.arcgis.st.time.Time

/** A row of attribute values with an optional geometry and time; `id` names it when it stands for a bin. */
case class Feature(attributes: Array[Any], geometry: Geometry, time: Time, id: Any = null) {

  def apply(i: Int): Any = attributes(i)

  def getId: Any = id

  def cloneAttributes: Array[Any] = attributes.clone()

  def copyFeature(attributes: Array[Any] = attributes, geometry: Geometry = geometry, time: Time = time): Feature =
    copy(attributes = attributes, geometry = geometry, time = time)
}

object Feature {
  /** For attribute arrays typed Object[] on the Java side; at run time both are the same array. */
  def apply(attributes: Array[AnyRef], geometry: Geometry, time: Time): Feature =
    new Feature(attributes.asInstanceOf[Array[Any]], geometry, time)
}
