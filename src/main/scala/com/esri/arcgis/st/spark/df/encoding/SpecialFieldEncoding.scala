/*
 * Pairs the output fields that an encoding adds with the encoders that fill them and the decoders
 * that read them back, chosen by a value subtype T.
 */
package com.esri.arcgis.st.spark.df.encoding

import org.apache.spark.sql.types._

trait SpecialFieldEncoding[V, T] extends Serializable {
  def typeString: String

  def newEncoder(schema: StructType, valueType: T, fieldIndexes: Array[Int]): SpecialFieldEncoder[V]

  def encoderFields(schema: StructType, valueType: T): Array[StructField]

  def newDecoder(schema: StructType, valueType: T, fieldIndexes: Array[Int]): SpecialFieldDecoder[V]
}
