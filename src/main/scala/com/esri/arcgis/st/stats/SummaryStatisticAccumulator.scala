package com.esri.arcgis.st.stats

/** Count, sum, min and max of the non-null values added; getResult is the statistic's value (min, max, mean NaN when none). */
case class SummaryStatisticAccumulator(statistic: Statistic, count: Long = 0L, sum: Double = 0.0,
                                       min: Double = Double.NaN, max: Double = Double.NaN) {

  def add(value: Any): SummaryStatisticAccumulator = value match {
    case null => this
    case n: Number => val v = n.doubleValue; merge(SummaryStatisticAccumulator(statistic, 1L, v, v, v))
    case _ => copy(count = count + 1)
  }

  def merge(o: SummaryStatisticAccumulator): SummaryStatisticAccumulator =
    if (count == 0) o
    else if (o.count == 0) this
    else copy(count = count + o.count, sum = sum + o.sum, min = math.min(min, o.min), max = math.max(max, o.max))

  def getResult: Any = statistic match {
    case Statistic.Count => count
    case Statistic.Sum => sum
    case Statistic.Min => min
    case Statistic.Max => max
    case Statistic.Mean => if (count == 0) Double.NaN else sum / count
  }
}
