package com.esri.arcgis.st.io.discovery

import com.esri.arcgis.st._
import com.esri.arcgis.st.geometry.Envelope
import com.esri.arcgis.st.spark._
import com.esri.arcgis.st.time.Interval
import org.apache.spark.rdd.RDD
import org.apache.spark.{Partition, TaskContext}

import scala.annotation.meta.param

/** Represents an RDD containing features that include newly mapped field values from either geometry, time, or both.
  *
  * @param prev          RDD[Feature] to which new field calculations are added
  * @param geometryField Optional GeometryMapping - Defines the how to build a new geometry per feature.
  * @param timeField     Optional TimeMapping - Defines the how to build a new time value per feature.
  */
class MappedFieldsOverlayRDD(@(transient @param) private val prev: RDD[Feature] with HasFeatureSchema,
                             geometryField: Option[GeometryMapping],
                             timeField: Option[TimeMapping]
                          ) extends RDD[Feature](prev) with HasFeatureSchema with HasTransientExtendedInfo {

  /** Defines the layer's schema. */
  override val featureSchema = new FeatureSchema(
    prev.featureSchema.attributes,
    geometryField.map(x => new GeometryInfo(x.geometryType, x.spatialReference)).orElse(prev.featureSchema.geometry),
    timeField.map(x => new TimeInfo(x.timeType, x.timeReference)).orElse(prev.featureSchema.time)
  )

  /**
   * Built eagerly from the parent schema, because prev is transient and is not available inside
   * tasks; compute uses only these extractors.
   */
  val geometryExtractor = geometryField
    .flatMap(x => FieldMappingDiscoveryUtil.createGeometryExtractor(x, prev.featureSchema))

  val timeExtractor = timeField
    .flatMap(x => FieldMappingDiscoveryUtil.createTimeExtractor(x, prev.featureSchema))

  /**
   * Each parent feature yields exactly one output feature, so the parent's count estimate still
   * holds.
   */
  override def boundedCountEstimate: BoundedValue[Long] = prev.boundedCountEstimate

  /**
   * A rebuilt geometry can lie anywhere, so the parent's extent no longer bounds it.
   */
  override def boundedSpatialExtent: BoundedValue[Envelope] = geometryField match {
    case Some(_) => BoundedValue.empty[Envelope]
    case None => prev.boundedSpatialExtent
  }

  /**
   * Rebuilt time values invalidate the parent's temporal extent in the same way.
   */
  override def boundedTemporalExtent: BoundedValue[Interval] = timeField match {
    case Some(_) => BoundedValue.empty[Interval]
    case None => prev.boundedTemporalExtent
  }

  /**
   * Partitioning mirrors the parent one to one, so compute can read the same split.
   */
  override protected def getPartitions: Array[Partition] = firstParent[Feature].partitions

  /** :: DeveloperApi ::
    * Implemented by subclasses to compute a given partition.
    */
  override def compute(split: Partition, context: TaskContext): Iterator[Feature] = {
    (geometryExtractor, timeExtractor) match {
      case (Some(ge), Some(te)) =>
        firstParent[Feature].compute(split, context).map(f => {
          f.copyFeature(geometry = ge.extractOrNull(f), time = te.extractOrNull(f))
        })
      case (Some(ge), None) =>
        firstParent[Feature].compute(split, context).map(f => {
          f.copyFeature(geometry = ge.extractOrNull(f))
        })
      case (None, Some(te)) =>
        firstParent[Feature].compute(split, context).map(f => {
          f.copyFeature(time = te.extractOrNull(f))
        })
      case (None, None) =>
        // Without a usable extractor, features pass through unchanged.
        firstParent[Feature].compute(split, context)
    }
  }
}
