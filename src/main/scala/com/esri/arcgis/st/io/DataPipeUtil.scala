/*
 * Converts between data pipes and feature RDDs. A DataFrame pipe goes to or from a feature RDD
 * through DataFrameUtil builders, while a FeatureSchemaRDDPipe wraps the RDD unchanged.
 */
package com.esri.arcgis.st.io

import com.esri.arcgis.st.api.io.{DataFramePipe, DataPipe}
import com.esri.arcgis.st.spark.FeatureSchemaRDD
import com.esri.arcgis.st.spark.df.DataFrameUtil
import com.esri.arcgis.st.spark.df.encoding.GeometryEncoding

object DataPipeUtil {

  def toFeatureRDD(pipe: DataPipe): FeatureSchemaRDD = pipe match {
    // The DataFrame is rebuilt as features, with its schema, by DataFrameUtil's builder.
    case DataFramePipe(df) => DataFrameUtil.featureRDDBuilder(df).build()
    case FeatureSchemaRDDPipe(features) => features
  }

  /**
   * A DataFrame pipe takes the geometry encoding of PropertyConstants.GeometryEncoding and drops
   * geometry or time when PropertyConstants.DropGeometry or DropTime is true.
   */
  def toDataPipe(features: FeatureSchemaRDD, pipeType: DataPipe.Type, properties: scala.collection.Map[String, String]): DataPipe = pipeType match {
    case DataPipe.Type.DataFrame =>
      val builder = DataFrameUtil.dataFrameBuilder(features)
      // The property value is handed to GeometryEncoding.Type by name.
      properties.get(PropertyConstants.GeometryEncoding).foreach(e => builder.geometryEncoding(GeometryEncoding.Type(e)))
      // String.toBoolean accepts only true or false, in any case, and throws on any other value.
      if (properties.get(PropertyConstants.DropGeometry).exists(_.toBoolean)) builder.dropGeometry()
      if (properties.get(PropertyConstants.DropTime).exists(_.toBoolean)) builder.dropTime()
      DataFramePipe(builder.build())
    // This case matches the pipe type value of FeatureSchemaRDDPipe, so the features pass through
    // untouched.
    case FeatureSchemaRDDPipe.pipeType => FeatureSchemaRDDPipe(features)
  }
}
