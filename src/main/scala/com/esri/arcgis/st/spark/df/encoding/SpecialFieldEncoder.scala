/*
 * Writes one value of type T into a mutable array of row cells.
 */
package com.esri.arcgis.st.spark.df.encoding

trait SpecialFieldEncoder[T] extends Serializable {
  def encode(value: T, row: Array[Any]): Unit
}
