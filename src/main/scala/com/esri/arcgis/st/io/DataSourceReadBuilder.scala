package com.esri.arcgis.st.io

import com.esri.arcgis.st._
import com.esri.arcgis.st.api.io.{DataSource, Property}
import com.esri.arcgis.st.geometry._
import com.esri.arcgis.st.io.discovery.FieldMappingDiscoveryUtil
import com.esri.arcgis.st.spark.{FeatureSchemaRDD, GenericFeatureSchemaRDD}
import com.esri.arcgis.st.time.Interval
import org.apache.commons.logging.LogFactory
import org.apache.spark.SparkContext

import scala.collection.mutable

/**
  * The base builder for reading a dataset using a data store.
  *
  * @param sc             A Spark context.
  * @param dataSourceName The name of a registered data source.
  */
class DataSourceReadBuilder(sc: SparkContext, dataSourceName: String) {

  private val log = LogFactory.getLog(this.getClass)
  private val properties = mutable.HashMap[String, String]()
  /**
   * Built on first use, so it validates and loads with the options set at that moment. Options
   * added afterwards never reach this source. An unregistered name makes `.get` throw
   * NoSuchElementException.
   */
  private lazy val dataSource: DataSource = {
    val sourceProvider = ExtensionManager.findDataSourceProvider(dataSourceName).get
    PropertyValidator.validate(properties.toMap, sourceProvider.connectionProperties)
    sourceProvider.load(sc, properties.toMap)
  }

  /** Specify an option. */
  def option(key: String, value: String): this.type = {
    // Repeating a key replaces its value, so the last call wins.
    properties.put(key, value)
    this
  }

  /** Specify the path. */
  def path(path: String): this.type = option("path", path)

  /** Filter records based on a SQL where clause. */
  def where(predicate: String): this.type = option(Property.FilterWhereClausePropertyKey, predicate)

  /** Filter records to those intersecting the specified spatial extent. */
  def spatialExtent(envelope: MapEnvelope): DataSourceReadBuilder =
    option(Property.FilterSpatialExtentPropertyKey, envelope.toEsriJson)

  /** Filter records to those intersecting the specified temporal extent. */
  def temporalExtent(interval: Interval): DataSourceReadBuilder =
    option(Property.FilterTemporalExtentPropertyKey, interval.toString)

  /** Get the data source. */
  def loadDataSource(): DataSource = dataSource

  /**
    * Lists the names of datasets available in this data source.
    *
    * @return The names of datasets available in this data source.
    */
  def list(): Seq[String] = dataSource.discoverDatasetNames()

  /**
    * Discover the [[FeatureSchema]] of a dataset in this data source.
    *
    * @param dataSetName               The name of a dataset to discover the schema of.
    * @param discoverGeometryAndTime   A flag indicating whether geometry and time should also be discovered (`true`),
    *                                  or only non-spatiotemporal fields discovered (`false`). The default is `true`.
    * @return A [[FeatureSchema]] for the specified dataset.
    */
  def discoverFeatureSchema(dataSetName: String, discoverGeometryAndTime: Boolean = true): FeatureSchema = {
    // One immutable snapshot is used for both discovery and mapping, so both see the same options.
    val props = properties.toMap
    val dataSetDefinition = loadDataSource.discoverDatasetDefinition(dataSetName, props)
    val dataSetFeatureSchema = dataSetDefinition.toFeatureSchema
    if (discoverGeometryAndTime) {
      // Discovery runs on a small sample when the source supplies one, which avoids reading the
      // whole dataset.
      val sample = dataSource.sample(dataSetDefinition)
      // If the sample is empty, discovery falls back to the full dataset, which may cost as much
      // as a load.
      val sampleRDD = if (sample.isEmpty) DataPipeUtil.toFeatureRDD(dataSource.load(dataSetDefinition))
      else new GenericFeatureSchemaRDD(sc.parallelize(sample), dataSetFeatureSchema)
      val discoveredProperties = FieldMappingDiscoveryUtil.discoverGeometryAndTimeMappings(sampleRDD, props)
      val features = FieldMappingDiscoveryUtil.maybeApplyGeometryAndTimeMappings(sampleRDD, discoveredProperties)
      // The schema is taken after the discovered mappings are applied, so it can differ from the
      // dataset's raw definition.
      features.featureSchema
    } else {
      dataSetFeatureSchema
    }
  }

  /**
    * Loads a dataset from the specified data source and returns it as a [[FeatureSchemaRDD]].
    *
    * @param dataSetName               The name of a dataset to load.
    * @param discoverGeometryAndTime   A flag indicating whether geometry and time fields are specified using the standard
    *                                  properties (`false`), or should be discovered (`true`). The default is `true`.
    * @return A [[FeatureSchemaRDD]].
    */
  def load(dataSetName: String, discoverGeometryAndTime: Boolean = true): FeatureSchemaRDD = {
    val props = properties.toMap
    val definition = dataSource.discoverDatasetDefinition(dataSetName, props)
    val features = DataPipeUtil.toFeatureRDD(dataSource.load(definition))
    val discoveredProperties =
      // With discovery off, the caller's options go through unchanged and must name the geometry
      // and time fields themselves.
      if (discoverGeometryAndTime) FieldMappingDiscoveryUtil.discoverGeometryAndTimeMappings(features, props)
      else props
    // Options the source never read are only logged at debug level. A misspelled key does not stop
    // the load.
    val unusedKeys = definition.keysNotAccessed
    if (unusedKeys.nonEmpty) log.debug(s"Some properties may not have been used by the data source: ${unusedKeys.mkString(",")}")
    FieldMappingDiscoveryUtil.maybeApplyGeometryAndTimeMappings(features, discoveredProperties)
  }
}
