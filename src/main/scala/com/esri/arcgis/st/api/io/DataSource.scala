/*
 * Lists dataset names, describes a dataset as a DatasetDefinition and loads it as a DataPipe.
 * Unless overridden, sampling gives no features, no pipe types are writable and `save` throws
 * UnsupportedOperationException.
 */
package com.esri.arcgis.st.api.io

import com.esri.arcgis.st.Feature

trait DataSource {

  def discoverDatasetNames(): Seq[String]

  def discoverDatasetDefinition(name: String, properties: Map[String, String]): DatasetDefinition

  def load(datasetDefinition: DatasetDefinition): DataPipe

  def sample(datasetDefinition: DatasetDefinition, num: Int = 50): Array[Feature] = Array.empty

  def writeSupportedDataPipes(properties: Map[String, String]): Seq[DataPipe.Type] = Nil

  def save(pipe: DataPipe, datasetName: String, properties: Map[String, String]): Unit =
    throw new UnsupportedOperationException("Data source does not support writing")
}
