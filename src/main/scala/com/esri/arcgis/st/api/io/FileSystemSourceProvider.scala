/*
 * Names a file system kind, lists its properties and builds a FileSystemSource from property
 * values.
 */
package com.esri.arcgis.st.api.io

trait FileSystemSourceProvider {

  def name: String

  def properties: Seq[Property]

  def load(properties: Map[String, String]): FileSystemSource
}
