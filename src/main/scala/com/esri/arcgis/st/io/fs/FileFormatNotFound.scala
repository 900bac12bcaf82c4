/*
 * IOException whose message quotes the file format name that was not found.
 */
package com.esri.arcgis.st.io.fs

import java.io.IOException

class FileFormatNotFound(name: String) extends IOException(s"Failed to find file format with name '$name'")
