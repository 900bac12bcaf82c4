/*
 * Tags data passed between sources and formats with a pipe type. DataFrame is the type declared
 * here, and `apply` wraps a DataFrame.
 */
package com.esri.arcgis.st.api.io

import org.apache.spark.sql.DataFrame

abstract class DataPipe(val pipeType: DataPipe.Type)

object DataPipe {

  trait Type

  object Type {
    case object DataFrame extends Type
  }

  def apply(df: DataFrame): DataFramePipe = DataFramePipe(df)
}
