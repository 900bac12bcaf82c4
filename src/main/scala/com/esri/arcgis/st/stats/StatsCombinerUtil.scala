/*
 * Supplies the three functions combineByKey needs to summarize a bin. Slot 0 of each accumulator
 * array is a record count, and each later slot serves one summary statistic in the order given.
 * createCombiner starts a bin from its first feature, mergeValue adds later features, and
 * mergeCombiners joins partial bins from different partitions.
 */
package com.esri.arcgis.st.stats

import com.esri.arcgis.st.{Feature, FeatureSchema}

/** Builds and merges the accumulators of a bin: the record count, then one per summary statistic. */
class StatsCombinerUtil(schema: FeatureSchema, summaries: Seq[SummaryStatistic]) extends Serializable {

  private val statistics = (Statistic.Count +: summaries.map(_.statistic)).toArray
  /**
   * Slot 0 holds -1 because the record count reads no field; the other slots hold the attribute
   * index of their statistic's field.
   */
  private val indexes = (-1 +: summaries.map(s => schema.attributeIndex(s.fieldName))).toArray

  def createCombiner(feature: Feature): Array[SummaryStatisticAccumulator] =
    mergeValue(statistics.map(SummaryStatisticAccumulator(_)), feature)

  def mergeValue(accs: Array[SummaryStatisticAccumulator], feature: Feature): Array[SummaryStatisticAccumulator] =
    // The count slot adds 1 for every feature, and the others add the field's value. For example,
    // with a Mean on v, a feature with v = 2.5 turns empty [Count, Mean] accumulators into counts
    // 1 and 1, with the Mean's sum at 2.5.
    accs.indices.map(i => accs(i).add(if (indexes(i) < 0) 1 else feature(indexes(i)))).toArray

  def mergeCombiners(a: Array[SummaryStatisticAccumulator], b: Array[SummaryStatisticAccumulator]): Array[SummaryStatisticAccumulator] =
    // Zipping by position works because both arrays are built from the same statistics array, so
    // slot i holds the same statistic on each side.
    a.zip(b).map { case (x, y) => x.merge(y) }
}
