/*
 * Guesses how a feature schema stores geometry by testing a sample of rows against candidate
 * encodings. discoverGeometry runs three detectors: single binary or string columns parsed as WKB,
 * EsriShape, WKT, GeoJSON or EsriJSON; a numeric latitude/longitude column pair; and "location"
 * columns holding y,x text. It keeps the first mapping found. Every mapping produced uses spatial
 * reference 4326. The detectors share only the anyNull helper, which skips rows with missing
 * values.
 */
package com.esri.arcgis.st.io.discovery

import com.esri.arcgis.st.geometry.{GeometryFormat, GeometryType, SpatialReference}
import com.esri.arcgis.st.{AttributeDataType, FeatureSchema, NumericDataType}
import com.esri.core.geometry.Geometry
import org.apache.commons.logging.LogFactory

import scala.util.Try

object GeometryMappingDiscovery {

  private val log = LogFactory.getLog(GeometryMappingDiscovery.getClass)

  /**
   * Returns None for an empty sample. Otherwise all three detectors run and the earliest result
   * wins, so standalone geometry columns beat lat/lon pairs, which beat location strings.
   */
  def discoverGeometry(schema: FeatureSchema, sample: Array[Array[Any]]): Option[GeometryMapping] = {
    if (sample.length > 0) {
      val discoveredGeometry = discoverStandaloneGeometryTypes(schema, sample) ++ discoverLatLonGeometryTypes(schema, sample) ++ discoverLocation(schema, sample)
      val bestGuess = discoveredGeometry.headOption
      bestGuess.foreach { geometryMapping =>
        val fieldNames = geometryMapping.fields.getOrElse(Nil).map(_.name)
        val geometryType = geometryMapping.geometryType.toString.toLowerCase
        log.debug(s"Discovered geometry with type '$geometryType' using fields [${fieldNames.mkString(",")}]")
      }
      bestGuess
    } else None
  }

  private def discoverLatLonGeometryTypes(schema: FeatureSchema, sample: Array[Array[Any]]): Seq[GeometryMapping] = {
    val latitudeKeywords = Seq("latitude", "lat")
    val longitudeKeywords = Seq("longitude", "long", "lon")
    // Candidates are ordered by keyword, then by schema order. A column such as "longitude"
    // matches both "long" and "lon" and appears twice, but only the head is used.
    val latitudeCandidates = latitudeKeywords.flatMap { kw =>
      schema.attributes.filter(_.name.toLowerCase.contains(kw))
    }.filter(_.dataType.isInstanceOf[NumericDataType])
    val longitudeCandidates = longitudeKeywords.flatMap { kw =>
      schema.attributes.filter(_.name.toLowerCase.contains(kw))
    }.filter(_.dataType.isInstanceOf[NumericDataType])
    if (latitudeCandidates.nonEmpty && longitudeCandidates.nonEmpty) {
      val latitudeCandidate = latitudeCandidates.head
      val longitudeCandidate = longitudeCandidates.head
      // Longitude comes first so it fills the "x" slot of the format and latitude fills "y".
      val indexes = Array(schema.attributes.indexOf(longitudeCandidate), schema.attributes.indexOf(latitudeCandidate))
      val format = GeometryFormat(Seq(Seq("x"), Seq("y")))
      val nonNullSample = sample.filter(!anyNull(_, indexes))
      // Integer division sets the fill threshold: with 5 rows, at least 2 must have both values.
      // Every such row must also parse.
      val isValid = nonNullSample.length >= sample.length / 2 &&
        nonNullSample.forall(format.parseOrNull(_, indexes) != null)
      if (isValid)
        Seq(GeometryMapping(
          geometryType = GeometryType.Point,
          spatialReference = Some(SpatialReference(4326)),
          fields = Some(Seq(
            FieldMapping(longitudeCandidate.name, Some(Seq("x"))),
            FieldMapping(latitudeCandidate.name, Some(Seq("y")))
          ))
        ))
      else Nil
    }
    else Nil
  }

  private def discoverStandaloneGeometryTypes(schema: FeatureSchema, sample: Array[Array[Any]]): Seq[GeometryMapping] = {
    // collect index and format type to test
    val tests = schema.attributes.map(_.dataType).zipWithIndex.flatMap {
      case (dataType, index) =>
        dataType match {
          case AttributeDataType.Binary => Seq(
            index -> "WKB",
            index -> "EsriShape"
          )
          case AttributeDataType.String => Seq(
            index -> "WKT",
            index -> "GeoJSON",
            index -> "EsriJSON"
          )
          case _ => Nil
        }
    }
    tests.flatMap {
      case (index, formatType) =>
        val format = GeometryFormat(formatType)
        val indexes = Array(index)
        // Any exception from parse turns the whole test into an empty array, which then fails
        // isValid. A column whose sampled values are all null fails the same way.
        val results = Try(sample.filter(!anyNull(_, indexes)).map(format.parse(_, indexes))).getOrElse(Array.empty[Geometry])
        val isValid = results.nonEmpty && !results.contains(null)
        if (isValid) {
          val geometryType = results.head.getType
          // ensure all geometries are the same type
          val isAllSameType = results.forall(_.getType == geometryType)
          if (isAllSameType)
            Seq(GeometryMapping(
              geometryType = geometryType,
              spatialReference = Some(SpatialReference(4326)),
              fields = Some(Seq(FieldMapping(schema.attributes(index).name, Some(Seq(formatType)))))
            ))
          else Nil
        } else Nil
    }
  }

  private def discoverLocation(schema: FeatureSchema, sample: Array[Array[Any]]): Seq[GeometryMapping] = {
    // Each pattern puts y before x. Every pattern that parses all non-null values is kept, in the
    // order listed.
    val candidateFormats = Seq(
      """"({y},{x})"""",  // double quoted
      """({y},{x})""",    // parenthesis
      """{y},{x}"""       // simple
    )
    schema.attributes.filter(_.name.toLowerCase.contains("location")).flatMap { f =>
      val index = schema.attributes.indexOf(f)
      // Nulls are dropped rather than counted, so unlike the lat/lon check no minimum fill ratio
      // applies.
      val nonNullFieldSample = sample.map(row => row(index)).toSeq.filter(_ != null)
      if (nonNullFieldSample.nonEmpty) {
        val validFormats = candidateFormats.filter { format =>
          val geometryFormat = GeometryFormat(format)
          // Each value is wrapped in a one-element row so the format reads it at index 0.
          nonNullFieldSample.forall(v => geometryFormat.parseOrNull(Array(v), Array(0)) != null)
        }
        validFormats.map { format =>
          GeometryMapping(
            geometryType = GeometryType.Point,
            spatialReference = Some(SpatialReference(4326)),
            fields = Some(Seq(FieldMapping(f.name, Some(Seq(format)))))
          )
        }
      }
      else Nil
    }
  }

  /**
   * True if any of the given positions in the row holds null.
   */
  private def anyNull(row: Array[Any], indexes: Array[Int]): Boolean = {
    indexes.exists(i => row(i) == null)
  }
}
