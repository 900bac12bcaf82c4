/*
 * Wraps a Spark DataFrame as a DataPipe tagged with the DataFrame pipe type.
 */
package com.esri.arcgis.st.api.io

import org.apache.spark.sql.DataFrame

case class DataFramePipe(df: DataFrame) extends DataPipe(DataPipe.Type.DataFrame)
