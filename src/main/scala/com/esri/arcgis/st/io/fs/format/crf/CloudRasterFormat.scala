/*
 * Writes feature data from a Spark pipe into a CRF on the local file system, and rejects every
 * read. A write checks the pipe type, then the file-system scheme, then takes raster settings from
 * the property map and passes them with the features RDD to CrfWriter.create. The nested Provider
 * registers the format as "crf" and declares the write properties that write reads.
 */
package com.esri.arcgis.st.io.fs.format.crf

import com.esri.arcgis.st.api.io._
import com.esri.arcgis.st.io.FeatureSchemaRDDPipe
import com.esri.arcgis.st.io._
import org.apache.commons.logging.{Log, LogFactory}
import org.apache.hadoop.fs.Path
import org.apache.spark.SparkContext

import Property._

class CloudRasterFormat extends FileFormat {

  private val log: Log = LogFactory.getLog(getClass)

  /**
    * Reads data pipe from given path.
    *
    * @param sc         Spark context.
    * @param path       Input path.
    * @param properties Read properties (optional).
    */
  override def read(sc: SparkContext, path: Path, properties: Map[String, String]): DataPipe = {
    // Every read throws, so CRF is write-only here, and the provider lists no read properties.
    throw new UnsupportedOperationException("Read from CRF not supported at this time")
  }

  /**
    * Writes data pipe to given path.
    *
    * @param pipe       Data pipe.
    * @param path       Output path
    * @param properties Write properties (optional).
    */
  override def write(pipe: DataPipe, path: Path, properties: Map[String, String]): Unit = pipe match {
    case fsPipe: FeatureSchemaRDDPipe =>
      val features = fsPipe.features
      // The file system comes from the path and the features' Hadoop configuration, so an hdfs
      // path gives a scheme other than "file" and is rejected below.
      val fs = path.getFileSystem(features.sparkContext.hadoopConfiguration)
      fs.getScheme match {
        case "file" =>
          // cellSize and maxLevel have no defaults, so get fails if either is missing; the
          // provider marks both as always required.
          val cellSize = properties.getDistance("crf.cellSize").get
          val maxLevel = properties.getInt("crf.maxLevel").get
          // Unset optional values fall back to a packet size of 4 and 256 by 256 tiles.
          val packetSize = properties.getInt("crf.packetSize").getOrElse(4)
          val tileWidth = properties.getInt("crf.tileWidth").getOrElse(256)
          val tileHeight = properties.getInt("crf.tileHeight").getOrElse(256)
          val statistics = properties.getStatistics("crf.stats")

          log.debug(s"Creating CRF file (cellSize=$cellSize,maxLevel=$maxLevel,packetSize=$packetSize,tileWidth=$tileWidth,tileHeight=$tileHeight)")
          // Statistics are logged as comma-joined type[field] entries, or as an empty string when
          // crf.stats is absent.
          log.debug(s" .. (stats=${statistics.map(_.map(s => s"${s.statistic.typeString}[${s.fieldName}]").mkString(",")).getOrElse("")})")

          CrfWriter.create(features, path.toString, cellSize, statistics, maxLevel, packetSize, tileWidth, tileHeight)

        case _ => throw new UnsupportedOperationException("CRF only supports writing to local file system")
      }
    case _ => throw new IllegalArgumentException(s"Unsupported pipe '${pipe.getClass}'")
  }

  /**
    * @return Data pipe types supported for writing.
    */
  override def writeSupportedDataPipes = Seq(FeatureSchemaRDDPipe.pipeType)

}

object CloudRasterFormat {
  class Provider extends FileFormatProvider {

    override def name = "crf"

    override def extensions: Seq[String] = Nil

    override def readProperties: Seq[Property] = Nil

    /**
     * These names must match the keys that write reads.
     */
    override def writeProperties = Seq(
      Property("crf.cellSize", required = Required.Always),
      Property("crf.maxLevel", dataType = DataType.Integer, required = Required.Always),
      Property("crf.stats"),
      Property("crf.packetSize", dataType = DataType.Integer),
      Property("crf.tileWidth", dataType = DataType.Integer),
      Property("crf.tileHeight", dataType = DataType.Integer)
    )

    override def load(): FileFormat = new CloudRasterFormat

  }
}
