package com.esri.arcgis.st

case class Attribute(name: String, dataType: AttributeDataType, nullable: Boolean, tags: Seq[Tag] = Nil)

/** Marks an attribute's role, e.g. the object id; `types` are the data types the role accepts. */
case class Tag(name: String, types: Seq[AttributeDataType])

object Tag {
  val OBJECT_ID = "OBJECT_ID"
}
