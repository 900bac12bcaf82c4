/*
 * Adds implicit syntax so a SparkContext can read features and a FeatureSchemaRDD can be written
 * or printed, both through builders chosen by data source name. The path helpers split a
 * filesystem path into its parent directory, passed as the "path" option of the "filesystem"
 * source, and its last segment, used as the dataset name. A plain string map also converts
 * implicitly to RichProperties.
 */
package com.esri.arcgis.st

import com.esri.arcgis.st.api.io.Property
import com.esri.arcgis.st.spark.df.DataFrameUtil
import com.esri.arcgis.st.spark.df.encoding.GeometryEncoding
import com.esri.arcgis.st.spark.FeatureSchemaRDD
import org.apache.hadoop.fs.Path
import org.apache.spark.SparkContext
import org.apache.spark.sql.DataFrame

import scala.language.implicitConversions

package object io {

  implicit def mapToRichProperties(properties: Map[String, String]): RichProperties = new RichProperties(properties)

  implicit class SparkContextIOOps(sc: SparkContext) {
    object from {
      def apply(dataSourceName: String): DataSourceReadBuilder = new DataSourceReadBuilder(sc, dataSourceName)
      def df(df: DataFrame): FeatureSchemaRDD = DataFrameUtil.featureRDDBuilder(df).build()
      def path(path: String): FeatureSchemaRDD = {
        val fsPath = new Path(path)
        val dataStore = fsPath.getParent.toString
        val dataset = fsPath.getName
        // For "/data/in/roads" the store is "/data/in" and the dataset is "roads".
        sc.from("filesystem").option("path", dataStore).load(dataset, true)
      }
    }
  }

  implicit class FeatureSchemaRDDIOOps(features: FeatureSchemaRDD) {
    /**
     * Geometry is encoded as WKT text so it prints readably in the DataFrame.
     */
    def show(): Unit = DataFrameUtil.dataFrameBuilder(features).geometryEncoding(GeometryEncoding.Type.WKT).build().show()
    object to {
      def apply(dataSourceName: String): DataSourceWriteBuilder = new DataSourceWriteBuilder(features.sparkContext, dataSourceName, features)
      def df = DataFrameUtil.dataFrameBuilder(features).build()
      def file(path: String, format: String, overwrite: Boolean = false): Unit = {
        val fsPath = new Path(path)
        val dataStore = fsPath.getParent.toString
        val dataset = fsPath.getName
        // With overwrite false, the write uses the error-if-exists mode rather than replacing an
        // existing dataset.
        apply("filesystem")
          .option("path", dataStore)
          .option("fileformat", format)
          .writeMode(if (overwrite) Property.WriteModeOverwrite else Property.WriteModeErrorIfExists)
          .save(dataset)
      }
      /**
       * A shapefile write is a file write with format "shapefile".
       */
      def shapefile(path: String, overwrite: Boolean = false): Unit = file(path, "shapefile", overwrite)
    }
  }
}
