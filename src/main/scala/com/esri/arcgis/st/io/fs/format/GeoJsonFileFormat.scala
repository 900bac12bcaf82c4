/*
 * Reads GeoJSON into a flattened DataFrame. It maps the geo-json read properties onto the parent
 * JSON format's keys, loads the file through the inherited load, and explodes a FeatureCollection
 * into one row per feature. The inherited flatten then runs from each feature's properties node.
 * createSqlColumns appends a geometry column at the top level, and Provider registers the format
 * with its two read properties.
 */
package com.esri.arcgis.st.io.fs.format

import com.esri.arcgis.st.api.io.{DataPipe, FileFormat, FileFormatProvider, Property}
import com.esri.arcgis.st.io.fs.format.GeoJsonFileFormat.property
import com.esri.arcgis.st.io.util.PropertyUtil
import com.esri.arcgis.st.spark.util.SparkSessionUtil
import org.apache.hadoop.fs.Path
import org.apache.spark.SparkContext
import org.apache.spark.sql.types.{ArrayType, StructType}

class GeoJsonFileFormat extends JsonFileFormat {

  override def read(sc: SparkContext, path: Path, properties: Map[String, String]): DataPipe = {
    // Common routine to correctly set some JSON specific options based on input
    val jsonLines = properties.get(property.jsonLines.name)
      .filterNot(str => str == null || str.isEmpty)
    // Null or empty values count as unset, so lines falls back to "false" and the date format to
    // null under the parent JSON keys.
    val dateFormatStr = properties.get(property.dateFormatStr.name)
      .filterNot(str => str == null || str.isEmpty)
    val adjustedProperties = properties ++ Map(
      JsonFileFormat.property.jsonLines.name -> jsonLines.getOrElse("false"),
      JsonFileFormat.property.dateFormatStr.name -> dateFormatStr.orNull
    )
    val spark = SparkSessionUtil.newStandaloneSparkSession()
    // Load the GeoJSON as a data frame
    val df = load(spark, path, adjustedProperties)
    // A GeoJSON could contain a FeatureCollection or a single Feature; support both
    val fields = df.schema.fields
    // A FeatureCollection has a top-level features array and matches. A lone Feature with only
    // type, geometry and properties fields does not match and is used as-is. The name check
    // ignores case.
    val containsFeatures = fields.exists(field => field.name.equalsIgnoreCase("features") && field.dataType.isInstanceOf[ArrayType])
    // Set the feature schema property key from the read properties
    val featureSchema = PropertyUtil.getFeatureSchema(properties)
    // Built from the original properties, not adjustedProperties. The feature schema entry is null
    // when none was supplied.
    val flattenedProperties = properties ++ Map(
      JsonFileFormat.property.rootNode.name -> "properties",
      Property.FeatureSchemaPropertyKey -> featureSchema.map(_.toJson).orNull
    )
    val featuresDF = if (containsFeatures) {
      // explode yields one row per array element, and features.* then lifts each feature struct's
      // fields into top-level columns.
      val featuresExploded = df.selectExpr("explode(features) as features")
      featuresExploded.selectExpr("features.*")
    } else {
      df
    }
    val flattenDF = flatten(featuresDF, spark, flattenedProperties)
    DataPipe(flattenDF)
  }

  protected override def createSqlColumns(schema: StructType, prefix: Option[String] = None, aliasPrefix: Option[String] = None,
                                          rootNode: Option[String] = None, geometryFieldNames: Seq[String] = Nil): Array[SqlColumn] = {
    val columns = super.createSqlColumns(schema, prefix, aliasPrefix, rootNode, geometryFieldNames)
    // Add the geometry column at the top level only
    if (prefix.isEmpty) {
      val geometryColumn = GeometrySqlColumn("geometry", "geometry", "geometry")
      columns ++ Array(geometryColumn)
    } else columns
  }
}

object GeoJsonFileFormat extends Serializable {

  object property {
    val jsonLines = Property("geo-json.lines", required = Property.Required.Always, dataType = Property.DataType.Boolean)
    val dateFormatStr = Property("geo-json.dateFormat")
  }

  class Provider extends FileFormatProvider {
    override def name: String = "geo-json"
    override def extensions: Seq[String] = Seq("json", "jsonl", "jsonl.gz", "jsonl.bz2")
    override def readProperties: Seq[Property] = Seq(property.jsonLines, property.dateFormatStr)
    override def load(): FileFormat = new GeoJsonFileFormat
  }

}
