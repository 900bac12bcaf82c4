/*
 * Exposes Hive tables as data sources. The nested Provider builds a standalone Spark session with
 * Hive support, points it at the given metastore URIs, switches it to the requested database and
 * wraps it in a HiveDataSource. Table listing, schema discovery and loading all run against that
 * session's current database. Schema discovery and loading both read tables through
 * getTableAsDataFrame.
 */
package com.esri.arcgis.st.io

import com.esri.arcgis.st.api.io.{DataPipe, DataFramePipe, DatasetDefinition, Property}
import com.esri.arcgis.st.api.io.{DataSource, DataSourceProvider}
import com.esri.arcgis.st.spark.util.SparkSessionUtil
import org.apache.commons.logging.LogFactory
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.spark.SparkContext
import org.apache.spark.sql.SparkSession

/**
  * Provides access to Hive tables.
  *
  * @param sparkWithHive Spark session with Hive
  */
class HiveDataSource(sparkWithHive: SparkSession) extends DataSource {

  private val log = LogFactory.getLog(getClass)

  override def discoverDatasetNames(): Seq[String] = {
    // Collects the names to the driver from the "tableName" column of the "show tables" output.
    sparkWithHive.sql("show tables").select("tableName").rdd.map(_.getString(0)).collect
  }

  private def getTableAsDataFrame(name: String) = {
    try {
      sparkWithHive.table(name)
    } catch {
      // The exact cause class is compared, so a subclass of ClassNotFoundException is not logged;
      // every exception is still rethrown.
      case e: RuntimeException if e.getCause != null && e.getCause.getClass == classOf[ClassNotFoundException] =>
        val missingClass = e.getCause.getMessage
        log.error(s"Unable to find the format class '$missingClass' defined in Hive table '$name'.")
        throw e
    }
  }

  override def discoverDatasetDefinition(name: String, properties: Map[String, String]): DatasetDefinition = {
    val schema = getTableAsDataFrame(name).schema
    // Types are Spark type names, such as "integer" or "string".
    DatasetDefinition(name).fieldNames(schema.fieldNames).fieldTypes(schema.fields.map(_.dataType.typeName))
  }

  override def load(datasetDefinition: DatasetDefinition): DataPipe = {
    new DataFramePipe(getTableAsDataFrame(datasetDefinition.name))
  }

}

object HiveDataSource {

  class Provider extends DataSourceProvider {

    override def name: String = "hive"

    override def connectionProperties: Seq[Property] = Seq(
      Property("metaStoreUris",required = Property.Required.Always),
      Property("database",required = Property.Required.Always)
    )

    override def load(sc: SparkContext, properties: Map[String, String]): DataSource = {
      properties.require("metaStoreUris", "database")
      val metaStoreUris = properties("metaStoreUris")
      val database = properties("database")
      val sparkWithHive = SparkSessionUtil.newStandaloneSparkSession(SparkSession.builder()
        .enableHiveSupport()
        .config(HiveConf.ConfVars.METASTOREURIS.varname, metaStoreUris))
      // quote the database name as an identifier
      sparkWithHive.sql(s"use `${database.replace("`", "``")}`")
      new HiveDataSource(sparkWithHive)
    }
  }

}
