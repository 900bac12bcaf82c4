/*
 * Names a kind of data source, lists its connection, read and write properties (none by default)
 * and builds a DataSource from a SparkContext and properties.
 */
package com.esri.arcgis.st.api.io

import org.apache.spark.SparkContext

trait DataSourceProvider {

  def name: String

  def connectionProperties: Seq[Property] = Nil

  def datasetReadProperties: Seq[Property] = Nil

  def datasetWriteProperties: Seq[Property] = Nil

  def load(sc: SparkContext, properties: Map[String, String]): DataSource
}
