/*
 * Gives a Hadoop filesystem a private URI scheme, so that its settings stay apart from other
 * filesystems that use the same scheme. The companion object copies every fs.<scheme>.* key under
 * fs.<scheme>-<suffix>.conf.* and registers this class for the new scheme. When Hadoop creates the
 * adapter, initialize unwraps those keys and opens an uncached filesystem for the original scheme.
 * Path arguments are then rewritten to the base scheme before delegating, and returned paths and
 * statuses are rewritten back. initialize must run before any other method, because the fields
 * start as null.
 */
package com.esri.arcgis.st.io.fs

import java.net.URI
import java.util.UUID

import com.esri.arcgis.st.api.io.FileSystemSource
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FSDataInputStream, FSDataOutputStream, FileStatus, FileSystem, Path}
import org.apache.hadoop.fs.permission.FsPermission
import org.apache.hadoop.util.Progressable

import scala.collection.JavaConversions._

class IsolatedFileSystemAdapter extends FileSystem {

  private var _baseFS: FileSystem = null
  private var _baseScheme: String = null
  private var _isolatedScheme: String = null

  override def initialize(name: URI, originalConf: Configuration) = {
    val rewrittenConf = new Configuration(originalConf)
    _isolatedScheme = name.getScheme
    // The base scheme comes from the fs.<isolated>.scheme key that isolate wrote.
    _baseScheme = rewrittenConf.get(s"fs.${_isolatedScheme}.scheme")
    // Points the isolated scheme at the base implementation class stored under the wrapped key, so
    // the rewritten configuration no longer names this adapter for it.
    rewrittenConf.set(s"fs.${_isolatedScheme}.impl", rewrittenConf.get(s"fs.${_isolatedScheme}.conf.fs.${_baseScheme}.impl"))
    // unwrap the settings stored under the isolated scheme back to their original keys
    rewrittenConf.iterator.toIterator.foreach { pair => pair match {
      case entry if entry.getKey.startsWith(s"fs.${_isolatedScheme}.conf.") =>
        // With isolated scheme s3a-abc, the key fs.s3a-abc.conf.fs.s3a.access.key becomes
        // fs.s3a.access.key.
        val localKey = entry.getKey.replaceAll(s"^fs.${_isolatedScheme}.conf.", "")
        rewrittenConf.set(localKey, entry.getValue)
        rewrittenConf.unset(entry.getKey)
      case _ =>
    }}
    val rewrittenName = rewriteToBase(name)
    // newInstance bypasses the FileSystem cache, so this instance belongs to the adapter alone.
    _baseFS = FileSystem.newInstance(rewrittenName, rewrittenConf)
    super.initialize(name, rewrittenConf)
  }

  // The base instance is not cached, so it is closed with this one.
  override def close(): Unit = try super.close() finally _baseFS.close()

  override def rename(src: Path, dst: Path): Boolean = _baseFS.rename(rewriteToBase(src), rewriteToBase(dst))

  /**
   * Every returned status has its path moved back to the isolated scheme.
   */
  override def listStatus(f: Path): Array[FileStatus] = _baseFS.listStatus(rewriteToBase(f)).map(rewriteToIsolated)

  override def append(f: Path, bufferSize: Int, progress: Progressable): FSDataOutputStream =
    _baseFS.append(rewriteToBase(f), bufferSize, progress)

  override def delete(f: Path, recursive: Boolean): Boolean = _baseFS.delete(rewriteToBase(f), recursive)

  override def setWorkingDirectory(new_dir: Path): Unit = _baseFS.setWorkingDirectory(rewriteToBase(new_dir))

  override def mkdirs(f: Path, permission: FsPermission): Boolean = _baseFS.mkdirs(rewriteToBase(f), permission)

  /**
   * The result is given in the isolated scheme, so paths the caller builds from it resolve through
   * this adapter again.
   */
  override def getWorkingDirectory(): Path = rewriteToIsolated(_baseFS.getWorkingDirectory)

  /**
   * The stream is returned without wrapping, since it carries no paths.
   */
  override def open(f: Path, bufferSize: Int): FSDataInputStream = _baseFS.open(rewriteToBase(f), bufferSize)

  override def create(f: Path, permission: FsPermission, overwrite: Boolean, bufferSize: Int, replication: Short,
                      blockSize: Long, progress: Progressable): FSDataOutputStream =
    _baseFS.create(rewriteToBase(f), permission, overwrite, bufferSize, replication, blockSize, progress)

  override def getUri(): URI = rewriteToIsolated(_baseFS.getUri)

  override def getFileStatus(f: Path): FileStatus = rewriteToIsolated(_baseFS.getFileStatus(rewriteToBase(f)))

  override def setPermission(p: Path, permission: FsPermission): Unit = _baseFS.setPermission(rewriteToBase(p), permission)

  override def setOwner(p: Path, username: String, groupname: String): Unit = _baseFS.setOwner(rewriteToBase(p), username, groupname)

  override def setTimes(p: Path, mtime: Long, atime: Long): Unit = _baseFS.setTimes(rewriteToBase(p), mtime, atime)

  /**
   * The status is changed in place, and the same object is returned.
   */
  private def rewriteToIsolated(status: FileStatus): FileStatus = { status.setPath(rewriteToIsolated(status.getPath)); status }
  private def rewriteToBase(path: Path): Path = new Path(rewriteToBase(path.toUri))
  private def rewriteToBase(uri: URI): URI = IsolatedFileSystemAdapter.rewriteScheme(uri, _baseScheme)
  private def rewriteToIsolated(path: Path): Path = new Path(rewriteToIsolated(path.toUri))
  private def rewriteToIsolated(uri: URI): URI = IsolatedFileSystemAdapter.rewriteScheme(uri, _isolatedScheme)
}

object IsolatedFileSystemAdapter {

  // moves all settings of the given scheme under a new, unique scheme served by IsolatedFileSystemAdapter
  def isolate(conf: Configuration, scheme: String, suffix: String = UUID.randomUUID.toString): String = {
    // Scheme s3a with suffix abc yields s3a-abc.
    val isolatedScheme = s"${scheme}-${suffix}"
    val iter = conf.iterator
    while (iter.hasNext) {
      val entry = iter.next
      // The trailing dot in the prefix matches fs.s3a.impl but not fs.s3an.impl.
      if (entry.getKey.startsWith(s"fs.${scheme}.")) {
        conf.set(s"fs.${isolatedScheme}.conf.${entry.getKey}", entry.getValue)
        conf.unset(entry.getKey)
      }
    }
    conf.set(s"fs.${isolatedScheme}.impl", "com.esri.arcgis.st.io.fs.IsolatedFileSystemAdapter")
    conf.set(s"fs.${isolatedScheme}.scheme", scheme)
    isolatedScheme
  }

  def configureAndIsolate(conf: Configuration, fileSystem: FileSystemSource): String = {
    // No defaults are loaded, so only the settings the source writes get isolated.
    val tempConf = new Configuration(false)
    fileSystem.configure(tempConf)
    val scheme = isolate(tempConf, fileSystem.fileSystemScheme)
    // Merges the isolated keys into the caller's configuration.
    conf.addResource(tempConf)
    scheme
  }

  def rewriteScheme(path: Path, newScheme: String): Path = new Path(rewriteScheme(path.toUri, newScheme))
  /**
   * Keeps the user info, host, port, path, query and fragment, and changes only the scheme; a port
   * of -1 stays as no port.
   */
  def rewriteScheme(uri: URI, newScheme: String): URI = new URI(newScheme, uri.getUserInfo, uri.getHost, uri.getPort,
    uri.getPath, uri.getQuery, uri.getFragment)
}
