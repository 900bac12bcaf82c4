/*
 * Infers geometry and time field mappings from a sample of feature attributes, then applies those
 * mappings as an overlay on the features. Discovery only fills in a mapping when the schema lacks
 * that kind of field and the caller's properties do not already set it. Each discovered mapping is
 * stored as a JSON property value. The apply step reads those property values back and wraps the
 * features so the mapped fields appear. It can also drop the geometry source columns, so the
 * property map is what links discovery to application.
 */
package com.esri.arcgis.st.io.discovery

import com.esri.arcgis.st._
import com.esri.arcgis.st.geometry.{Geometry, GeometryFormat}
import com.esri.arcgis.st.io.PropertyConstants
import com.esri.arcgis.st.spark._
import org.apache.commons.logging.LogFactory

object FieldMappingDiscoveryUtil {

  private val log = LogFactory.getLog(FieldMappingDiscoveryUtil.getClass)

  def discoverGeometry(schema: FeatureSchema, sample: Array[Array[Any]]): Option[GeometryMapping] = {
    GeometryMappingDiscovery.discoverGeometry(schema, sample)
  }

  /**
   * An expression, when present, wins over field lists. Otherwise the extractor uses the formats
   * of the listed fields and their schema indexes, and the result is None if the mapping names no
   * fields. Any failure here is rethrown wrapped as MappedGeometryInvalid.
   */
  def createGeometryExtractor(mapping: GeometryMapping, schema: FeatureSchema): Option[AttributeExtractor[Geometry]] = try {
    if (mapping.expression.isDefined) {
      Some(ExpressionGeometryExtractor(schema, mapping.expression.get))
    } else {
      mapping.fields.map(fields => new FieldFormatGeometryExtractor(GeometryFormat(fields.flatMap(_.formats)), schema.attributeIndexes(fields.map(_.name)).toArray))
    }
  } catch {
    case t: Throwable => throw MappedGeometryInvalid(t)
  }

  def discoverTime(schema: FeatureSchema, sample: Array[Array[Any]]): Option[TimeMapping] = {
    TimeMappingDiscovery.discover(schema, sample)
  }

  /**
   * Yields None when the mapping names no fields, and otherwise an extractor built by
   * TimeMappingUtil.
   */
  def createTimeExtractor(timeField: TimeMapping, schema: FeatureSchema) = {
    timeField.fields.map(_ => TimeMappingUtil.getExtractor(schema, timeField))
  }

  def discoverGeometryAndTimeMappings(features: FeatureSchemaRDD, properties: Map[String, String]): Map[String, String] = {
    val schema = features.featureSchema
    // Geometry discovery runs only if the schema has no geometry and no geometry mapping was
    // supplied; time follows the same rule on the next line.
    val needGeometry = schema.geometry.isEmpty && !properties.isDefinedAt(PropertyConstants.GeometryMapping)
    val needTime = schema.time.isEmpty && !properties.isDefinedAt(PropertyConstants.TimeMapping)
    if (needGeometry || needTime) {
      // sample the attributes of up to 50 features
      val sample = features.take(50).map(_.cloneAttributes)
      val discoverGeometryProps: Map[String, String] = if (needGeometry) {
        val discovered = discoverGeometry(schema, sample)
        discovered.map { discovered =>
          val json = discovered.toJson
          log.debug(s"Discovered geometry mapping '$json'")
          Map(PropertyConstants.GeometryMapping -> json)
        }.getOrElse(Map.empty)
      } else Map.empty
      val discoverTimeProps: Map[String, String] = if (needTime) {
        val discovered = discoverTime(schema, sample)
        discovered.map { discovered =>
          val json = discovered.toJson
          log.debug(s"Discovered time mapping '$json'")
          Map(PropertyConstants.TimeMapping -> json)
        }.getOrElse(Map.empty)
      } else Map.empty
      // Discovered keys can only be ones missing from properties, so appending them never
      // overwrites a caller-supplied value.
      properties ++ discoverGeometryProps ++ discoverTimeProps
    } else properties
  }

  def maybeApplyGeometryAndTimeMappings(features: FeatureSchemaRDD, properties: scala.collection.Map[String, String]): FeatureSchemaRDD = {
    if (properties.isDefinedAt(PropertyConstants.GeometryMapping) || properties.isDefinedAt(PropertyConstants.TimeMapping)) {
      // apply geometry mapping if the properties define one
      val geometry = properties.get(PropertyConstants.GeometryMapping).map(s => GeometryMapping(s))
      // apply time mapping if properties define one
      val time = properties.get(PropertyConstants.TimeMapping).map(s => TimeMapping(s))
      if (geometry.isDefined || time.isDefined) {
        log.debug(s"Applying special field mappings for ${Seq(geometry.map(_ => "geometry"), time.map(_ => "time")).flatten.mkString("[", ",", "]")}")
        // Source fields are dropped only when the geometry mapping sets dropSourceFields to true;
        // a missing or false setting keeps them.
        val dropSourceFields = geometry.exists(_.dropSourceFields.exists(b => b))
        val mappedRDD = new MappedFieldsOverlayRDD(features, geometry, time)

        if (dropSourceFields) {
          // Only geometry source fields are removed, never time sources. For example, if the
          // mapping uses lon and lat with drop set, every other overlay attribute is selected in
          // schema order.
          val sourceFieldsToDrop: Seq[String] = geometry.flatMap(g => g.fields.map(_.map(_.name))).getOrElse(Seq.empty)
          val attributesToSelect = mappedRDD.featureSchema.attributes.filterNot(a => sourceFieldsToDrop.contains(a.name))
          val attributeNamesToSelect = attributesToSelect.map(_.name)
          mappedRDD.select(attributeNamesToSelect: _*)
        } else mappedRDD

      } else features
    } else features
  }

}
