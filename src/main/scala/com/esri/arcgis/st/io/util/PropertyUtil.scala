package com.esri.arcgis.st.io.util

import com.esri.arcgis.st.FeatureSchema
import com.esri.arcgis.st.api.io.Property
import com.esri.arcgis.st.json.JsonLike
import org.apache.spark.sql.SaveMode

object PropertyUtil {

  /** The save mode named by Property.WriteMode, ignoring case; error-if-exists when unset. */
  def getWriteMode(properties: Map[String, String]): SaveMode = properties.get(Property.WriteMode).map { mode =>
    SaveMode.values.find(_.name.equalsIgnoreCase(mode)).getOrElse(throw new IllegalArgumentException(s"Unknown write mode '$mode'"))
  }.getOrElse(SaveMode.ErrorIfExists)

  /** The feature schema JSON of Property.FeatureSchemaPropertyKey; a null or empty value counts as absent. */
  def getFeatureSchema(properties: Map[String, String]): Option[FeatureSchema] =
    properties.get(Property.FeatureSchemaPropertyKey).filterNot(s => s == null || s.isEmpty).map(JsonLike[FeatureSchema](_))
}
