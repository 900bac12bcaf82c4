package com.esri.arcgis.st.spark

import com.esri.arcgis.st.bins.MeshBinner
import com.esri.arcgis.st.bins.mesh.GridMesh.GridBin
import com.esri.arcgis.st.spark.stats.Summarizer
import com.esri.arcgis.st.stats.{StatsCombinerUtil, SummaryStatistic, SummaryStatisticAccumulator}
import com.esri.arcgis.st.{Feature, FeatureSchema}
import org.apache.spark.rdd.RDD
import org.apache.spark.{Partition, TaskContext}

/** The features keyed by their bin; those the binner places in no bin are left out. */
class BinnedRDD(features: RDD[Feature], binner: MeshBinner) extends RDD[(GridBin, Feature)](features) {

  override protected def getPartitions: Array[Partition] = firstParent[Feature].partitions

  override def compute(split: Partition, context: TaskContext): Iterator[(GridBin, Feature)] =
    firstParent[Feature].iterator(split, context).flatMap(f => binner.binOf(f).map(_ -> f))

  /** One feature per occupied bin: its id the bin, its attributes the accumulators of the summarizer's fields. */
  def preSummarize(schema: FeatureSchema, summaries: Seq[SummaryStatistic]): FeatureSchemaRDD = {
    val combiner = new StatsCombinerUtil(schema, summaries)
    val bins = this.combineByKey[Array[SummaryStatisticAccumulator]](combiner.createCombiner _, combiner.mergeValue _, combiner.mergeCombiners _)
      .map { case (bin, accs) => Feature(accs.toArray[Any], null, null, bin) }
    new GenericFeatureSchemaRDD(bins, FeatureSchema(Summarizer(schema, summaries).resultSchema, None, None))
  }
}
