/*
 * Reads and writes Parquet through Spark on a standalone session. Reading loads the path and
 * applies an optional SQL where clause from the properties. Writing accepts only DataFrame pipes
 * and takes its save mode from the properties. The Provider registers the parquet extension with
 * no declared read or write properties.
 */
package com.esri.arcgis.st.io.fs.format

import com.esri.arcgis.st.api.io.{DataFramePipe, DataPipe, FileFormat, FileFormatProvider, Property}
import com.esri.arcgis.st.io.util.PropertyUtil
import com.esri.arcgis.st.spark.util.SparkSessionUtil
import org.apache.hadoop.fs.Path
import org.apache.spark.SparkContext

class ParquetFormat extends FileFormat {

  override def read(sc: SparkContext, path: Path, properties: Map[String, String]): DataPipe = {
    val spark = SparkSessionUtil.newStandaloneSparkSession()
    val df = spark.read
      .format("parquet")
      .option("path", path.toString)
      .load
    // Honor "where" clause
    val whereClause = properties.get(Property.FilterWhereClausePropertyKey).filterNot(str => str == null || str.isEmpty)
    // A clause such as "speed > 10" keeps only the matching rows. A missing, null or empty clause
    // returns the DataFrame unfiltered.
    val filteredDF = whereClause.map(df.where(_)).getOrElse(df)
    DataPipe(filteredDF)
  }

  override def write(pipe: DataPipe, path: Path, properties: Map[String, String]): Unit = {
    pipe match {
      case dfPipe: DataFramePipe =>
        // The save mode comes from the properties, so overwrite and append are controlled by the
        // caller.
        val writeMode = PropertyUtil.getWriteMode(properties)
        dfPipe.df.write
          .mode(writeMode)
          .format("parquet")
          .option("path", path.toString)
          .save()
      // Any other pipe type is rejected, which matches the single type listed in
      // writeSupportedDataPipes.
      case _ => throw new IllegalArgumentException(s"Unsupported pipe '${pipe.getClass}'")
    }
  }

  override def writeSupportedDataPipes: Seq[DataPipe.Type.DataFrame.type] = Seq(DataPipe.Type.DataFrame)

}

object ParquetFormat {
  class Provider extends FileFormatProvider {
    override def name: String = "parquet"
    override def extensions: Seq[String] = Seq("parquet")
    override def readProperties: Seq[Property] = Nil
    override def writeProperties: Seq[Property] = Nil
    override def load(): FileFormat = new ParquetFormat
  }
}
