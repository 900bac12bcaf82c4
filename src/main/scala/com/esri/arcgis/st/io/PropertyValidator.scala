/*
 * Checks a string-keyed property map against property definitions and throws when required values
 * are absent or typed values fail to parse. Each definition is first tested for relevance against
 * the same map, and only relevant definitions are checked further. A missing value counts as an
 * error only when its required condition holds, so conditions can depend on other properties.
 */
package com.esri.arcgis.st.io

import com.esri.arcgis.st.api.io.Property.{DataType, Relevance, Required}
import com.esri.arcgis.st.api.io.{MissingRequiredProperties, Property}

import scala.collection.mutable.ListBuffer
import scala.util.Try

object PropertyValidator {

  /**
   * Condition values match case-insensitively, but property names must match exactly; e.g.
   * WhenPropertyIn("format", ["csv"]) with format=CSV gives true, and CompositeAnd over an empty
   * list gives true.
   */
  private def resolveIsRequired(required: Required, properties: Map[String, String]): Boolean = required match {
    case Required.Always ⇒ true
    case condition: Required.WhenPropertyDefined ⇒ properties.contains(condition.propertyName)
    case condition: Required.WhenPropertyIn ⇒
      val values = condition.valueList
      properties.get(condition.propertyName).exists(v ⇒ values.exists(_.equalsIgnoreCase(v)))
    case condition: Required.CompositeAnd ⇒ condition.conditions.forall(resolveIsRequired(_, properties))
    case Required.Never ⇒ false
  }

  private def resolveIsRelevant(relevance: Relevance, properties: Map[String, String]): Boolean = relevance match {
    case Relevance.Always ⇒ true
    case condition: Relevance.WhenPropertyDefined ⇒ properties.contains(condition.propertyName)
    case condition: Relevance.WhenPropertyIn ⇒
      val values = condition.valueList
      properties.get(condition.propertyName).exists(v ⇒ values.exists(_.equalsIgnoreCase(v)))
    // Relevant only when every nested condition holds against the same map.
    case condition: Relevance.CompositeAnd ⇒ condition.and.forall(resolveIsRelevant(_, properties))
  }

  /**
   * Gathers all failures across every definition before throwing, so one call reports every
   * offending name.
   */
  def validate(properties: Map[String, String], definitions: Seq[Property]): Unit = {
    val missingProperties = ListBuffer[String]()
    val invalidDataTypes = ListBuffer[String]()
    definitions.foreach { definition ⇒
      val relevant = resolveIsRelevant(definition.relevance, properties)
      if (relevant) {
        properties.get(definition.name) match {
          case Some(value) ⇒
            val validDataType = definition.dataType match {
              // toBoolean accepts only "true" or "false" in any case, so "1" or "yes" is flagged;
              // toInt rejects "3.5" and values beyond Int range.
              case DataType.Boolean ⇒ Try(value.toBoolean).isSuccess
              case DataType.Double ⇒ Try(value.toDouble).isSuccess
              case DataType.Integer ⇒ Try(value.toInt).isSuccess
              // Any other data type accepts every string.
              case _ ⇒ true
            }
            if (!validDataType) invalidDataTypes += definition.name
          case None ⇒
            val required = resolveIsRequired(definition.required, properties)
            if (required) missingProperties += definition.name
        }
      }
    }
    // Missing properties win: type errors are reported only when nothing required is missing.
    if (missingProperties.nonEmpty)
      throw new MissingRequiredProperties(missingProperties)
    if (invalidDataTypes.nonEmpty) {
      val propList = invalidDataTypes.mkString(",")
      throw new Exception(s"Invalid property types: $propList")
    }
  }
}
