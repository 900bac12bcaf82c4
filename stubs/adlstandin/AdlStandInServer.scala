// Stand-in for the Azure Data Lake Store service and its OAuth2 token endpoint (no Azure service is
// reachable here): an HTTPS server on 127.0.0.1 with a self-signed key made at start-up, answering the
// client-credential token request and the WebHDFS-style REST calls of azure-data-lake-store-sdk over a
// local folder. Clients must trust `sslContext`.
package adlstandin

import java.io.File
import java.net.{InetSocketAddress, URLDecoder}
import java.nio.file._
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.{KeyManagerFactory, SSLContext, TrustManagerFactory}

import com.sun.net.httpserver.{HttpExchange, HttpsConfigurator, HttpsServer}
import org.apache.commons.io.{FileUtils, IOUtils}
import org.json4s.JsonAST.{JArray, JObject, JValue}
import org.json4s.JsonDSL._
import org.json4s.native.JsonMethods.{compact, render}

import scala.util.control.NonFatal

class AdlStandInServer(root: Path, clientId: String, clientSecret: String) {
  private val token = UUID.randomUUID.toString
  private val owner = System.getProperty("user.name")

  val sslContext: SSLContext = {
    val pass = "standin"
    val file = Files.createTempDirectory("adl-standin").resolve("key.p12")
    val keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath
    val p = new ProcessBuilder(keytool, "-genkeypair", "-keystore", file.toString, "-storetype", "PKCS12",
      "-storepass", pass, "-keypass", pass, "-alias", "adl", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
      "-ext", "san=ip:127.0.0.1", "-validity", "2").inheritIO().start()
    if (p.waitFor() != 0) throw new IllegalStateException("keytool failed")
    val store = KeyStore.getInstance("PKCS12")
    val in = Files.newInputStream(file)
    try store.load(in, pass.toCharArray) finally in.close()
    FileUtils.deleteDirectory(file.getParent.toFile)
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    kmf.init(store, pass.toCharArray)
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    tmf.init(store)
    val ctx = SSLContext.getInstance("TLS")
    ctx.init(kmf.getKeyManagers, tmf.getTrustManagers, null)
    ctx
  }

  private val server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
  server.setHttpsConfigurator(new HttpsConfigurator(sslContext))
  server.createContext("/", (ex: HttpExchange) => handle(ex))
  server.start()

  def accountFqdn: String = s"127.0.0.1:${server.getAddress.getPort}"
  def tokenEndpoint: String = s"https://$accountFqdn/oauth2/token"
  def stop(): Unit = server.stop(0)

  private def params(s: String): Map[String, String] = Option(s).toSeq.flatMap(_.split("&")).filter(_.nonEmpty).map { kv =>
    val i = kv.indexOf('=')
    URLDecoder.decode(kv.take(i), "UTF-8") -> URLDecoder.decode(kv.drop(i + 1), "UTF-8")
  }.toMap

  private def send(ex: HttpExchange, code: Int, bytes: Array[Byte], contentType: String): Unit = {
    ex.getResponseHeaders.set("Content-Type", contentType)
    ex.sendResponseHeaders(code, if (bytes.isEmpty) -1 else bytes.length)
    ex.getResponseBody.write(bytes)
    ex.close()
  }

  private def reply(ex: HttpExchange, code: Int, json: JValue): Unit =
    send(ex, code, compact(render(json)).getBytes("UTF-8"), "application/json")

  private def fail(ex: HttpExchange, code: Int, name: String, javaClass: String, message: String): Unit =
    reply(ex, code, "RemoteException" -> (("exception" -> name) ~ ("message" -> message) ~ ("javaClassName" -> javaClass)))

  private def status(f: Path, suffix: String): JObject = {
    val time = Files.getLastModifiedTime(f).toMillis
    ("length" -> (if (Files.isDirectory(f)) 0L else Files.size(f))) ~ ("pathSuffix" -> suffix) ~
      ("type" -> (if (Files.isDirectory(f)) "DIRECTORY" else "FILE")) ~ ("blockSize" -> 268435456L) ~
      ("accessTime" -> time) ~ ("modificationTime" -> time) ~ ("replication" -> 1) ~ ("permission" -> "770") ~
      ("owner" -> owner) ~ ("group" -> owner) ~ ("aclBit" -> false)
  }

  private def handle(ex: HttpExchange): Unit = try {
    val body = IOUtils.toByteArray(ex.getRequestBody)
    val uri = ex.getRequestURI
    if (uri.getPath == "/oauth2/token") {
      val form = params(new String(body, "UTF-8"))
      // The real Azure AD token endpoint also serves other grant types; this stub answers only
      // client_credentials with the one id and secret and refuses all else with 401.
      if (form.get("grant_type").contains("client_credentials") && form.get("client_id").contains(clientId) &&
        form.get("client_secret").contains(clientSecret))
        // The token is a single UUID that stays valid for the server's whole life; the expiry of
        // 3600 seconds is reported but never enforced, whereas real Azure AD tokens expire.
        reply(ex, 200, ("access_token" -> token) ~ ("token_type" -> "Bearer") ~ ("expires_in" -> 3600))
      else reply(ex, 401, "error" -> "invalid_client")
    } else if (ex.getRequestHeaders.getFirst("Authorization") != s"Bearer $token") {
      fail(ex, 401, "AuthenticationFailedException", "java.io.IOException", "Invalid access token")
    } else {
      val q = params(uri.getRawQuery)
      val f = root.resolve(uri.getPath.stripPrefix("/webhdfs/v1").stripPrefix("/"))
      def flag(name: String, value: String) = q.get(name).exists(_.equalsIgnoreCase(value))
      q.getOrElse("op", "") match {
        case "GETFILESTATUS" => reply(ex, 200, "FileStatus" -> status(f, ""))
        case "LISTSTATUS" =>
          val all = Option(f.toFile.list).map(_.sorted.toSeq.map(n => f.resolve(n) -> n)).getOrElse(Seq(f -> ""))
          val rest = all.filter(e => q.get("listAfter").forall(e._2 > _))
          val page = rest.take(q.get("listSize").map(_.toInt).getOrElse(Int.MaxValue))
          val next = if (page.size < rest.size) page.last._2 else ""
          reply(ex, 200, "FileStatuses" -> (("continuationToken" -> next) ~
            ("FileStatus" -> JArray(page.map(e => status(e._1, e._2)).toList))))
        case "OPEN" =>
          val data = Files.readAllBytes(f)
          val from = q.get("offset").map(_.toLong).getOrElse(0L).min(data.length).toInt
          val to = q.get("length").map(from + _.toLong).getOrElse(Long.MaxValue).min(data.length).toInt
          send(ex, 200, java.util.Arrays.copyOfRange(data, from, to), "application/octet-stream")
        case "CREATE" =>
          if (Files.exists(f) && !flag("overwrite", "true")) throw new FileAlreadyExistsException(uri.getPath)
          if (!flag("CreateParent", "false")) Files.createDirectories(f.getParent)
          Files.write(f, body)
          send(ex, 201, Array(), "application/octet-stream")
        case "APPEND" =>
          Files.write(f, body, StandardOpenOption.APPEND)
          send(ex, 200, Array(), "application/octet-stream")
        case "MKDIRS" =>
          Files.createDirectories(f)
          reply(ex, 200, "boolean" -> true)
        case "DELETE" =>
          val ok = Files.exists(f) && (flag("recursive", "true") || !Files.isDirectory(f) || f.toFile.list.isEmpty)
          if (ok) FileUtils.forceDelete(f.toFile)
          reply(ex, 200, "boolean" -> ok)
        case "RENAME" =>
          val dst = root.resolve(q("destination").stripPrefix("/"))
          val target = if (Files.isDirectory(dst)) dst.resolve(f.getFileName) else dst
          val ok = Files.exists(f) && Files.isDirectory(target.getParent) &&
            (flag("renameoptions", "OVERWRITE") || !Files.exists(target))
          if (ok) Files.move(f, target, StandardCopyOption.REPLACE_EXISTING)
          reply(ex, 200, "boolean" -> ok)
        // Any operation not matched above, such as setting permissions or getting a content
        // summary, gets a 400 error here, though the real Data Lake Store service supports it.
        case op => fail(ex, 400, "UnsupportedOperationException", "java.io.IOException", s"Unsupported op $op")
      }
    }
  } catch {
    case e: NoSuchFileException => fail(ex, 404, "FileNotFoundException", "java.io.FileNotFoundException", e.getMessage)
    case e: FileAlreadyExistsException =>
      fail(ex, 403, "FileAlreadyExistsException", "org.apache.hadoop.fs.FileAlreadyExistsException", e.getMessage)
    case NonFatal(e) => fail(ex, 400, e.getClass.getSimpleName, "java.io.IOException", String.valueOf(e.getMessage))
  }
}
