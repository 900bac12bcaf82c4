package com.esri.arcgis.st

import com.esri.arcgis.st.geometry.Geometry

import scala.util.Try

/**
 * Makes a geometry from a geometry text (WKT, GeoJSON or Esri JSON) in which {field} stands for the
 * value of that attribute, e.g. POINT ({lon} {lat}).
 */
case class ExpressionGeometryExtractor(schema: FeatureSchema, expression: String) extends AttributeExtractor[Geometry] {
  private val references = """\{([^{}"]+)\}""".r.findAllMatchIn(expression).map(_.group(1))
    .toList.distinct.map(name => name -> schema.attributeIndex(name))

  override def extractOrNull(feature: Feature): Geometry = {
    val values = references.map { case (name, i) => name -> feature(i) }
    if (values.exists(_._2 == null)) null
    else {
      val text = values.foldLeft(expression) { case (t, (name, v)) => t.replace(s"{$name}", v.toString) }.trim
      Try(if (!text.startsWith("{")) Geometry.fromWkt(text)
      else if (text.contains("\"type\"")) Geometry.fromGeoJson(text) else Geometry.fromEsriJson(text)).getOrElse(null)
    }
  }
}
