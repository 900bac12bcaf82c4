package com.esri.arcgis.st.io.fs.source

import com.esri.arcgis.st.api.io.{FileSystemSource, FileSystemSourceProvider, Property}
import com.esri.arcgis.st.io._
import org.apache.commons.logging.LogFactory
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.util.VersionInfo

/**
 * Provides access to Azure Data Lake Storage.
 *
 * @note Requires client id, client key, authTokenEndpoint, account FQDN, and account folder to connect to Azure Data Lake.
 * @param clientId - client id used for authentication to Azure Data Lake
 * @param clientKey - client key used for authentication to Azure Data Lake
 * @param authTokenEndpoint - OAuth2 token endpoint for Azure Data Lake
 * @param accountFQDN - Fully qualified domain name for the Azure Data Lake account
 * @param folder - root folder being accessed
 */
class AzureDataLakeSource(clientId: String, clientKey: String, authTokenEndpoint: String, accountFQDN: String, folder: String) extends FileSystemSource {
  private val log = LogFactory.getLog(getClass)

  override def configure(conf: Configuration): Unit = {

    // Hadoop 2.7 releases, for example version "2.7.3", get the compat class registered under
    // fs.adl.impl. Every other version uses the stock AdlFileSystem.
    if (VersionInfo.getVersion.startsWith("2.7")) {
      // Hadoop 2.7.x
      conf.set("fs.adl.impl", "com.esri.arcgis.st.io.fs.source.AdlFileSystemCompat")
      log.debug(s"Using 2.7.x compatible ADL file system for Hadoop v${VersionInfo.getVersion}")
    } else {
      // other Hadoop versions
      conf.set("fs.adl.impl", "org.apache.hadoop.fs.adl.AdlFileSystem")
    }
    conf.set("fs.AbstractFileSystem.adl.impl", "org.apache.hadoop.fs.adl.Adl")

    // Client-credential OAuth2: the token comes from authTokenEndpoint using the client id and key
    // set below.
    conf.set("dfs.adls.oauth2.access.token.provider.type", "ClientCredential")
    conf.set("dfs.adls.oauth2.refresh.url", authTokenEndpoint)
    conf.set("dfs.adls.oauth2.client.id", clientId)
    conf.set("dfs.adls.oauth2.credential", clientKey)
  }

  override def fileSystemScheme: String = "adl"

  override def fileSystemRoot: String = s"adl://$accountFQDN/$folder"

}

/** Provider properties for Azure Data Lake file system. */
object AzureDataLakeSource {

  object property {
    val clientId = Property(
      name = "azure-data-lake.client.id",
      required = Property.Required.Always)
    val clientKey = Property(
      name = "azure-data-lake.client.key",
      required = Property.Required.Always,
      sensitivity = Property.Sensitivity.Password)
    val authTokenEndPoint = Property(
      name = "azure-data-lake.auth.token.endpoint",
      required = Property.Required.Always)
    val accountFQDN = Property(
      name = "azure-data-lake.account.fqdn",
      required = Property.Required.Always)
    val folder = Property(
      name = "azure-data-lake.folder",
      required = Property.Required.Always)
  }

  /** Azure Data Lake file system provider. */
  class Provider extends FileSystemSourceProvider {
    override def name: String = "azure-data-lake"

    override def properties: Seq[Property] = {
      Seq(property.clientId, property.clientKey, property.authTokenEndPoint, property.accountFQDN, property.folder)
    }

    override def load(properties: Map[String, String]): FileSystemSource = {
      properties.require(property.clientId.name, property.clientKey.name, property.authTokenEndPoint.name, property.accountFQDN.name, property.folder.name)
      // Map apply throws NoSuchElementException for any absent key.
      val clientId = properties(property.clientId.name)
      val clientKey = properties(property.clientKey.name)
      val authTokenEndPoint = properties(property.authTokenEndPoint.name)
      val accountFQDN = properties(property.accountFQDN.name)
      val folder = properties(property.folder.name)
      new AzureDataLakeSource(clientId, clientKey, authTokenEndPoint, accountFQDN, folder)
    }
  }

}
