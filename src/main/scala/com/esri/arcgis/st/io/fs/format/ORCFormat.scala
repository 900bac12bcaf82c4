/*
 * Reads and writes ORC data through Spark, wrapping results as a DataPipe. Reading loads the whole
 * path and ignores the given properties, while writing accepts only DataFrame pipes and takes its
 * save mode from the properties. The nested Provider registers this format under the name and
 * extension "orc".
 */
package com.esri.arcgis.st.io.fs.format

import com.esri.arcgis.st.api.io.{DataFramePipe, DataPipe, FileFormat, FileFormatProvider, Property}
import com.esri.arcgis.st.io.util.PropertyUtil
import com.esri.arcgis.st.spark.util.SparkSessionUtil
import org.apache.hadoop.fs.Path
import org.apache.spark.SparkContext

class ORCFormat extends FileFormat {

  /**
   * No read properties are honored here, not even a where clause.
   */
  override def read(sc: SparkContext, path: Path, properties: Map[String, String]): DataPipe = {
    // The SparkContext argument is unused; the session comes from SparkSessionUtil instead.
    val spark = SparkSessionUtil.newStandaloneSparkSession()
    DataPipe(spark.read
      .format("orc")
      .option("path", path.toString)
      .load)
  }

  override def write(pipe: DataPipe, path: Path, properties: Map[String, String]): Unit = {
    pipe match {
      case dfPipe: DataFramePipe =>
        // The save mode is taken from the properties via PropertyUtil.getWriteMode, and the target
        // path is passed as an option, so save() takes no argument.
        dfPipe.df.write
          .mode(PropertyUtil.getWriteMode(properties))
          .format("orc")
          .option("path", path.toString)
          .save()
      // Only DataFrame pipes can be written, matching writeSupportedDataPipes.
      case _ => throw new IllegalArgumentException(s"Unsupported pipe '${pipe.getClass}'")
    }
  }

  override def writeSupportedDataPipes: Seq[DataPipe.Type.DataFrame.type] = Seq(DataPipe.Type.DataFrame)

}

object ORCFormat {
  class Provider extends FileFormatProvider {
    override def name: String = "orc"
    override def extensions: Seq[String] = Seq("orc")
    /**
     * Empty, which matches read ignoring its properties.
     */
    override def readProperties: Seq[Property] = Nil
    override def load(): FileFormat = new ORCFormat
  }
}
