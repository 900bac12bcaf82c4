/*
 * Reads Esri JSON files into a DataPipe. read maps the esri-json.* properties onto the generic
 * JSON keys and loads a DataFrame through the inherited load. It then explodes a top-level
 * features array when one exists and flattens the rows with the root node set to "attributes". The
 * feature schema comes from the supplied properties, or else is derived from the document's
 * fields, geometryType, objectIdFieldName and spatialReference elements. The companion object
 * declares both properties and a Provider that registers the format under "esri-json".
 */
package com.esri.arcgis.st.io.fs.format

import com.esri.arcgis.st._
import com.esri.arcgis.st.api.io._
import com.esri.arcgis.st.geometry.{GeometryType, SpatialReference}
import com.esri.arcgis.st.io.util.PropertyUtil
import com.esri.arcgis.st.spark.util.SparkSessionUtil
import org.apache.hadoop.fs.Path
import org.apache.spark.SparkContext
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row}

import scala.collection.mutable.ArrayBuffer
import scala.util.Try

/**
  * Esri JSON file format
  */
class EsriJsonFileFormat extends JsonFileFormat {

  override def read(sc: SparkContext,
                    path: Path,
                    properties: Map[String, String]): DataPipe = {
    import EsriJsonFileFormat._

    // sanitize properties
    val jsonLines = properties.get(property.jsonLines.name).filterNot(str => str == null || str.isEmpty)
    // Null or empty values count as absent: jsonLines then becomes "false", so a file is parsed as
    // one multi-line document. A missing dateFormat is passed on as null.
    val dateFormatStr = properties.get(property.dateFormatStr.name).filterNot(str => str == null || str.isEmpty)
    // These adjusted keys are used only by load; flattenedProperties below starts again from the
    // caller's original properties.
    val adjustedProperties = properties ++ Map(
      JsonFileFormat.property.jsonLines.name -> jsonLines.getOrElse("false"),
      JsonFileFormat.property.dateFormatStr.name -> dateFormatStr.orNull
    )

    val spark = SparkSessionUtil.newStandaloneSparkSession()
    val df = load(spark, path, adjustedProperties)

    // determine if there is any need to extract contents of features element
    val fields = df.schema.fields
    // Only an array-typed "features" field triggers exploding; a features field of any other type
    // is left in place.
    val containsFeatures = fields.exists(field => field.name.equalsIgnoreCase("features") && field.dataType.isInstanceOf[ArrayType])

    // ensure that feature schema and root node are properly set
    val featureSchema = PropertyUtil.getFeatureSchema(properties).orElse(deriveSchema(df))
    // If no schema was supplied or derived, the schema key is set to null.
    val flattenedProperties = properties ++ Map(
      JsonFileFormat.property.rootNode.name -> "attributes",
      Property.FeatureSchemaPropertyKey -> featureSchema.map(_.toJson()).orNull
    )

    val featuresDF = if (containsFeatures) {
      // Each array element becomes its own row; for example, a document with three features yields
      // three rows, and "features.*" lifts each feature's struct members to top-level columns.
      val featuresExploded = df.selectExpr("explode(features) as features")
      featuresExploded.selectExpr("features.*")
    } else df

    val flattenDF = flatten(featuresDF, spark, flattenedProperties)

    DataPipe(flattenDF)
  }

  override protected def createSqlColumns(schema: StructType,
                                          prefix: Option[String] = None,
                                          aliasPrefix: Option[String] = None,
                                          rootNode: Option[String] = None,
                                          geometryFieldNames: Seq[String] = Nil): Array[SqlColumn] = {
    val columns = super.createSqlColumns(schema, prefix, aliasPrefix, rootNode, geometryFieldNames)
    // The geometry column is appended at the top level only.
    if (prefix.isEmpty) {
      val geometryColumn = GeometrySqlColumn("geometry", "geometry", "geometry")
      columns ++ Array(geometryColumn)
    } else columns
  }

  // derives a feature schema from the top-level fields, geometryType,
  // objectIdFieldName and spatialReference elements of the document
  private def deriveSchema(df: DataFrame): Option[FeatureSchema] = {
    val fields = df.schema.fields

    // determine which columns to create
    val containsFields = fields.exists(field => field.name.equalsIgnoreCase("fields") && field.dataType.isInstanceOf[ArrayType])
    // A field is used only when both its name (case-insensitive) and its type match, so a
    // same-named field of another type is ignored.
    val containsGeometryType = fields.exists(field => field.name.equalsIgnoreCase("geometryType") && field.dataType.isInstanceOf[StringType])
    val containsObjectIdField = fields.exists(field => field.name.equalsIgnoreCase("objectIdFieldName") && field.dataType.isInstanceOf[StringType])
    val containsSpatialReference = fields.exists(field => field.name.equalsIgnoreCase("spatialReference") && field.dataType.isInstanceOf[StructType])

    val columns = ArrayBuffer.empty[SqlColumn]
    if (containsFields) columns += AttributeSqlColumn("fields", "fields", "fields")
    if (containsGeometryType) columns += AttributeSqlColumn("geometryType", "geometryType", "geometryType")
    if (containsObjectIdField) columns += AttributeSqlColumn("objectIdFieldName", "objectIdFieldName", "objectIdFieldName")
    if (containsSpatialReference) columns += GeometrySqlColumn("spatialReference", "spatialReference", "spatialReference")

    var featureSchema: Option[FeatureSchema] = None
    if (columns.nonEmpty) {
      // populate above columns
      val columnExprs = columns.map(_.toString)
      val schemaDF = df.selectExpr(columnExprs: _*)
      // Every row is collected to the driver, but only the first one is used to build the schema.
      val schemaRows = schemaDF.rdd.collect()
      // build feature schema
      featureSchema = schemaRows.headOption.map { row =>
        // read property for identifying object id field
        val objectIdFieldName = Try(row.getAs[String]("objectIdFieldName")).toOption
        val attributes = if (containsFields) {
          // derive attributes
          val fieldIndex = row.fieldIndex("fields")
          val fields = row.getSeq[Row](fieldIndex)
          fields.map { field =>
            val fieldName = field.getAs[String]("name")
            val fieldType = field.getAs[String]("type")
            val attributeDataType = AttributeDataType.fromEsriType(fieldType)
            // For example, with objectIdFieldName "OBJECTID", the field named "OBJECTID" gets an
            // OBJECT_ID tag carrying its own data type; every other field gets no tags.
            val tags = if (objectIdFieldName.contains(fieldName)) Seq(Tag(Tag.OBJECT_ID, Seq(attributeDataType))) else Nil
            Attribute(fieldName, attributeDataType, true, tags)
          }
        } else Nil

        // read property for identifying geometry type
        val geometryType = Try(row.getAs[String]("geometryType")).toOption
        // read property for identifying spatial reference
        val spatialReference = Try(row.getAs[String]("spatialReference")).toOption.map { jsonStr => SpatialReference.fromJson(jsonStr) }
        // derive geometry info
        val geometryInfo = geometryType.map { geomType => GeometryInfo(GeometryType.fromEsriType(geomType), spatialReference) }

        FeatureSchema(attributes, geometryInfo, None)
      }
    }

    featureSchema
  }

}

object EsriJsonFileFormat extends Serializable {

  object property {
    /**
     * Declared as a required boolean; read still falls back to "false" when the value is null or
     * empty.
     */
    val jsonLines = Property("esri-json.lines", required = Property.Required.Always, dataType = Property.DataType.Boolean)
    val dateFormatStr = Property("esri-json.dateFormat")
  }

  class Provider extends FileFormatProvider {

    override def name: String = "esri-json"

    /**
     * These extensions let the provider pick up plain, line-delimited and gzip- or
     * bzip2-compressed JSON files.
     */
    override def extensions: Seq[String] = Seq("json", "jsonl", "jsonl.gz", "jsonl.bz2")

    override def readProperties: Seq[Property] = {
      Seq(
        property.jsonLines,
        property.dateFormatStr
      )
    }

    /**
     * Each call creates a new, independent format instance.
     */
    override def load(): FileFormat = new EsriJsonFileFormat()

  }

}
