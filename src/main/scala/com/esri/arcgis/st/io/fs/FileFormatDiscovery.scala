package com.esri.arcgis.st.io.fs

import com.esri.arcgis.st.FeatureSchema
import com.esri.arcgis.st.api.io.Property
import com.esri.arcgis.st.io.ExtensionManager
import org.apache.commons.io.FilenameUtils
import org.apache.hadoop.fs.Path
import org.apache.spark.SparkContext

object FileFormatDiscovery {

  /**
   * Picks the user's file format, else the first provider with an extension (other than `*`) of a
   * dataset file, else one accepting `*`; then adds what that format discovers. Given properties
   * win over discovered ones. None when no format fits.
   */
  def discover(sc: SparkContext, datasetPath: Path, properties: Map[String, String]): Option[Map[String, String]] = {
    val fs = datasetPath.getFileSystem(sc.hadoopConfiguration)
    val files = FileUtil.iterateFiles(fs, datasetPath).map(_.getPath).toStream
    val userFormat = properties.get(Property.FileFormatNamePropertyKey)
    val providers = userFormat.map(n => Seq(ExtensionManager.getFileFormatProvider(n))).getOrElse(ExtensionManager.listFileFormatProviders())
    val exact = for (f <- files; p <- providers; e <- p.extensions if e != "*" && FileUtil.hasExtension(f, e)) yield (p, e)
    val other = providers.filter(p => userFormat.isDefined || p.extensions.contains("*"))
      .map(p => (p, FilenameUtils.getExtension(files.head.getName)))
    (exact ++ other).headOption.map { case (provider, extension) =>
      val props = properties + (Property.FileFormatNamePropertyKey -> provider.name) + (Property.ExtensionPropertyKey -> extension)
      provider.load().discoverProperties(sc, datasetPath, props).getOrElse(Map.empty) ++ props
    }
  }

  def encodeProperties(featureSchema: FeatureSchema): Map[String, String] =
    Map(Property.FeatureSchemaPropertyKey -> featureSchema.toJson)
}
