package com.esri.arcgis.st.example

import java.io.File
import java.nio.file.Files

import com.esri.arcgis.st.io._
import org.apache.spark.{SparkConf, SparkContext}

/**
 * Reads the delimited dataset shipped beside this program (src/example/data/earthquakes) with discovery,
 * shows its features and writes them to a shapefile, which it then reads back.
 */
object Example {
  def main(args: Array[String]): Unit = {
    val input = new File(if (args.nonEmpty) args(0) else "src/example/data/earthquakes").getAbsolutePath
    val sc = new SparkContext(new SparkConf().setMaster("local[2]").setAppName("example").set("spark.ui.enabled", "false"))
    sc.setLogLevel("WARN")
    try {
      val features = sc.from.path(input)
      println(features.featureSchema.toJson)
      features.show()
      val output = Files.createTempDirectory("example").resolve("earthquakes.shp").toString
      features.to.shapefile(output)
      val written = sc.from.path(output)
      println(s"Wrote ${written.count()} features to $output (${written.featureSchema.geometryType})")
      written.show()
    } finally {
      sc.stop()
    }
  }
}
