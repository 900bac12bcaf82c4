package com.esri.arcgis.st

import com.esri.arcgis.st.geometry.Geometry
import com.esri.core.geometry.Envelope2D
import org.apache.spark.rdd.RDD

package object spark {

  type FeatureSchemaRDD = RDD[Feature] with HasFeatureSchema

  implicit class FeatureSchemaRDDOps(features: FeatureSchemaRDD) {

    /** Keeps the features whose bounding box overlaps the geometry's bounding box. */
    def intersects(geometry: Geometry): FeatureSchemaRDD = {
      val env = new Envelope2D
      geometry.queryLooseEnvelope2D(env)
      val (xmin, ymin, xmax, ymax) = (env.xmin, env.ymin, env.xmax, env.ymax)
      val empty = env.isEmpty
      new GenericFeatureSchemaRDD(features.filter { f =>
        !empty && f.geometry != null && {
          val e = new Envelope2D
          f.geometry.queryLooseEnvelope2D(e)
          !e.isEmpty && e.xmin <= xmax && e.xmax >= xmin && e.ymin <= ymax && e.ymax >= ymin
        }
      }, features.featureSchema)
    }

    /** Keeps the named attributes, in the order given, with geometry and time. */
    def select(names: String*): FeatureSchemaRDD = {
      val schema = features.featureSchema
      val indexes = schema.attributeIndexes(names).toArray
      val selected = schema.copy(attributes = indexes.map(schema.attributes(_)).toSeq)
      new GenericFeatureSchemaRDD(features.map(f => f.copyFeature(attributes = indexes.map(f(_)))), selected)
    }
  }
}
