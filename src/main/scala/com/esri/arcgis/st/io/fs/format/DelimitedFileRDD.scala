/*
 * Reads delimited text files from a Hadoop filesystem into a Spark RDD of Feature rows, with one
 * partition per byte range of each file. getPartitions expands the path glob, checks that each
 * match exists, and splits every file by its block size into ranges. compute seeks to a range's
 * start and lets a DelimitedFileReader yield records, converting each field with a parser chosen
 * from the schema attribute's data type. With rejectBadLines set, records whose field count
 * differs from the schema are skipped, and a sample of them is logged when the task completes.
 */
package com.esri.arcgis.st.io.fs.format

import java.io.IOException

import com.esri.arcgis.st.geometry.Envelope
import com.esri.arcgis.st.io.fs.FileUtil
import com.esri.arcgis.st.io.util.{ConversionUtil, GlobUtil, using}
import com.esri.arcgis.st.spark.AccumulatingErrorMode
import com.esri.arcgis.st.time.Interval
import com.esri.arcgis.st.{Feature, FeatureSchema, HasFeatureSchema, HasTransientExtendedInfo}
import com.esri.arcgis.st.util.NextIterator
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.spark._
import org.apache.spark.rdd.RDD

import scala.util.control.NonFatal

/**
 * byteEnd - byteStart is the byte length handed to the reader; hosts holds at most three block
 * locations used for scheduling.
 */
private[io] case class DelimitedFilePartition(index: Int,
                                               path: String,
                                               relativePath: String,
                                               byteStart: Long,
                                               byteEnd: Long,
                                               hosts: Seq[String])
    extends Partition with HasTransientExtendedInfo

class DelimitedFileRDD(@transient sc: SparkContext,
                        @transient conf: Configuration,
                        path: String,
                        @transient val featureSchema: FeatureSchema,
                        fieldDelim: Char,
                        recordTerm: Char,
                        hasHeaderRow: Boolean,
                        val encoding: String = "UTF-8",
                        quoteChar: Option[Char] = None,
                        dateFormatStr: Option[String] = None,
                        rejectBadLines: Boolean = false)
    extends RDD[Feature](sc, Nil) with HasFeatureSchema with HasTransientExtendedInfo {

  /**
   * Configuration is wrapped in SerializableWritable and broadcast so executors can rebuild the
   * filesystem inside compute and estimateCount.
   */
  private val broadcastConf = sc.broadcast(new SerializableWritable(conf))
  private val recordFields = featureSchema.attributes
  @transient private lazy val charset = java.nio.charset.Charset.forName(encoding)

  private val maxNumberOfErrorsToSample = 10
  /**
   * The handler exists only when rejectBadLines is true and keeps at most ten sample messages
   * while still counting every rejection.
   */
  private val errorHandler = if (rejectBadLines) {
    Option(AccumulatingErrorMode(sc, maxNumberOfErrorsToSample = maxNumberOfErrorsToSample))
  } else {
    None
  }

  override def compute(split: Partition, context: TaskContext): NextIterator[Feature] = {

    new NextIterator[Feature] {
      val part = split.asInstanceOf[DelimitedFilePartition]
      val path = new Path(part.path)
      val conf = broadcastConf.value.value
      val fs = path.getFileSystem(conf)
      val is = fs.open(path)
      // Closes the stream even if the iterator is never drained, then logs the total rejected
      // count and the sampled messages.
      context.addTaskCompletionListener[Unit] { context =>
        if (is != null) {
          is.close()
        }
        errorHandler.map(_.accumulatedErrors).foreach { results =>
          val errors = results.messages
          val totalCount = results.totalCount
          if (errors.nonEmpty) {
            log.error(s"Rejected $totalCount bad lines. The attributes did not match. Sampling $maxNumberOfErrorsToSample lines:")
            errors.foreach { e => log.error(e.exception.getMessage) }
            log.error("...")
          }
        }
      }
      // The reader receives the same start offset and the range length, so it reads only this
      // partition's bytes.
      is.seek(part.byteStart)

      val reader = new DelimitedFileReader(is,
        fieldDelim,
        recordTerm,
        hasHeaderRow,
        part.byteStart,
        Some(part.byteEnd - part.byteStart),
        Option(charset),
        quoteChar)

      // Parsers are built once per partition and are index-aligned with the schema attributes.
      val parsers = recordFields.map {
        f => ConversionUtil.stringToPrimitiveTypeParser(f.dataType, dateFormatStr)
      }.toArray

      override def getNext(): Feature = {
        if (reader.readNext()) {
          // With a three-attribute schema, a four-field line is rejected, its fields are rejoined
          // with the delimiter as the error message, and the next record is read. When
          // rejectBadLines is false, extra fields are dropped and missing ones stay null.
          if (rejectBadLines && reader.valueCount != recordFields.length) {
            errorHandler.map(_.newHandlerForTask).foreach(
              _.handleError("Bad Lines", Option(new IllegalArgumentException(reader.collect.mkString(String.valueOf(fieldDelim))))))
            return getNext
          }
          val values = Array.ofDim[Any](recordFields.length)
          for (i <- 0 until math.min(values.length, reader.valueCount)) {
            val value = reader.getValue(i)
            // Empty fields and values that fail to parse both become null instead of failing the
            // task.
            if (value == null || value.isEmpty) {
              values(i) = null
            } else {
              try {
                values(i) = parsers(i)(value)
              } catch {
                case NonFatal(_) => values(i) = null
              }
            }
          }
          Feature(values, null, null)
        } else {
          // Setting EOF tells NextIterator that the partition is exhausted.
          EOF = true
          null
        }
      }

      override def cleanup(): Unit = {
        if (is != null) {
          is.close()
        }
      }
    }
  }

  override protected def getPartitions: Array[Partition] = {
    val rootDirectoryOrFilePath = new Path(path)
    val fs = rootDirectoryOrFilePath.getFileSystem(broadcastConf.value.value)
    val paths = GlobUtil.globPathIfNecessary(fs, rootDirectoryOrFilePath)
    paths.foreach { path =>
      if (!fs.exists(path)) throw new IOException(s"Directory or File does not exist or is not accessible: $path")
    }
    var index = -1
    paths.flatMap { path =>
      FileUtil.getFilesWithRelativePath(fs, path).flatMap { case (fileStatus, relativePath) =>
        // Uses a 32 MiB split size when the filesystem reports no positive block size.
        val blockSize = if (fileStatus.getBlockSize <= 0) 32 * 1024 * 1024 else fileStatus.getBlockSize
        FileUtil.calcRanges(fileStatus.getLen, blockSize).map { case (start, end) =>
          // The counter runs across all files, so partition indices are 0 to n-1 in listing order.
          index += 1
          DelimitedFilePartition(index, fileStatus.getPath.toString, relativePath.toString, start, end,
            fs.getFileBlockLocations(fileStatus, start, end - start).flatMap(_.getHosts).take(3))
        }
      }
    }.toArray
  }

  // Estimates the record count from the average line length of the first lines of a sample file
  override def estimateCount: Option[Long] = {
    if (partitions.length == 0) return Some(0L)
    val totalBytes = this.partitions.map(
      _.asInstanceOf[DelimitedFilePartition]).map(p => p.byteEnd - p.byteStart).sum
    // A negative byte total yields no estimate.
    if (totalBytes < 0) return None

    val samplePart = this.partitions.take(1).head.asInstanceOf[DelimitedFilePartition]
    val path = new Path(samplePart.path)
    val conf = broadcastConf.value.value
    val fs = path.getFileSystem(conf)
    using(fs.open(path)) { is =>
      val reader = new DelimitedFileReader(is, fieldDelim, recordTerm, hasHeaderRow, 0L, None, Option(charset))
      var count = 0
      // Reads up to 51 records (0 to 50 inclusive) from the start of the first partition's file.
      // For example, 51 records ending at byte 5100 give 100 bytes per line, so 1,000,000 total
      // bytes estimate 10,000 records.
      for (_ <- 0 to 50 if reader.readNext()) count += 1
      val averageLineLength = reader.position() / count.toDouble
      if (averageLineLength <= 0) return None
      Some(math.round(totalBytes / averageLineLength))
    }
  }

  override def getPreferredLocations(split: Partition): Seq[String] = {
    split match {
      // Block hosts are mapped to executor hosts by FileUtil, and other partition types get no
      // preference.
      case p: DelimitedFilePartition => FileUtil.resolveExecutorHosts(p.hosts)
      case _ => Nil
    }
  }

  /**
   * No spatial or temporal extent is derived from the files.
   */
  override def spatialExtent: Option[Envelope] = None

  override def temporalExtent: Option[Interval] = None

}
