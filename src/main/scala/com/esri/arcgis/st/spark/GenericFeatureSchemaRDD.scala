/*
 * Attaches a schema to an RDD of features without changing its data. It has the same partitions
 * and reads each partition straight from the parent, so the schema travels with the RDD under the
 * HasFeatureSchema type.
 */
package com.esri.arcgis.st.spark

import com.esri.arcgis.st.{Feature, FeatureSchema, HasFeatureSchema}
import org.apache.spark.rdd.RDD
import org.apache.spark.{Partition, TaskContext}

/** Gives any RDD of features a schema. */
class GenericFeatureSchemaRDD(rdd: RDD[Feature], val featureSchema: FeatureSchema)
  extends RDD[Feature](rdd) with HasFeatureSchema {

  /**
   * Passing rdd to the RDD constructor gives a one-to-one dependency, so partitions map to their
   * parents by index.
   */
  override protected def getPartitions: Array[Partition] = firstParent[Feature].partitions

  override def compute(split: Partition, context: TaskContext): Iterator[Feature] =
    firstParent[Feature].iterator(split, context)
}
