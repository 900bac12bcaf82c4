/*
 * Reads and writes JSON files through Spark, turning nested JSON records into flat tables. On
 * read, load configures a JSON reader from the properties, then flatten walks the inferred schema
 * through createSqlColumns to build select expressions, optionally keeps and orders only the
 * attributes a feature schema names, and finally attaches tag metadata. Writing accepts only
 * DataFrame pipes and saves them as JSON with the configured write mode. The companion object
 * declares the property keys and a provider giving the format name, extensions and read and write
 * properties, while the SqlColumn classes render each chosen column as a select expression.
 */
package com.esri.arcgis.st.io.fs.format

import com.esri.arcgis.st.api.io.DataPipe.Type
import com.esri.arcgis.st.api.io.Property.{DataType, Required}
import com.esri.arcgis.st.api.io._
import com.esri.arcgis.st.io.PropertyConstants
import com.esri.arcgis.st.io.discovery.GeometryMapping
import com.esri.arcgis.st.io.util.PropertyUtil
import com.esri.arcgis.st.spark.df.SchemaUtil
import com.esri.arcgis.st.spark.util.SparkSessionUtil
import org.apache.hadoop.fs.Path
import org.apache.spark.SparkContext
import org.apache.spark.sql.catalyst.util.quoteIdentifier
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, SparkSession}

class JsonFileFormat extends FileFormat with Serializable {

  override def read(sc: SparkContext, path: Path, properties: Map[String, String]): DataPipe = {
    // The SparkContext argument is not used; loading runs on a standalone session from
    // SparkSessionUtil.
    val spark = SparkSessionUtil.newStandaloneSparkSession()
    val dataFrame = load(spark, path, properties)
    val flattenDataFrame = flatten(dataFrame, spark, properties)
    DataPipe(flattenDataFrame)
  }

  override def write(pipe: DataPipe, path: Path, properties: Map[String, String]): Unit = pipe match {
    case dfp: DataFramePipe =>
      val dataFrame: DataFrame = dfp.df
      val writeMode = PropertyUtil.getWriteMode(properties)
      // A null or empty date format counts as absent, so Spark's default timestamp format applies.
      val dateFormatString = properties.get(JsonFileFormat.property.dateFormatStr.name).filterNot(str => str == null || str.isEmpty)
      val writer = dataFrame.write
      // DataFrameWriter.option changes the writer in place, so the discarded return value still
      // takes effect.
      dateFormatString.foreach(dateFormat => {
        writer.option("timestampFormat", dateFormat)
      })
      writer.mode(writeMode).format("json").option("path", path.toString).save()

    case _ =>
      throw new IllegalArgumentException(s"Unsupported pipe '${pipe.getClass}'")
  }

  override def writeSupportedDataPipes: Seq[Type.DataFrame.type] = {
    Seq(Type.DataFrame)
  }

  protected def load(spark: SparkSession, path: Path, properties: Map[String, String]): DataFrame = {
    // PERMISSIVE mode keeps malformed records as nulls instead of failing the whole read.
    val reader = spark.read.format("json").option("path", path.toString).option("mode", "PERMISSIVE")
    val dateFormatString = properties.get(JsonFileFormat.property.dateFormatStr.name).filterNot(str => str == null || str.isEmpty)
    dateFormatString.foreach(dateFormat => {
      reader.option("timestampFormat", dateFormat).option("inferTimestamp", "true")
    })
    val jsonLines = properties.get(JsonFileFormat.property.jsonLines.name).filterNot(str => str == null || str.isEmpty)
    // "true" in any case reads one record per line; any other non-empty value reads each file as
    // multi-line JSON; an absent value leaves Spark's default.
    jsonLines.foreach {
      case str if str.equalsIgnoreCase("true") => // json lines == multiline false
        reader.option("multiLine", "false")
      case _ => // json lines == false, multiline true
        reader.option("multiLine", "true")
    }
    reader.load()
  }

  protected def flatten(dataFrame: DataFrame, spark: SparkSession, properties: Map[String, String]) = {
    val rootNode = properties.get(JsonFileFormat.property.rootNode.name).filterNot(str => str == null || str.isEmpty)
    val geometryMapping = properties.get(PropertyConstants.GeometryMapping).map(GeometryMapping.apply)
    // With no geometry mapping this list is empty, so no struct is treated as geometry.
    val geometryFieldNames = geometryMapping.flatMap(m => m.fields.map(_.map(_.name))).toSeq.flatten
    val featureSchema = PropertyUtil.getFeatureSchema(properties)

    val columns = createSqlColumns(dataFrame.schema, rootNode = rootNode, geometryFieldNames = geometryFieldNames)

    // For example, feature attributes [b, a] and columns a, geometry g, c, b give b, a, g: c is
    // dropped, attributes follow schema order and geometry goes last.
    val filteredColumns = featureSchema.map(schema => {
      // Filter out and sort attribute SQL columns according to the order in the provided feature schema.
      // Keep all geometry columns
      val unOrderedColumns = columns.filter {
        case c: AttributeSqlColumn => schema.attributes.exists(_.name == c.alias)
        case _: GeometrySqlColumn => true
      }
      val geometrySqlColumns = unOrderedColumns.filter {
        case _: GeometrySqlColumn => true
        case _ => false
      }
      val orderedSqlColumns = schema.attributes.map(attribute => {
        unOrderedColumns.find(_.alias == attribute.name)
      }).flatten ++ geometrySqlColumns
      orderedSqlColumns.toArray
    }).getOrElse(columns)

    // Reached when the root node matches no field, or the feature schema keeps none of the
    // columns.
    if (filteredColumns.isEmpty) {
      throw new IllegalArgumentException(s"Failed to find any attributes starting from the root node: ${rootNode.orNull}.")
    }

    val columnExprs = filteredColumns.map(_.toString)
    val flattenDF = dataFrame.selectExpr(columnExprs: _*)

    // Only tagged attributes that survived flattening are re-aliased; without a feature schema the
    // frame is returned unchanged.
    val taggedAttributes = featureSchema.map(_.attributes.filter(a => a.tags.nonEmpty && flattenDF.columns.contains(a.name))).getOrElse(Nil)
    // Tags are attached as Spark column metadata by re-aliasing each tagged column that the data holds in place.
    taggedAttributes.foldLeft(flattenDF)((df, attribute) => {
      val metadata = SchemaUtil.esriTagsToSparkMetadata(attribute.tags)
      val column = df.col(attribute.name).as(attribute.name, metadata)
      df.withColumn(attribute.name, column)
    })
  }

  /**
   * Recursive walk: prefix is the quoted select path of the parent struct, aliasPrefix the
   * underscore-joined alias of the enclosing structs, and rootNode, while set, suppresses output
   * until a field with that name is met at any depth.
   */
  protected def createSqlColumns(schema: StructType, prefix: Option[String] = None, aliasPrefix: Option[String] = None,
                                 rootNode: Option[String] = None, geometryFieldNames: Seq[String] = Nil): Array[SqlColumn] = {
    import scala.collection.mutable.ArrayBuffer
    val sqlColumns = ArrayBuffer[SqlColumn]()
    for (field <- schema.fields) {
      val fieldName = field.name
      // True when there is no root node or this field is the root node itself.
      val rootNodeFound = rootNode.isEmpty || rootNode.contains(fieldName)
      // Skipping an '@' field also skips everything nested under it.
      if (!fieldName.startsWith("@")) { // Skip fields whose names start with '@'
        val sqlColName = if (prefix.isDefined) prefix.get + "." + quoteIdentifier(field.name) else quoteIdentifier(field.name)
        val aliasName = if (aliasPrefix.isDefined) aliasPrefix.get + "_" + fieldName else fieldName
        field.dataType match {
          // Nested structs are flattened into dotted select paths of quoted names with
          // underscore-joined aliases. Without a root node, {p: {x}} gives "`p`.`x` as `p_x`". With
          // rootNode "data", {data: {items: {a}}} gives "`data`.`items`.`a` as `items_a`".
          case fieldSchema: StructType => // Process nested fields recursively
            // Geometry is matched by field name alone, at any depth, once the root is reached; the
            // whole struct becomes one column rather than being flattened.
            if (geometryFieldNames.contains(fieldName) && rootNodeFound) {
              sqlColumns += GeometrySqlColumn(fieldName, aliasName, sqlColName)
            } else {
              //If the rootNode for featureSchema is found then set rootnode to None otherwise pass along rootNode.
              val rootNodeToSend = if (rootNodeFound) None else rootNode

              //Add the parent node name to the aliasPrefix.
              //If the rootNode for featureSchema is found then set alias prefix to None.
              val aliasPrefixToSend = if (rootNodeFound) {
                // The root node's own name is left out of its children's aliases, which is why
                // "data" vanishes from "items_a".
                if(rootNode.contains(aliasName))
                  None
                else
                  Option(aliasName)
              }
              else
                None
              // Past the root node, rootNode is None, so every descendant is emitted.
              val columns = createSqlColumns(fieldSchema, prefix = Option(sqlColName), aliasPrefix = aliasPrefixToSend, rootNode = rootNodeToSend, geometryFieldNames = geometryFieldNames)
              sqlColumns ++= columns
            }
          // Arrays, maps and scalars are all leaves here and are selected whole; leaves met before
          // the root node are dropped.
          case _ =>
            if (rootNodeFound) {
              sqlColumns += AttributeSqlColumn(fieldName, aliasName, sqlColName)
            }
        }
      }
    }
    sqlColumns.toArray
  }

}

object JsonFileFormat extends Serializable {

  object property {
    /**
     * Only json.lines must always be given; rootNode and dateFormat are optional.
     */
    val jsonLines = Property(
      name = "json.lines",
      dataType = DataType.Boolean,
      required = Required.Always
    )
    val rootNode = Property(
      name = "json.rootNode",
      dataType = DataType.String
    )
    val dateFormatStr = Property(
      name = "json.dateFormat"
    )
  }

  class Provider extends FileFormatProvider {
    override def name: String = "json"

    /**
     * Compressed JSON-lines files are matched by their full double extension.
     */
    override def extensions: Seq[String] = Seq("json", "jsonl", "jsonl.gz", "jsonl.bz2")

    override def readProperties: Seq[Property] = Seq(
      property.jsonLines,
      property.rootNode,
      property.dateFormatStr
    )

    override def writeProperties: Seq[Property] = Seq(
      property.dateFormatStr
    )

    override def load(): FileFormat = new JsonFileFormat
  }

}

trait SqlColumn extends Serializable {
  def name: String

  def alias: String

  def sqlName: String

  /**
   * Renders the expression passed to selectExpr in flatten.
   */
  def toString(): String
}

case class AttributeSqlColumn(name: String, alias: String, sqlName: String) extends SqlColumn {
  /**
   * quoteIdentifier backquotes the alias so names holding dots or spaces survive, e.g. "`p`.`x` as
   * `p_x`".
   */
  override def toString(): String = s"$sqlName as ${quoteIdentifier(alias)}"
}

case class GeometrySqlColumn(name: String, alias: String, sqlName: String) extends SqlColumn {
  // Geometry structs are selected as JSON strings
  override def toString(): String = s"to_json($sqlName) as ${quoteIdentifier(alias)}"
}
