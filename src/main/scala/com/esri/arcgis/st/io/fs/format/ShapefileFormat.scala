/*
 * Reads shapefiles into feature RDDs and writes a feature RDD out as a single shapefile; the
 * nested provider registers it under the name "shapefile" with extension "shp". Reading wraps the
 * path in a ShapefileRDD and can narrow it to a spatial extent taken from the properties. Writing
 * first checks the save mode, then collects every feature to the driver, sizes the string fields,
 * declares the dBase fields and any time columns, writes each record, and finally writes the
 * spatial reference.
 */
package com.esri.arcgis.st.io.fs.format

import java.util.Date

import com.esri.arcgis.st._
import com.esri.arcgis.st.api.io.{FileFormat, FileFormatProvider, Property}
import com.esri.arcgis.st.io.FeatureSchemaRDDPipe
import com.esri.arcgis.st.io.mapToRichProperties
import com.esri.arcgis.st.io.fs.FileFormatDiscovery
import com.esri.arcgis.st.io.shapefile.{DBaseDataType, Shapefile}
import com.esri.arcgis.st.io.util.PropertyUtil
import com.esri.arcgis.st.spark._
import com.esri.arcgis.st.time.{Time, TimeType}
import org.apache.hadoop.fs.Path
import org.apache.spark.SparkContext
import org.apache.spark.sql.SaveMode

import scala.math.max

class ShapefileFormat extends FileFormat {

  val StartTimeFieldName = "START_DATE"
  val EndTimeFieldName = "END_DATE"
  val TimeFieldName = "DATE"
  /**
   * Character width of the DATE, START_DATE and END_DATE string columns.
   */
  val TimeFieldLength = 23

  override def discoverProperties(sc: SparkContext, path: Path, properties: Map[String, String]) = {
    val featureSchema = new ShapefileRDD(sc, sc.hadoopConfiguration, path.toString).featureSchema
    Option(FileFormatDiscovery.encodeProperties(featureSchema))
  }

  override def sample(sc: SparkContext, path: Path, properties: Map[String, String], num: Int = 50) = {
    new ShapefileRDD(sc, sc.hadoopConfiguration, path.toString).sampleFeatures(num)
  }

  override def read(sc: SparkContext, path: Path, properties: Map[String, String]) = {
    var rdd: FeatureSchemaRDD = new ShapefileRDD(sc, sc.hadoopConfiguration, path.toString)
    // With no extent in the properties the RDD is returned unfiltered.
    properties.spatialExtent.foreach(extent => rdd = rdd.intersects(extent.getGeometry))
    FeatureSchemaRDDPipe(rdd)
  }

  /**
   * Any attribute type outside this list throws. Because this runs after the writer is opened, the
   * error still passes through the finally block that closes the writer.
   */
  private def getDBaseType(dataType: AttributeDataType) = {
    import DBaseDataType.JavaType._

    dataType match {
      case AttributeDataType.Boolean => BOOLEAN
      case AttributeDataType.Int8 => BYTE
      case AttributeDataType.Int16 => SHORT
      case AttributeDataType.Int32 => INT
      case AttributeDataType.Int64 => LONG
      case AttributeDataType.Float32 => FLOAT
      case AttributeDataType.Float64 => DOUBLE
      case AttributeDataType.Date => TIMESTAMP
      case AttributeDataType.String => STRING
      case _ => throw new IllegalArgumentException(s"Datatype not supported in shapefiles: $dataType")
    }
  }

  /**
   * Overwrite writes straight away and Append is refused. Any other mode fails if the path already
   * exists and writes otherwise.
   */
  override def write(pipe: api.io.DataPipe, path: Path, properties: Map[String, String]) = pipe match {
    case FeatureSchemaRDDPipe(features) =>
      PropertyUtil.getWriteMode(properties) match {
        case SaveMode.Overwrite => writeSingleShapefile(features, path)
        case SaveMode.Append =>
          throw new java.io.IOException("Append mode is not supported when writing shape files.")
        case _ =>
          val fileSystem = path.getFileSystem(features.sparkContext.hadoopConfiguration)
          if (fileSystem.exists(path)) {
            throw new java.io.IOException("Shape file already exists.")
          } else {
            writeSingleShapefile(features, path)
          }
      }
    case _ => throw new IllegalArgumentException(s"Unsupported pipe '${pipe.getClass}'")
  }

  def writeSingleShapefile(features: FeatureSchemaRDD, path: Path) = {
    val file = Shapefile.get(features.sparkContext.hadoopConfiguration, path)
    val writer = file.createFeatureWriter
    try {
      val numAttributes = features.featureSchema.attributes.length
      val (hasTimeStart, hasTimeEnd) = features.featureSchema.timeType match {
        case None => (false, false)
        case Some(TimeType.Instant) => (true, false)
        case Some(TimeType.Interval) => (true, true)
      }
      // All features are collected to the driver because they are traversed twice: once to size
      // the fields and once to write them.
      val values = features.collect()
      val lengths = Array.ofDim[Int](numAttributes)
      // maximum UTF-8 byte length per attribute, at most 254, used as the dBase field width
      values.foreach { f =>
        var j = 0
        while (j < numAttributes) {
          val dataType = features.featureSchema.attributes(j).dataType
          // Widths count UTF-8 bytes, not characters, so "é" counts as 2. Null values are skipped,
          // which means a string attribute that is null in every row keeps width 0.
          if (dataType == AttributeDataType.String && f(j) != null) {
            lengths(j) = math.min(254, max(lengths(j), f(j).asInstanceOf[String].getBytes("UTF-8").length))
          }
          j += 1
        }
      }

      writer.open()
      features.featureSchema.attributes.zipWithIndex.foreach { case (f, idx) =>
        writer.addField(f.name, getDBaseType(f.dataType), lengths(idx))
      }
      // Slot count is the attributes plus the time columns. For example, 3 attributes with an
      // Interval time type give 5 slots.
      var numFieldsToWrite = numAttributes
      if (hasTimeStart) {
        // An Instant time type adds a single DATE column, while an Interval adds START_DATE here
        // and END_DATE below.
        writer.addField(if (hasTimeEnd) StartTimeFieldName else TimeFieldName,
          DBaseDataType.JavaType.STRING, TimeFieldLength)
        numFieldsToWrite += 1
      }
      if (hasTimeEnd) {
        writer.addField(EndTimeFieldName, DBaseDataType.JavaType.STRING, TimeFieldLength)
        numFieldsToWrite += 1
      }
      // One buffer is reused for every record. Each slot is overwritten on every row, so no values
      // leak from one row into the next.
      val attributeBuffer = Array.ofDim[Any](numFieldsToWrite)
      val dataTypes = features.featureSchema.attributes.map(_.dataType).toArray
      values.foreach { f =>
        var i = 0
        while (i < numAttributes) {
          val rawValue = f(i)
          val dataType = dataTypes(i)
          val value = dataType match {
            case AttributeDataType.Date =>
              rawValue match {
                // Date attributes held as epoch milliseconds are turned into java.util.Date;
                // values of any other kind pass through unchanged.
                case l: Long => new Date(l)
                case _ => rawValue
              }
            case _ => rawValue
          }
          attributeBuffer(i) = value
          i += 1
        }
        // i carries on from numAttributes, so time values fill the slots in the same order their
        // fields were added.
        if (hasTimeStart) {
          if (Time.isNullOrEmpty(f.time)) {
            attributeBuffer(i) = null
          } else {
            attributeBuffer(i) = f.time.start.format()
          }
          i += 1
        }
        if (hasTimeEnd) {
          if (Time.isNullOrEmpty(f.time)) {
            attributeBuffer(i) = null
          } else {
            attributeBuffer(i) = f.time.end.format()
          }
          i += 1
        }
        writer.write(attributeBuffer.asInstanceOf[Array[AnyRef]], f.geometry)
      }
    } finally {
      writer.close()
    }
    // Runs only after the writer has closed without an error. orNull passes null when the schema
    // has no spatial reference.
    file.writeSpatialReference(features.featureSchema.sref.orNull)
  }

  override def writeSupportedDataPipes = Seq(FeatureSchemaRDDPipe.pipeType)
}

object ShapefileFormat {

  /**
   * Exposes no read properties; load returns a new ShapefileFormat on each call.
   */
  class Provider extends FileFormatProvider {

    override def name = "shapefile"

    override def extensions = Seq("shp")

    override def readProperties: Seq[Property] = Nil

    override def load(): FileFormat = new ShapefileFormat
  }
}
