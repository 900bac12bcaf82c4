package com.esri.arcgis.st.io

import com.esri.arcgis.st.api.io.{DataSource, Property}
import com.esri.arcgis.st.spark.FeatureSchemaRDD
import org.apache.spark.SparkContext

import scala.collection.mutable

/**
  * The base builder for writing a dataset using a data store.
  *
  * @param sc             A Spark context.
  * @param dataSourceName The name of a registered data source.
  * @param features       The features to write.
  */
class DataSourceWriteBuilder(sc: SparkContext, dataSourceName: String, features: FeatureSchemaRDD) {

  private val properties = mutable.HashMap[String, String]()
  /**
   * The lookup is lazy, so a missing provider only surfaces on the first save, as
   * IllegalArgumentException.
   */
  private lazy val sourceProvider = ExtensionManager.findDataSourceProvider(dataSourceName)
    .getOrElse(throw new IllegalArgumentException(s"Unable to find data source named '$dataSourceName'"))
  /**
   * Connection options are validated once, when first built. Options added afterwards reach only
   * the write checks and the save call.
   */
  private lazy val dataSource: DataSource = {
    PropertyValidator.validate(properties.toMap, sourceProvider.connectionProperties)
    sourceProvider.load(sc, properties.toMap)
  }

  /** Specify an option. */
  def option(key: String, value: String): this.type = {
    properties.put(key, value)
    this
  }

  /** Specify the write mode. */
  def writeMode(writeMode: String): this.type = option(Property.WriteMode, writeMode)

  /**
    * Saves the features to the specified dataset in this data source.
    *
    * @param datasetName The name of the dataset to save.
    */
  def save(datasetName: String): Unit = {
    // Write options are re-checked on every save.
    PropertyValidator.validate(properties.toMap, sourceProvider.datasetWriteProperties)
    val supportedPipes = dataSource.writeSupportedDataPipes(properties.toMap)
    if (supportedPipes.isEmpty) throw new UnsupportedOperationException("Data source does not support writing")
    // The first supported pipe is always used, so the data source's ordering decides the format.
    val expectedDataPipe = DataPipeUtil.toDataPipe(features, supportedPipes.head, properties)
    dataSource.save(expectedDataPipe, datasetName, properties.toMap)
  }
}
