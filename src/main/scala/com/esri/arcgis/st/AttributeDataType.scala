/*
 * Names the attribute types a feature schema can hold and maps type names to them in two ways.
 * `apply` looks up this library's own names, and `fromEsriType` maps Esri JSON field types.
 */
package com.esri.arcgis.st

sealed abstract class AttributeDataType(val typeName: java.lang.String) extends Serializable {
  override def toString: java.lang.String = typeName
}

/**
 * Marks the integer and floating-point types, so callers can match on numeric attributes as one
 * group.
 */
sealed trait NumericDataType extends AttributeDataType

object AttributeDataType {
  case object String extends AttributeDataType("String")
  case object Int8 extends AttributeDataType("Int8") with NumericDataType
  case object Int16 extends AttributeDataType("Int16") with NumericDataType
  case object Int32 extends AttributeDataType("Int32") with NumericDataType
  case object Int64 extends AttributeDataType("Int64") with NumericDataType
  case object Float32 extends AttributeDataType("Float32") with NumericDataType
  case object Float64 extends AttributeDataType("Float64") with NumericDataType
  case object Date extends AttributeDataType("Date")
  case object Boolean extends AttributeDataType("Boolean")
  case object Binary extends AttributeDataType("Binary")

  /**
   * `apply` searches only this list, so a new case object must also be added here to be found by
   * name.
   */
  val values: Seq[AttributeDataType] = Seq(String, Int8, Int16, Int32, Int64, Float32, Float64, Date, Boolean, Binary)

  /**
   * The match is exact and case-sensitive: "Int32" gives Int32, while "int32" throws.
   */
  def apply(typeName: java.lang.String): AttributeDataType = values.find(_.typeName == typeName)
    .getOrElse(throw new IllegalArgumentException(s"Unknown attribute data type '$typeName'"))

  /** Maps an Esri JSON field type such as "esriFieldTypeInteger". */
  def fromEsriType(esriType: java.lang.String): AttributeDataType = esriType match {
    case "esriFieldTypeSmallInteger" => Int16
    // An object id field is read as a plain 32-bit integer, the same as an ordinary integer field.
    case "esriFieldTypeInteger" | "esriFieldTypeOID" => Int32
    case "esriFieldTypeBigInteger" => Int64
    case "esriFieldTypeSingle" => Float32
    case "esriFieldTypeDouble" => Float64
    // Identifier and XML fields have no type of their own and are kept as text.
    case "esriFieldTypeString" | "esriFieldTypeGUID" | "esriFieldTypeGlobalID" | "esriFieldTypeXML" => String
    case "esriFieldTypeDate" => Date
    case "esriFieldTypeBlob" => Binary
    // Any other name throws, including Esri field types that are not listed here.
    case _ => throw new IllegalArgumentException(s"Unsupported Esri field type '$esriType'")
  }
}
