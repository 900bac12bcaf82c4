/*
 * Holds a dataset's name and properties and records which property keys are read, so unused keys
 * can be reported. The `fieldNames` and `fieldTypes` builders return new definitions with
 * comma-joined values. `toFeatureSchema` turns a stored schema, or those two lists, into a
 * FeatureSchema.
 */
package com.esri.arcgis.st.api.io

import com.esri.arcgis.st.FeatureSchema
import com.esri.arcgis.st.io.util.PropertyUtil
import com.esri.arcgis.st.spark.df.SchemaUtil
import org.apache.spark.sql.catalyst.parser.CatalystSqlParser
import org.apache.spark.sql.types.StructField

import scala.collection.immutable.AbstractMap
import scala.collection.mutable
import scala.util.Try

/**
 * Reads of `properties` are recorded, so `keysNotAccessed` names the keys a data source never read.
 */
class DatasetDefinition(val name: String, initialProperties: Map[String, String]) extends Serializable {

  /**
   * Shared with every RecordingMap made from `properties` by + or -, so reads through those maps
   * count too.
   */
  private val accessed = mutable.Set[String]()

  val properties: Map[String, String] = new DatasetDefinition.RecordingMap(initialProperties, accessed)

  def fieldNames(names: Array[String]): DatasetDefinition =
    // Starts from initialProperties, so the new definition has its own, empty record of accessed
    // keys.
    DatasetDefinition(name, initialProperties + (Property.FieldNamesPropertyKey -> names.mkString(",")))

  def fieldTypes(types: Array[String]): DatasetDefinition =
    DatasetDefinition(name, initialProperties + (Property.FieldTypesPropertyKey -> types.mkString(",")))

  /**
   * A key counts as accessed only when it is looked up through get. Iterating over the map does
   * not record anything.
   */
  def keysNotAccessed: Seq[String] = initialProperties.keys.filterNot(accessed).toSeq

  /** Field types are Spark type names; fields whose type has no attribute type are left out. */
  def toFeatureSchema: FeatureSchema = PropertyUtil.getFeatureSchema(initialProperties).getOrElse {
    // Splits on commas outside parentheses, so "decimal(10,2),string" gives "decimal(10,2)" and
    // "string".
    def list(key: String) = initialProperties.get(key).map(_.split(",(?![^(]*\\))")).getOrElse(Array.empty[String])
    // Names and types are paired by position, and any extra entries in the longer list are
    // dropped.
    val attributes = list(Property.FieldNamesPropertyKey).zip(list(Property.FieldTypesPropertyKey)).flatMap { case (n, t) =>
      // Types Spark cannot parse, and Spark types with no attribute type, are left out rather than
      // failing.
      Try(CatalystSqlParser.parseDataType(t)).toOption.flatMap(dt => SchemaUtil.sparkTypeToEsriTypeOpt(StructField(n, dt)))
    }
    FeatureSchema(attributes.toSeq, None, None)
  }
}

object DatasetDefinition {

  def apply(name: String, properties: Map[String, String] = Map()): DatasetDefinition = new DatasetDefinition(name, properties)

  /**
   * Lookups through get (and through apply and contains, which call it) add the key to accessed
   * before reading.
   */
  private class RecordingMap[V](underlying: Map[String, V], accessed: mutable.Set[String])
    extends AbstractMap[String, V] with Serializable {
    override def get(key: String): Option[V] = { accessed += key; underlying.get(key) }
    override def iterator: Iterator[(String, V)] = underlying.iterator
    override def +[V1 >: V](kv: (String, V1)): Map[String, V1] = new RecordingMap(underlying + kv, accessed)
    override def -(key: String): Map[String, V] = new RecordingMap(underlying - key, accessed)
  }
}
