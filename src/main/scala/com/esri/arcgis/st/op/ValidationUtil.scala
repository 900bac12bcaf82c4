/*
 * Checks that every name is an attribute of the schema, throwing one IllegalArgumentException that
 * lists all missing names in the given order.
 */
package com.esri.arcgis.st.op

import com.esri.arcgis.st.FeatureSchema

object ValidationUtil {

  def requireFieldsExist(schema: FeatureSchema, names: Seq[String]): Unit = {
    val missing = names.filterNot(schema.attributeNames.contains)
    if (missing.nonEmpty) throw new IllegalArgumentException(s"Fields do not exist: ${missing.mkString(", ")}")
  }
}
