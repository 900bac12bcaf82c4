/*
 * Wraps a FeatureSchemaRDD as a DataPipe whose type is the singleton pipeType object.
 */
package com.esri.arcgis.st.io

import com.esri.arcgis.st.api.io.DataPipe
import com.esri.arcgis.st.spark.FeatureSchemaRDD

case class FeatureSchemaRDDPipe(features: FeatureSchemaRDD) extends DataPipe(FeatureSchemaRDDPipe.pipeType)

object FeatureSchemaRDDPipe {
  case object pipeType extends DataPipe.Type
}
