/*
 * Reads geometry and time settings from the field metadata of a DataFrame's schema, and creates
 * builders that convert between DataFrames and FeatureSchemaRDDs. Each lookup uses only the first
 * field whose metadata holds the relevant definition key.
 */
package com.esri.arcgis.st.spark.df

import com.esri.arcgis.st.spark.FeatureSchemaRDD
import com.esri.arcgis.st.{GeometryInfo, TimeInfo}
import org.apache.spark.sql.DataFrame

object DataFrameUtil {

  def featureRDDBuilder(df: DataFrame): FeatureSchemaRDDBuilder = new FeatureSchemaRDDBuilder(df)

  def dataFrameBuilder(features: FeatureSchemaRDD): DataFrameBuilder = new DataFrameBuilder(features)

  /**
   * An encoding-fields entry of "x,y" yields Seq("x", "y"). Without that entry, the field's own
   * name is the single decoder field. If no field has a geometry definition, the result is empty.
   */
  def getGeometryDecoderFields(df: DataFrame): Seq[String] = df.schema.find(_.metadata.contains(FieldMetadataConstants.GeometryDefinitionKey)) match {
    case Some(field) if field.metadata.contains(FieldMetadataConstants.GeometryEncodingFieldsKey) => field.metadata.getString(FieldMetadataConstants.GeometryEncodingFieldsKey).split(",").toSeq
    case Some(field) => Seq(field.name)
    case None => Seq.empty
  }

  /**
   * Returns None when no field carries a geometry definition. A later field with a definition is
   * never consulted.
   */
  def getGeometryInfo(df: DataFrame): Option[GeometryInfo] = df.schema.find(_.metadata.contains(FieldMetadataConstants.GeometryDefinitionKey)).map { field =>
    GeometryInfo(field.metadata.getString(FieldMetadataConstants.GeometryDefinitionKey))
  }

  /**
   * This follows the same rules as the geometry lookup, but reads the time keys.
   */
  def getTimeDecoderFields(df: DataFrame): Seq[String] = df.schema.find(_.metadata.contains(FieldMetadataConstants.TimeDefinitionKey)) match {
    case Some(field) if field.metadata.contains(FieldMetadataConstants.TimeEncodingFieldsKey) => field.metadata.getString(FieldMetadataConstants.TimeEncodingFieldsKey).split(",").toSeq
    case Some(field) => Seq(field.name)
    case None => Seq.empty
  }

  def getTimeInfo(df: DataFrame): Option[TimeInfo] = df.schema.find(_.metadata.contains(FieldMetadataConstants.TimeDefinitionKey)).map { field =>
    TimeInfo(field.metadata.getString(FieldMetadataConstants.TimeDefinitionKey))
  }
}
