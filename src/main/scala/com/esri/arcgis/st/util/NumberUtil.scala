package com.esri.arcgis.st.util

object NumberUtil {

  /** Division rounded up, e.g. ceilDiv(7, 2) is 4. */
  def ceilDiv(a: Int, b: Int): Int = -Math.floorDiv(-a, b)

  /** A number of any boxed type as a double. */
  def toDouble(value: Any): Double = value.asInstanceOf[Number].doubleValue()
}
