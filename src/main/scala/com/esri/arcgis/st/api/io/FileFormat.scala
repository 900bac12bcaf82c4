/*
 * Reads a file path as a DataPipe under given properties. Writing throws
 * UnsupportedOperationException and no pipe types are writable unless overridden. By default
 * `discoverProperties` returns None and `sample` an empty array.
 */
package com.esri.arcgis.st.api.io

import com.esri.arcgis.st.Feature
import org.apache.hadoop.fs.Path
import org.apache.spark.SparkContext

trait FileFormat {

  def read(sc: SparkContext, path: Path, properties: Map[String, String]): DataPipe

  def write(pipe: DataPipe, path: Path, properties: Map[String, String]): Unit =
    throw new UnsupportedOperationException("File format does not support writing")

  def writeSupportedDataPipes: Seq[DataPipe.Type] = Nil

  def discoverProperties(sc: SparkContext, path: Path, properties: Map[String, String]): Option[Map[String, String]] = None

  def sample(sc: SparkContext, path: Path, properties: Map[String, String], num: Int = 50): Array[Feature] = Array.empty
}
