package com.esri.arcgis.st

import com.esri.arcgis.st.geometry.{Geometry, JtsBridge}
import org.apache.spark.rdd.RDD

package object spark {

  type FeatureSchemaRDD = RDD[Feature] with HasFeatureSchema

  implicit class FeatureSchemaRDDOps(features: FeatureSchemaRDD) {

    /** Keeps the features whose geometry intersects the given geometry. */
    def intersects(geometry: Geometry): FeatureSchemaRDD = {
      val shape = JtsBridge.toJts(geometry, withM = false)
      new GenericFeatureSchemaRDD(features.filter(f => !Geometry.isNullOrEmpty(f.geometry) &&
        shape.intersects(JtsBridge.toJts(f.geometry, withM = false))), features.featureSchema)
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
