/*
 * Declares the settings a source, format or file system accepts. Each setting has a name, when it
 * is required, when it applies, its value type, whether it is a password, and its allowed values.
 * Required and Relevance can depend on other properties being set or holding listed values. The
 * companion also holds the property keys shared by readers and writers.
 */
package com.esri.arcgis.st.api.io

import com.esri.arcgis.st.api.io.Property._

/**
 * By default a property is optional, always relevant, a string, not sensitive and open to any
 * value.
 */
case class Property(name: String,
                    required: Required = Required.Never,
                    relevance: Relevance = Relevance.Always,
                    dataType: DataType = DataType.String,
                    sensitivity: Sensitivity = Sensitivity.Normal,
                    options: Options = Options.Any)

object Property {

  /**
   * Key for the write mode; its values are the four WriteMode constants below.
   */
  val WriteMode = "write.mode"
  val WriteModeAppend = "append"
  val WriteModeOverwrite = "overwrite"
  val WriteModeErrorIfExists = "errorifexists"
  val WriteModeIgnore = "ignore"
  val FilterWhereClausePropertyKey = "filter.where"
  val FilterSpatialExtentPropertyKey = "filter.spatialExtent"
  val FilterTemporalExtentPropertyKey = "filter.temporalExtent"
  val FileFormatNamePropertyKey = "fileformat"
  val FeatureSchemaPropertyKey = "feature.schema"
  /**
   * DatasetDefinition stores field names and Spark type names under these two keys as comma-joined
   * lists.
   */
  val FieldNamesPropertyKey = "field.names"
  val FieldTypesPropertyKey = "field.types"
  val ExtensionPropertyKey = "extension"

  sealed trait Required

  object Required {
    case object Always extends Required
    case object Never extends Required
    case class WhenPropertyDefined(propertyName: String) extends Required
    /**
     * Required only when the named property holds one of the listed values.
     */
    case class WhenPropertyIn(propertyName: String, valueList: Seq[String]) extends Required
    /**
     * Required only when every condition in the list holds.
     */
    case class CompositeAnd(conditions: Seq[Required]) extends Required
  }

  sealed trait Relevance {
    /**
     * Each call wraps just two operands, so a and b and c nests as
     * CompositeAnd(Seq(CompositeAnd(Seq(a, b)), c)).
     */
    def and(other: Relevance): Relevance = Relevance.CompositeAnd(Seq(this, other))
  }

  object Relevance {
    case object Always extends Relevance
    case class WhenPropertyDefined(propertyName: String) extends Relevance
    case class WhenPropertyIn(propertyName: String, valueList: Seq[String]) extends Relevance
    case class CompositeAnd(and: Seq[Relevance]) extends Relevance
  }

  sealed trait DataType

  object DataType {
    case object Boolean extends DataType
    case object Double extends DataType
    case object Integer extends DataType
    case object String extends DataType
  }

  sealed trait Sensitivity

  object Sensitivity {
    case object Normal extends Sensitivity
    /**
     * Marks a property whose value is a password.
     */
    case object Password extends Sensitivity
  }

  sealed trait Options

  object Options {
    case object Any extends Options
    /**
     * Restricts the value to the listed strings.
     */
    case class List(values: Seq[String]) extends Options
  }
}
