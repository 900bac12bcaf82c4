package com.esri.arcgis.st.io.fs.source

import java.nio.file.Files
import javax.net.ssl.{HttpsURLConnection, SSLContext}

import adlstandin.AdlStandInServer
import com.esri.arcgis.st.TestSpark
import com.esri.arcgis.st.api.io.MissingRequiredProperties
import com.esri.arcgis.st.geometry.GeometryType
import com.esri.arcgis.st.io._
import com.esri.core.geometry.Point
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class AzureDataLakeSourceTest {
  private val sc = TestSpark.sc

  @Test def listsAndLoadsDatasetsThroughTheStandIn(): Unit = {
    val local = TestSpark.tempDir("adl-local")
    Files.createDirectories(local.resolve("cities"))
    Files.write(local.resolve("cities/cities.csv"), "name,lat,lon\nA,34.5,-117.25\nB,40.125,-105.5\n".getBytes("UTF-8"))
    Files.createDirectories(local.resolve("shapes"))
    // The same two rows are stored a second time as a shapefile, so both formats are read back
    // through the store.
    sc.from.path(local.resolve("cities").toString).to.shapefile(local.resolve("shapes/shapes.shp").toString)
    val root = TestSpark.tempDir("adl-root")
    val data = root.resolve("store/data")
    // The copy puts the datasets at root/store/data, matching the "store" folder and the "data"
    // path in props.
    FileUtils.copyDirectory(local.toFile, data.toFile)

    val server = new AdlStandInServer(root, "app", "secret")
    val (ctx, factory) = (SSLContext.getDefault, HttpsURLConnection.getDefaultSSLSocketFactory)
    // The client must trust the server's self-signed key, both through the default context and
    // through the default socket factory of HttpsURLConnection.
    SSLContext.setDefault(server.sslContext)
    HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext.getSocketFactory)
    val props = Map("filesystem" -> "azure-data-lake", "path" -> "data",
      "azure-data-lake.client.id" -> "app", "azure-data-lake.client.key" -> "secret",
      "azure-data-lake.auth.token.endpoint" -> server.tokenEndpoint,
      "azure-data-lake.account.fqdn" -> server.accountFqdn, "azure-data-lake.folder" -> "store")
    // Folds every property into a fresh source builder, so a test can drop one key with props -
    // key.
    def from(p: Map[String, String]) = p.foldLeft(sc.from("filesystem")) { case (b, (k, v)) => b.option(k, v) }
    try {
      assertEquals(Seq("cities", "shapes"), from(props).list().sorted)
      for (name <- Seq("cities", "shapes")) {
        val features = from(props).load(name)
        assertEquals(Some(GeometryType.Point), features.featureSchema.geometryType, name)
        // x is read as the lon column and y as the lat column, so city A is (-117.25, 34.5); rows
        // are sorted by name so the order does not matter.
        val rows = features.collect().map(f => (f(features.featureSchema.attributeIndex("name")),
          f.geometry.asInstanceOf[Point].getX, f.geometry.asInstanceOf[Point].getY)).toSeq.sortBy(_._1.toString)
        assertEquals(Seq(("A", -117.25, 34.5), ("B", -105.5, 40.125)), rows, name)
      }
      for (key <- Seq("azure-data-lake.client.key", "azure-data-lake.folder"))
        // Each missing property must fail as soon as the datasets are listed.
        assertThrows(classOf[MissingRequiredProperties], () => from(props - key).list())
    } finally {
      server.stop()
      SSLContext.setDefault(ctx)
      HttpsURLConnection.setDefaultSSLSocketFactory(factory)
    }
  }
}
