/*
 * Opens a directory on a Hadoop file system as a Spark data source and treats each subdirectory
 * directly under it as a dataset. The constructor resolves the base path, either straight from the
 * "path" property or through a named file system provider. It throws at once if that path does not
 * exist. Discovery stores each dataset's relative path in its definition; sample and load join
 * that path back onto the base path and hand off to the file format named in the definition. The
 * companion Provider builds the connection, read and write property lists, and ties each
 * extension's own properties to the choice of that extension.
 */
package com.esri.arcgis.st.io.fs

import java.io.IOException

import com.esri.arcgis.st.Feature
import com.esri.arcgis.st.api.io.DataPipe.Type
import com.esri.arcgis.st.api.io.Property.Options.List
import com.esri.arcgis.st.api.io.Property.Relevance.WhenPropertyIn
import com.esri.arcgis.st.api.io._
import com.esri.arcgis.st.io.ExtensionManager
import com.esri.arcgis.st.io.util.HiddenPathFilter
import org.apache.commons.logging.LogFactory
import org.apache.hadoop.fs.Path
import org.apache.spark.SparkContext

import scala.collection.mutable.ListBuffer

class FileSystemDataSource(sc: SparkContext, properties: Map[String, String]) extends DataSource {
  import FileSystemDataSource._
  private val log = LogFactory.getLog(getClass)

  /**
   * When "filesystem" is set, it takes precedence over a plain path. Both branches read "path"
   * with Map.apply, so a missing "path" throws NoSuchElementException.
   */
  private val basePath = properties.get(FileSystemPropertyKey) match {
    case Some(fileSystemName) => initializeFileSystemAndRewritePath(fileSystemName)
    case None => new Path(properties(PathPropertyKey))
  }
  /**
   * The file system is chosen by the path's scheme, so a rewritten path resolves to the isolated
   * file system that was configured in sc.hadoopConfiguration.
   */
  private val fs = basePath.getFileSystem(sc.hadoopConfiguration)
  // test that path could be resolved
  if (!fs.exists(basePath)) throw new IOException("Path does not exist or is not accessible: " + basePath)
  log.debug(s"Initialized with qualified path '$basePath'")

  def fileSystem = fs

  private def initializeFileSystemAndRewritePath(fileSystemName: String): Path = {
    log.debug(s"Initializing file system '$fileSystemName'")
    // An unknown name throws FileSystemNotFound before the Hadoop configuration is touched.
    val fileSystemProvider = ExtensionManager.findFileSystemSourceProvider(fileSystemName).getOrElse(throw new FileSystemNotFound(fileSystemName))
    val fileSystem = fileSystemProvider.load(properties)
    // Configuration has to run first, because the scheme it returns is then used to rewrite the
    // path that is resolved against the same configuration.
    val isolatedScheme = IsolatedFileSystemAdapter.configureAndIsolate(sc.hadoopConfiguration, fileSystem)
    val path = new Path(fileSystem.fileSystemRoot, properties(PathPropertyKey))
    IsolatedFileSystemAdapter.rewriteScheme(path, isolatedScheme)
  }

  /**
   * Only directories that pass HiddenPathFilter count as datasets; plain files at this level are
   * skipped.
   */
  override def discoverDatasetNames(): Seq[String] = fs.listStatus(basePath, HiddenPathFilter).filter(_.isDirectory).map(_.getPath.getName)

  override def discoverDatasetDefinition(name: String, properties: Map[String, String]): DatasetDefinition = {
    val datasetPath = new Path(basePath, name)
    // The definition is named after the last path component and keeps the given name as
    // "relativePath"; a failed discovery throws rather than returning an empty definition.
    FileFormatDiscovery.discover(sc, datasetPath, properties).map(p => DatasetDefinition(datasetPath.getName, p + ("relativePath" -> name))).getOrElse(throw new UnsupportedOperationException("Dataset discovery failed"))
  }

  private def fileFormat(formatName: String): FileFormat = {
    ExtensionManager.findFileFormatProvider(formatName).map(_.load).getOrElse(throw new FileFormatNotFound(formatName))
  }

  override def sample(datasetDefinition: DatasetDefinition, num: Int = 50): Array[Feature] = {
    // A missing format key throws NoSuchElementException, and an unregistered format throws
    // FileFormatNotFound.
    val format = fileFormat(datasetDefinition.properties(Property.FileFormatNamePropertyKey))
    // If "relativePath" is absent, the name is used instead. For example, discovering "a/b" yields
    // name "b" and relativePath "a/b", so sampling reads basePath/a/b, not basePath/b.
    val relativePath = datasetDefinition.properties.getOrElse("relativePath", datasetDefinition.name)
    val datasetPath = new Path(basePath, relativePath)
    log.debug(s"Sampling the file system dataset with path '$datasetPath'.")
    format.sample(sc, datasetPath, datasetDefinition.properties, num)
  }

  override def load(datasetDefinition: DatasetDefinition): DataPipe = {
    val format = fileFormat(datasetDefinition.properties(Property.FileFormatNamePropertyKey))
    val relativePath = datasetDefinition.properties.getOrElse("relativePath", datasetDefinition.name)
    val datasetPath = new Path(basePath, relativePath)
    log.debug(s"Loading file system dataset with path '$datasetPath'")
    format.read(sc, datasetPath, datasetDefinition.properties)
  }

  override def writeSupportedDataPipes(properties: Map[String, String]): Seq[Type] = {
    // Write support is looked up by the "fileformat" key of the given properties, not by a dataset
    // definition.
    fileFormat(properties(FileFormatPropertyKey)).writeSupportedDataPipes
  }

  override def save(pipe: DataPipe, datasetName: String, properties: Map[String, String]): Unit = {
    // The dataset name is joined directly onto the base path; no "relativePath" lookup happens
    // when saving.
    fileFormat(properties(FileFormatPropertyKey)).write(pipe, new Path(basePath, datasetName), properties)
  }
}

object FileSystemDataSource {
  val FileSystemPropertyKey = "filesystem"
  val PathPropertyKey = "path"
  val FileFormatPropertyKey = "fileformat"

  class Provider extends DataSourceProvider {
    private val log = LogFactory.getLog(getClass)

    override def name: String = "filesystem"

    override def connectionProperties: scala.collection.mutable.ListBuffer[Property] = {
      val properties = ListBuffer[Property]()
      properties += Property(PathPropertyKey, required = Property.Required.Always)

      // file systems
      val fileSystems = ExtensionManager.listFileSystemSourceProviders()
      // The options list every registered file system provider by name.
      properties += Property(FileSystemPropertyKey, options = List(fileSystems.map(_.name)))
      for (fileSystem <- fileSystems) {
        properties ++= fileSystem.properties.map {
          // Combining with "and" keeps each property's own relevance and also limits it to one
          // provider. A property of provider "x" applies only when "filesystem" is "x".
          p => p.copy(relevance = p.relevance and WhenPropertyIn(FileSystemPropertyKey, Seq(fileSystem.name)))
        }
      }

      properties
    }

    override def datasetReadProperties: scala.collection.mutable.ListBuffer[Property] = {
      val properties = ListBuffer[Property]()
      val fileFormats = ExtensionManager.listFileFormatProviders()
      // The read side requires a format choice and scopes each format's read properties in the
      // same way.
      properties += Property(FileFormatPropertyKey, required = Property.Required.Always, options = List(fileFormats.map(_.name)))
      for (fileFormat <- fileFormats) {
        properties ++= fileFormat.readProperties.map {
          p => p.copy(relevance = p.relevance and WhenPropertyIn(FileFormatPropertyKey, Seq(fileFormat.name)))
        }
      }
      properties
    }

    override def datasetWriteProperties: scala.collection.mutable.ListBuffer[Property] = {
      val properties = ListBuffer[Property]()
      val fileFormats = ExtensionManager.listFileFormatProviders()
      // The write list mirrors the read list but takes each format's write properties.
      properties += Property(FileFormatPropertyKey, required = Property.Required.Always, options = List(fileFormats.map(_.name)))
      for (fileFormat <- fileFormats) {
        properties ++= fileFormat.writeProperties.map {
          p => p.copy(relevance = p.relevance and WhenPropertyIn(FileFormatPropertyKey, Seq(fileFormat.name)))
        }
      }
      properties
    }

    /**
     * Construction runs the existence check, so this throws IOException when the path cannot be
     * reached.
     */
    override def load(sc: SparkContext, properties: Map[String, String]): DataSource = new FileSystemDataSource(sc, properties)
  }
}
