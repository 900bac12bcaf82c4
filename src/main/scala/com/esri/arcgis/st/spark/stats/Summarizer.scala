package com.esri.arcgis.st.spark.stats

import com.esri.arcgis.st.stats.{Statistic, SummaryStatistic}
import com.esri.arcgis.st.{Attribute, AttributeDataType, FeatureSchema}

/** The fields of a bin summary: COUNT, then one per statistic named like MEAN_field. */
case class Summarizer(schema: FeatureSchema, summaries: Seq[SummaryStatistic]) {

  def resultSchema: Seq[Attribute] = Attribute("COUNT", AttributeDataType.Int64, nullable = false) +: summaries.map { s =>
    val dataType = if (s.statistic == Statistic.Count) AttributeDataType.Int64 else AttributeDataType.Float64
    Attribute(s"${s.statistic.typeString.toUpperCase}_${s.fieldName}", dataType, nullable = true)
  }
}
