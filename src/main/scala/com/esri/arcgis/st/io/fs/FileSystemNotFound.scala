/*
 * IOException whose message quotes the file system name that was not found.
 */
package com.esri.arcgis.st.io.fs

import java.io.IOException

class FileSystemNotFound(name: String) extends IOException(s"Failed to find file system with name '$name'")
