/*
 * A file system to read from: its scheme and root, and a step that applies its settings to a
 * Hadoop Configuration.
 */
package com.esri.arcgis.st.api.io

import org.apache.hadoop.conf.Configuration

trait FileSystemSource {

  def configure(conf: Configuration): Unit

  def fileSystemScheme: String

  def fileSystemRoot: String
}
