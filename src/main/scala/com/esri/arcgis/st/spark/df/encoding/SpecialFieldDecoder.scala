/*
 * Rebuilds one value of type T from fields of a Spark Row.
 */
package com.esri.arcgis.st.spark.df.encoding

import org.apache.spark.sql._

trait SpecialFieldDecoder[T] extends Serializable {
  def decode(row: Row):T
}
