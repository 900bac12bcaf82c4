/*
 * Discovers plugin providers for data sources, file formats and file systems through the JDK
 * ServiceLoader, keeping one loader per requested provider type. Every lookup goes through
 * providers, which reloads that loader and builds the provider list again, so each call rescans
 * the classpath. The find methods match names ignoring case, and the get methods turn a missed
 * lookup into an exception. printDebug writes the discovered providers and their properties to
 * standard output.
 */
package com.esri.arcgis.st.io

import java.util.ServiceLoader

import com.esri.arcgis.st.api.io.{DataSourceProvider, FileFormatProvider, FileSystemSourceProvider}
import com.esri.arcgis.st.io.fs.{FileFormatNotFound, FileSystemNotFound}
import org.apache.commons.logging.LogFactory

import scala.collection.mutable
import scala.reflect.ClassTag
import scala.util.control.NonFatal

object ExtensionManager {

  private val log = LogFactory.getLog(ExtensionManager.getClass)

  /**
   * Keyed by the provider interface class, so each type keeps one ServiceLoader that later calls
   * reuse.
   */
  private val serviceLoaderMap = mutable.HashMap[Class[_], ServiceLoader[_]]()

  private def getOrCreateServiceLoader[T](runtimeClass: Class[T]): ServiceLoader[T] = {
    val serviceLoader = serviceLoaderMap.getOrElseUpdate(runtimeClass, ServiceLoader.load(runtimeClass))
      .asInstanceOf[ServiceLoader[T]]
    // reload drops the loader's cached instances, so each call sees the current classpath and gets
    // newly created providers.
    serviceLoader.reload()
    serviceLoader
  }

  /**
   * Takes the class from the ClassTag, so callers only need to name the type.
   */
  private def getOrCreateServiceLoader[T]()(implicit tag: ClassTag[T]): ServiceLoader[T] =
    getOrCreateServiceLoader[T](tag.runtimeClass.asInstanceOf[Class[T]])

  def providers[T: ClassTag]: Seq[T] = {
    val serviceLoader = getOrCreateServiceLoader[T]()
    val list = mutable.ListBuffer[T]()
    val iterator = serviceLoader.iterator()
    while (iterator.hasNext) {
      try {
        // A provider that fails to load or construct throws here and is skipped, so the remaining
        // providers are still returned.
        list += iterator.next()
      } catch {
        case NonFatal(e) =>
          log.debug("Failed to load plugin provider: " + e.getMessage)
          // The stack trace goes to standard error while the message is logged only at debug
          // level.
          e.printStackTrace()
      }
    }
    list
  }

  def printDebug(verbose: Boolean = false): Unit = {
    println("Listing data sources")
    listDataSourceProviders().foreach { provider =>
      println(s" * ${provider.name}")
      if (verbose) {
        println("  [connection]")
        for (p <- provider.connectionProperties) {
          println(s"  - ${p.name} (required=${p.required},relevance=${p.relevance},sensitivity=${p.sensitivity},options=${p.options})")
        }
        println("  [dataset/read]")
        for (p <- provider.datasetReadProperties) {
          println(s"  - ${p.name} (required=${p.required},relevance=${p.relevance},sensitivity=${p.sensitivity},options=${p.options})")
        }
        println("  [dataset/write]")
        for (p <- provider.datasetWriteProperties) {
          println(s"  - ${p.name} (required=${p.required},relevance=${p.relevance},sensitivity=${p.sensitivity},options=${p.options})")
        }
      }
    }
    println("Listing file formats")
    listFileFormatProviders().foreach { provider =>
      // The extensions get dots and brackets, so Seq("csv","txt") prints as (.csv,.txt).
      println(s" * ${provider.name} " + provider.extensions.map("." + _).mkString("(", ",", ")"))
      if (verbose) {
        for (p <- provider.readProperties) {
          println(s"  - ${p.name} (required=${p.required},relevance=${p.relevance},sensitivity=${p.sensitivity},options=${p.options})")
        }
      }
    }
    println("Listing file systems")
    listFileSystemSourceProviders().foreach { provider =>
      println(s" * ${provider.name}")
      if (verbose) {
        for (p <- provider.properties) {
          println(s"  - ${p.name} (required=${p.required},relevance=${p.relevance},sensitivity=${p.sensitivity},options=${p.options})")
        }
      }
    }
  }

  def listDataSourceProviders(): Seq[DataSourceProvider] = {
    providers[DataSourceProvider]
  }

  def findDataSourceProvider(name: String): Option[DataSourceProvider] = {
    // Names match ignoring case, so "CSV" finds a provider named "csv". If two providers share a
    // name, the first one the loader returns wins.
    providers[DataSourceProvider].find(_.name.equalsIgnoreCase(name))
  }

  def listFileFormatProviders(): Seq[FileFormatProvider] = {
    providers[FileFormatProvider]
  }

  def findFileFormatProvider(name: String): Option[FileFormatProvider] = {
    providers[FileFormatProvider].find(_.name.equalsIgnoreCase(name))
  }

  /**
   * Unlike findFileFormatProvider, this throws FileFormatNotFound when no name matches.
   */
  def getFileFormatProvider(name: String): FileFormatProvider = {
    findFileFormatProvider(name).getOrElse {
      throw new FileFormatNotFound(name)
    }
  }

  def listFileSystemSourceProviders(): Seq[FileSystemSourceProvider] = {
    providers[FileSystemSourceProvider]
  }

  def findFileSystemSourceProvider(name: String): Option[FileSystemSourceProvider] = {
    providers[FileSystemSourceProvider].find(_.name.equalsIgnoreCase(name))
  }

  /**
   * Throws FileSystemNotFound when no provider has this name.
   */
  def getFileSystemSourceProvider(name: String): FileSystemSourceProvider = {
    findFileSystemSourceProvider(name).getOrElse {
      throw new FileSystemNotFound(name)
    }
  }
}
