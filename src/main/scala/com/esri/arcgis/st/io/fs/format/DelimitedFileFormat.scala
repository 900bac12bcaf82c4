package com.esri.arcgis.st.io.fs.format

import java.nio.charset.{Charset, StandardCharsets}

import com.esri.arcgis.st.io.fs.FileUtil
import com.esri.arcgis.st._
import com.esri.arcgis.st.api.io.Property.{DataType, Required}
import com.esri.arcgis.st.api.io._
import com.esri.arcgis.st.io.FeatureSchemaRDDPipe
import com.esri.arcgis.st.io.mapToRichProperties
import com.esri.arcgis.st.io.fs.format.DelimitedFileFormat.property
import com.esri.arcgis.st.io.util.PropertyUtil.{getFeatureSchema, getWriteMode}
import com.esri.arcgis.st.io.util.{FileEncoding, using}
import org.apache.commons.io.FilenameUtils
import org.apache.commons.logging.LogFactory
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.SparkContext

import scala.util.{Failure, Success, Try}

class DelimitedFileFormat extends FileFormat {

  private val log = LogFactory.getLog(getClass)

  override def read(sc: SparkContext, path: Path, properties: Map[String, String]): DataPipe = {
    properties.require(property.fieldDelimiter.name, property.recordTerminator.name)

    val featureSchema = getFeatureSchema(properties).getOrElse {
      FeatureSchema(extractAttributesSchema(properties), None, None)
    }

    val fieldDelimiter = properties(property.fieldDelimiter.name).charAt(0)
    val recordTerminator = properties(property.recordTerminator.name).charAt(0)
    val hasHeaderRow = properties.get(property.hasHeaderRow.name).exists(_.toBoolean)
    val quoteChar = properties.get(property.quoteChar.name).map(_.charAt(0))
    val encoding = properties.getOrElse(property.encoding.name, "UTF-8")
    val dateFormat = properties.get(property.dateFormatStr.name)
    val rejectBadLines = properties.get(property.rejectBadLines.name).exists(_.toBoolean)

    new FeatureSchemaRDDPipe(
      new DelimitedFileRDD(
        sc,
        sc.hadoopConfiguration,
        path.toString,
        featureSchema,
        fieldDelimiter,
        recordTerminator,
        hasHeaderRow,
        encoding,
        quoteChar,
        dateFormat,
        rejectBadLines
      )
    )
  }

  override def write(pipe: DataPipe, path: Path, properties: Map[String, String]): Unit = {
    pipe match {
      case DataFramePipe(df) =>
        val writeMode = getWriteMode(properties)
        val writer = df.write

        val dateFormatString = properties.get(property.dateFormatStr.name)
          .filterNot(str => Option(str).forall(_.isEmpty))

        for (dateFormat <- dateFormatString)
          writer.option("timestampFormat", dateFormat)

        val delimiter = properties.get(property.fieldDelimiter.name)
          .filterNot(str => Option(str).forall(_.isEmpty))

        val writeHeader = properties.get(property.writeHeader.name).exists(_.toBoolean)

        writer
          .mode(writeMode)
          .format("csv")
          .option("path", path.toString)
          .option("sep", delimiter.getOrElse(","))
          .option("header", writeHeader)
          .option("escape", "\"")
          .save()
      case p =>
        throw new IllegalArgumentException(s"Unsupported pipe '${p.getClass}'")
    }
  }

  override def writeSupportedDataPipes = Seq(DataPipe.Type.DataFrame)

  def extractAttributesSchema(properties: Map[String, String]): Seq[Attribute] = {
    val fieldNames = properties(Property.FieldNamesPropertyKey).split(",")
    val fieldTypes = properties(Property.FieldTypesPropertyKey).split(",")
    fieldNames.zip(fieldTypes).map { case (name, dataType) =>
      dataType match {
        case "int" => Attribute(name, AttributeDataType.Int32, nullable = true)
        case "long" => Attribute(name, AttributeDataType.Int64, nullable = true)
        case "float" => Attribute(name, AttributeDataType.Float32, nullable = true)
        case "double" => Attribute(name, AttributeDataType.Float64, nullable = true)
        case "string" => Attribute(name, AttributeDataType.String, nullable = true)
        case e => throw new Exception(s"Unsupported data type '$e' for field '$name'")
      }
    }
  }

  override def discoverProperties(sc: SparkContext, path: Path, properties: Map[String, String]) = {
    val extension = properties(Property.ExtensionPropertyKey)
    val fs = path.getFileSystem(sc.hadoopConfiguration)
    val oneFile = FileUtil.getFirstFile(fs, path, Option(extension)).get.getPath
    Some(discoverFileProperties(fs, oneFile, properties))
  }

  def discoverFileProperties(fs: FileSystem, path: Path, propertyHints: Map[String, String]): Map[String, String] = {
    val extension = FilenameUtils.getExtension(path.getName).toLowerCase()

    val hintedDelimiter = propertyHints.get(property.fieldDelimiter.name).map(_.head)
    val hintedQuoteChar = propertyHints.get(property.quoteChar.name).filter(_.nonEmpty).map(_.head)
    val charset = propertyHints.get(property.encoding.name) match {
      case Some(userEncoding) =>
        log.debug(s"Attempting to use user hinted character encoding '$userEncoding'")
        Try(Charset.forName(userEncoding)) match {
          case Success(x) => x
          case Failure(_) =>
            log.debug("Failed to create user hinted encoding")
            StandardCharsets.UTF_8
        }
      case None =>
        discoverCharset(fs, path).getOrElse(StandardCharsets.UTF_8)
    }

    var _expectedDelimiter: Option[Char] = None
    var _fieldDelimiter: Char = '\u0000'
    var _recordTerminator: Char = '\n'
    var _quoteChar: Option[Char] = None

    extension match {
      case "csv" =>
        _expectedDelimiter = Some(',')
        _recordTerminator = '\n'
        _quoteChar = hintedQuoteChar.orElse(Some('"'))
      case "tsv" =>
        _expectedDelimiter = Some('\t')
        _recordTerminator = '\n'
        _quoteChar = hintedQuoteChar.orElse(Some('"'))
      case _ =>
        _recordTerminator = '\n'
        _quoteChar = hintedQuoteChar
    }

    log.debug(s"Attempting to discover field delimiter for '$extension' extension using '\\\\n' as record terminator")
    _fieldDelimiter = hintedDelimiter
      .orElse(discoverDelimiter(fs, path, _recordTerminator, _expectedDelimiter, Option(charset)))
      .getOrElse(throw new UnsupportedOperationException("Could not determine field delimiter"))

    // read up to 20 records as a sample for schema discovery
    var _sample: Seq[Seq[String]] = null
    using(fs.open(path)) { is =>
      val sampleReader = new DelimitedFileReader(
        is,
        _fieldDelimiter,
        _recordTerminator,
        hasHeaderRow = false,
        byteOffsetInStream = 0,
        bytesToRead = None,
        providedCharset = Option(charset),
        quoteChar = _quoteChar
      )
      _sample = Iterator.continually(sampleReader.readNext()).takeWhile(identity).map(_ => sampleReader.collect).take(20).toList
    }

    val schemaProperties = discoverSchema(_sample, propertyHints)

    schemaProperties ++ Map(
      property.fieldDelimiter.name -> _fieldDelimiter.toString,
      property.recordTerminator.name -> _recordTerminator.toString,
      property.quoteChar.name -> _quoteChar.getOrElse('"').toString,
      property.encoding.name -> charset.name()
    )
  }

  def discoverCharset(fs: FileSystem, path: Path): Option[Charset] = {
    using(fs.open(path)) {
      is => FileEncoding.discover(is)
    }
  }

  // A candidate qualifies when every sampled record splits into the same number (> 1) of fields;
  // the expected delimiter wins immediately, otherwise the one giving the most fields.
  def discoverDelimiter(fs: FileSystem, path: Path, recordTerminator: Char, expectedDelimiter: Option[Char], charset: Option[Charset]): Option[Char] = {
    val candidateDelimiters = Seq(',', '\t', '|', ';').flatMap(candidateDelimiter => {
      using(fs.open(path)) { is =>
        val sampleReader = new DelimitedFileReader(
          is,
          candidateDelimiter,
          recordTerminator,
          hasHeaderRow = false,
          byteOffsetInStream = 0,
          bytesToRead = None,
          providedCharset = charset,
          quoteChar = Some('"')
        )
        val sample = Iterator.continually(sampleReader.readNext()).takeWhile(identity).map(_ => sampleReader.collect).take(20).toList
        val distinctLengths = sample.map(_.length).distinct
        if (distinctLengths.length == 1 && distinctLengths.head > 1) {
          if (expectedDelimiter.contains(candidateDelimiter)) {
            return expectedDelimiter
          }
          Seq((candidateDelimiter, distinctLengths.head))
        } else {
          Nil
        }
      }
    })
    if (candidateDelimiters.nonEmpty) {
      return Some(candidateDelimiters.maxBy(_._2)._1)
    }
    None
  }

  def discoverSchema(sample: Seq[Seq[String]], formatHints: Map[String, String]): Map[String, String] = {
    var columns: Seq[scala.collection.mutable.Buffer[String]] = null
    var headerRow: Seq[String] = null
    var hasHeaderRow: Boolean = false
    var firstRowLength = -1

    formatHints.get(Property.FieldNamesPropertyKey).foreach(headerHint => {
      val parsed = headerHint.split(",")
      if (isValidHeaderRow(parsed)) {
        log.debug(s"Setting header from user hint: $headerHint")
        headerRow = parsed
      } else {
        log.debug(s"The hinted header row is not valid: $headerHint")
      }
    })

    for (values <- sample) {
      if (firstRowLength < 0) {
        if (isValidHeaderRow(values)) {
          if (headerRow == null) {
            headerRow = values.map(_.trim)
          }
          hasHeaderRow = true
        }
        columns = Seq.fill(values.length) {
          scala.collection.mutable.Buffer[String]()
        }
        firstRowLength = values.length
        if (!hasHeaderRow) for (i <- columns.indices) columns(i) += values(i)
      } else if (values.length != firstRowLength) {
        // With rejectBadLines the row is left out here, and the load rejects it.
        if (!formatHints.get(property.rejectBadLines.name).exists(_.toBoolean))
          throw new Exception("Found rows with varying column counts")
      } else {
        for (i <- columns.indices) {
          columns(i) += values(i)
        }
      }
    }

    if (headerRow == null) {
      headerRow = (1 to firstRowLength).map("col_" + _)
    }

    val discoveredTypes = columns.map(discoverFieldType)

    Map(
      Property.FieldNamesPropertyKey -> headerRow.mkString(","),
      Property.FieldTypesPropertyKey -> discoveredTypes.mkString(","),
      property.hasHeaderRow.name -> hasHeaderRow.toString
    )
  }

  def discoverFieldType(columnValues: Seq[String]): String = {
    val nonEmptyValues = columnValues.filterNot(v => Option(v).forall(_.isEmpty))
    if (nonEmptyValues.isEmpty) {
      return "string"
    }

    if (nonEmptyValues.forall(x => Try(x.toLong).isSuccess)) {
      return "long"
    }

    if (nonEmptyValues.forall(x => Try(x.toDouble).isSuccess)) {
      return "double"
    }

    "string"
  }

  def isValidHeaderRow(rowValues: Seq[String]): Boolean = {
    val allValidValues = rowValues.forall {
      case null => false
      case s if s.trim.length == 0 => false
      case value if Try(value.toDouble).isSuccess => false
      case _ => true
    }
    allValidValues && rowValues.map(_.toLowerCase).toSet.size == rowValues.length
  }

}

object DelimitedFileFormat {

  object property {
    val fieldDelimiter = Property(name = "delimited.fieldDelimiter", required = Required.Always)
    val recordTerminator = Property(name = "delimited.recordTerminator", required = Required.Always)
    val hasHeaderRow = Property(name = "delimited.hasHeaderRow", dataType = DataType.Boolean)
    val quoteChar = Property(name = "delimited.quoteChar")
    val encoding = Property(name = "delimited.encoding")
    val dateFormatStr = Property(name = "delimited.dateFormat")
    val writeHeader = Property(name = "delimited.write.header", dataType = DataType.Boolean)
    val rejectBadLines = Property(name = "delimited.rejectBadLines", dataType = DataType.Boolean)
  }

  class Provider extends FileFormatProvider {
    override def name = "delimited"

    override def extensions = Seq("csv", "tsv", "*")

    override def readProperties = Seq(
      property.fieldDelimiter,
      property.recordTerminator,
      property.hasHeaderRow,
      property.quoteChar,
      property.encoding,
      property.dateFormatStr
    )

    override def writeProperties = Seq(
      property.fieldDelimiter.copy(required = Property.Required.Never),
      property.dateFormatStr,
      property.writeHeader
    )

    override def load(): FileFormat = new DelimitedFileFormat()
  }

}
