/*
 * Defines fixed string keys for a geometry and a time definition, their encoding and encoding
 * fields, plus a default field name for each; nothing here reads them.
 */
package com.esri.arcgis.st.spark.df

object FieldMetadataConstants {

  val GeometryDefinitionKey = "feature.geometry.definition"

  val GeometryEncodingKey = "feature.geometry.encoding"

  val GeometryEncodingFieldsKey = "feature.geometry.encoding.fields"

  val GeometryDefaultFieldName = "SHAPE"

  val TimeDefinitionKey = "feature.time.definition"

  val TimeEncodingKey = "feature.time.encoding"

  val TimeEncodingFieldsKey = "feature.time.encoding.fields"

  val TimeDefaultFieldName = "TIME"

}
