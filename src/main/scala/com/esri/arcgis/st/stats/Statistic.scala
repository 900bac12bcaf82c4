/*
 * Names the summary statistics, each with a lowercase type string used to look it up and to name
 * result fields, and pairs a statistic with the field it summarizes.
 */
package com.esri.arcgis.st.stats

sealed abstract class Statistic(val typeString: String) extends Serializable {
  def on(fieldName: String): SummaryStatistic = SummaryStatistic(this, fieldName)
}

object Statistic {
  case object Count extends Statistic("count")
  case object Sum extends Statistic("sum")
  case object Min extends Statistic("min")
  case object Max extends Statistic("max")
  case object Mean extends Statistic("mean")

  /**
   * This list fixes the lookup order used by fromTypeString.
   */
  val values: Seq[Statistic] = Seq(Count, Sum, Min, Max, Mean)

  /**
   * Matching ignores case, so "MEAN" and "mean" both give Mean; an unknown string throws.
   */
  def fromTypeString(s: String): Statistic = values.find(_.typeString.equalsIgnoreCase(s))
    .getOrElse(throw new IllegalArgumentException(s"Unknown statistic '$s'"))
}

case class SummaryStatistic(statistic: Statistic, fieldName: String)

object SummaryStatistic {
  /** No statistics: a summary always holds the record count. */
  val recordCountOnly: Seq[SummaryStatistic] = Nil
}
