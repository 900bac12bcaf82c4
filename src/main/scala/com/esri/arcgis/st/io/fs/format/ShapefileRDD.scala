/*
 * Exposes the shapefiles matched by a path or glob as a Spark RDD of Features, splitting each .shp
 * file into contiguous record ranges of at most maxRecordsPerPartition records. On the driver,
 * getPartitions lists the files, and the schema is built from the first file found and broadcast
 * together with the Hadoop Configuration. On the executors, compute reopens each partition's file
 * from the broadcast configuration and streams its record range. The count and extent estimates
 * are combined from partition metadata, and each extent is read lazily from its file's header
 * through one metrics object shared by all partitions of that file.
 */
package com.esri.arcgis.st.io.fs.format

import java.io.IOException

import com.esri.arcgis.st.geometry.{Envelope, ImplicitEnvelope2DOps}
import com.esri.arcgis.st.io.fs.FileUtil
import com.esri.arcgis.st.io.fs.format.ShapefileRDD.ShapefilePartition
import com.esri.arcgis.st.io.shapefile.{DBaseDataType, Shapefile}
import com.esri.arcgis.st.io.util.using
import com.esri.arcgis.st.{Attribute, AttributeDataType, BoundedValue, Feature, FeatureSchema, GeometryInfo, HasFeatureSchema, HasTransientExtendedInfo}
import com.esri.core.geometry.SpatialReference
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{GlobFilter, Path}
import org.apache.spark.{Partition, SerializableWritable, SparkContext, TaskContext}
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDD

import scala.annotation.meta.param
import scala.collection.JavaConversions._

class ShapefileRDD (
    @(transient @param) sc: SparkContext,
    @(transient @param) conf: Configuration,
    @(transient @param) path: String,
    @(transient @param) maxRecordsPerPartition: Int = 50000,
    validatePartitionSchema: Boolean = true)
  extends RDD[Feature](sc, Nil) with HasFeatureSchema with HasTransientExtendedInfo {

  private val broadcastConf = sc.broadcast(new SerializableWritable(conf))

  override lazy val featureSchema: FeatureSchema = broadcastFeatureSchema.value

  /**
   * Each partition's estimate derives from its own record range, and the ranges of a file do not
   * overlap.
   */
  override lazy val boundedCountEstimate = BoundedValue(partitions.map(_.asInstanceOf[ShapefilePartition]).flatMap(_.estimateCount()).sum)

  /**
   * Partitions with no upper-bound extent are skipped, so the result is always Some and is an
   * empty Envelope when no file reports an extent.
   */
  override lazy val boundedSpatialExtent = {
    val fullExtent = Envelope()
    partitions foreach { case p: ShapefilePartition =>
      p.boundedSpatialExtent.upperBound match {
        case Some(extent) => fullExtent.merge(extent)
        case _ =>
      }
    }
    BoundedValue(Some(fullExtent))
  }

  /**
   * Reads on the driver from the start of the first shapefile only; with num 50 and a file of 12
   * records, 12 features are returned.
   */
  def sampleFeatures(num: Int = 50): Array[Feature] = {
    val globPath = new Path(path)
    val fileSystem = globPath.getFileSystem(conf)
    FileUtil.getFirstFile(fileSystem, globPath, Some("shp")) match {
      case Some(file) =>
        val shapefile = Shapefile.get(conf, file.getPath)
        val maxRecords = shapefile.getRecordCount
        val end = math.min(num, maxRecords)
        val reader = shapefile.createFeatureReader(0, end.toInt)
        val features = new scala.collection.mutable.ArrayBuffer[Feature]
        using(reader) { _ =>
          reader.open()
          while (reader.next()) {
            val feature = Feature(reader.getAttributes, reader.getGeometry, null)
            features += feature
          }
        }
        features.toArray
      case _ => Array.empty[Feature]
    }
  }

  protected override def getPartitions: Array[Partition] = {
    var index = -1
    val root = new Path(path)
    val fileSystem = root.getFileSystem(conf)
    // The glob matches the .shp extension in any letter case.
    val allFiles = FileUtil.getAllFiles(fileSystem, root, new GlobFilter("*.[sS][hH][pP]"))
    if (allFiles.isEmpty) {
      throw new IOException("Dataset contains no shapefiles")
    }
    allFiles flatMap { file =>
      val shapefile = Shapefile.get(conf, file._1.getPath)
      val recordCount = shapefile.getRecordCount
      // With 120000 records and a limit of 50000, ceil(2.4) gives 3 partitions covering [0,40000),
      // [40000,80000) and [80000,120000); a file with zero records yields no partition.
      val numPartitions = Math.ceil(recordCount / maxRecordsPerPartition.toDouble).toInt
      // One metrics object per file is shared by all of its partitions, so the file's extent is
      // read once per metrics instance.
      val metrics = new ShapefileRDD.ShapefileMetrics(file._1.getPath.toString, broadcastConf)
      for (i <- 0 until numPartitions) yield {
        // The counter runs across all files, giving Spark consecutive partition indices starting
        // at 0.
        index = index + 1
        val start = (i * recordCount / numPartitions).toInt
        val end = ((i + 1) * recordCount / numPartitions).toInt
        ShapefilePartition(index, file._1.getPath.toString, start, end, metrics)
      }
    } toArray
  }

  override def compute(split: Partition, context: TaskContext): Iterator[Feature] = new Iterator[Feature] {

    val part = split.asInstanceOf[ShapefilePartition]
    val shapefile = Shapefile.get(broadcastConf.value.value, new Path(part.path))
    // Only the partition starting at record 0 checks the schema, so each non-empty file is checked
    // once against the broadcast schema.
    if (validatePartitionSchema && part.recordStart == 0) {
      // the schema is checked only for the first split
      val currentSchema = createFeatureSchema(shapefile)
      // Schema fields are compared pairwise, and geometry info is compared field by field; a
      // spatial reference matches by positive WKID, otherwise by its text.
      val schemaEqualsExpected = currentSchema.productIterator.zip(featureSchema.productIterator)
        .forall {
          case (Some(current: GeometryInfo), Some(expected: GeometryInfo)) =>
            current.productIterator.zip(expected.productIterator)
              .forall {
                case (Some(current_sr: SpatialReference), Some(expected_sr: SpatialReference)) =>
                  if (current_sr.getID > 0)
                    current_sr.getID == expected_sr.getID
                  else
                    current_sr.getText == expected_sr.getText
                case (cur, exp) => cur == exp
              }
          case (cur, exp) => cur == exp
        }
      if (!schemaEqualsExpected) {
        throw new IOException("Shapefile metadata does match the expected metadata : " + part.path)
      }
    }
    // The reader takes a start record and a record count, not an end index.
    val reader = shapefile.createFeatureReader(part.recordStart, part.recordEnd - part.recordStart)
    reader.open()
    // Closes the reader when the task ends before the iterator is exhausted.
    context.addTaskCompletionListener[Unit](context => if (reader != null) reader.close())

    var gotNext = false
    var completed = false

    // gotNext marks a record that has been read but not yet returned, so repeated calls advance
    // the reader only once; at the end the reader is closed straight away.
    override def hasNext: Boolean = {
      if (!completed && !gotNext) {
        if (reader.next()) {
          gotNext = true
        } else {
          completed = true
          reader.close()
        }
      }
      !completed
    }

    // Calling hasNext first makes next work without a preceding hasNext; clearing gotNext lets the
    // following call advance the reader.
    override def next(): Feature = {
      hasNext
      gotNext = false
      Feature(reader.getAttributes, reader.getGeometry, null)
    }
  }

  /**
   * A dBase type outside these cases raises a MatchError, and every attribute is marked nullable;
   * geometry info is present only when the file reports a geometry type.
   */
  private def createFeatureSchema(shapefile: Shapefile) = {
    val attributes = shapefile.readSchema map { f =>
      Attribute(f.getName,
        f.getJavaType match {
          case DBaseDataType.JavaType.BOOLEAN => AttributeDataType.Boolean
          case DBaseDataType.JavaType.BYTE => AttributeDataType.Int8
          case DBaseDataType.JavaType.SHORT => AttributeDataType.Int16
          case DBaseDataType.JavaType.INT => AttributeDataType.Int32
          case DBaseDataType.JavaType.LONG => AttributeDataType.Int64
          case DBaseDataType.JavaType.FLOAT => AttributeDataType.Float32
          case DBaseDataType.JavaType.DOUBLE => AttributeDataType.Float64
          case DBaseDataType.JavaType.STRING => AttributeDataType.String
          case DBaseDataType.JavaType.TIMESTAMP => AttributeDataType.Date
        },
        nullable = true
      )
    }
    val geometry = Option(shapefile.readGeometryType()).map { t =>
      new GeometryInfo(t, Option(shapefile.readSpatialReference()))
    }
    new FeatureSchema(attributes, geometry, None)
  }

  /**
   * Evaluated during construction even though it is declared last, so creating the RDD throws
   * IOException when the path holds no shapefile.
   */
  private val broadcastFeatureSchema = {
    val globPath = new Path(path)
    val fileSystem = globPath.getFileSystem(conf)
    FileUtil.getFirstFile(fileSystem, globPath, Some("shp")) match {
      case Some(file) =>
        val shapefile = Shapefile.get (conf, file.getPath)
        sc.broadcast[FeatureSchema](createFeatureSchema(shapefile))
      case _ => throw new IOException("Dataset contains no shapefiles")
    }
  }

}

object ShapefileRDD extends Serializable {
  // Carries only the path and the broadcast configuration, so it can be serialized and can read
  // the extent wherever it is first evaluated.
  private [io] class ShapefileMetrics (path: String, broadcastConf: Broadcast[SerializableWritable[Configuration]]) extends Serializable {

    lazy val boundedSpatialExtent: BoundedValue[Envelope] = {
      BoundedValue[Envelope](None, Option(Shapefile.get(broadcastConf.value.value, new Path(path)).readExtent()).map(_.toEnvelope))
    }
  }

  private [io] case class ShapefilePartition (
      index: Int,
      path: String,
      recordStart: Int,
      recordEnd: Int,
      shapefileMetrics: ShapefileMetrics)
    extends Partition with HasTransientExtendedInfo {

    override lazy val boundedSpatialExtent = shapefileMetrics.boundedSpatialExtent

    // The count is exact for the partition's range, for example 40000 for [0,40000).
    override lazy val boundedCountEstimate = BoundedValue((recordEnd - recordStart).toLong)
  }

}
