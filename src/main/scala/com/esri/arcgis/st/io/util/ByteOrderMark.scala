package com.esri.arcgis.st.io.util

import java.io.InputStream
import java.nio.charset.{Charset, StandardCharsets}

/**
  * A Unicode byte order mark (BOM) is a sequence of bytes at the beginning of a text file
  * that is used to signature the endianness and the encoding form of the file.
  */
sealed trait ByteOrderMark {

  /** Gets BOM as a byte array. */
  def bytes: Array[Byte]

  /** Gets the character set that corresponds to the BOM. */
  def charset: Charset

  /** Determines if the byte array starts with the current BOM. */
  def isBomFor(startBytes: Array[Byte]): Boolean = bytes.sameElements(startBytes.take(bytes.length))
}

object ByteOrderMark {

  /** UTF-8. */
  case object UTF_8 extends ByteOrderMark {
    override def bytes: Array[Byte] = Array(0xEF.toByte, 0xBB.toByte, 0xBF.toByte)
    override def charset: Charset = StandardCharsets.UTF_8
  }

  /** UTF-16, little-endian. */
  case object UTF_16_LE extends ByteOrderMark {
    override def bytes: Array[Byte] = Array(0xFF.toByte, 0xFE.toByte)
    override def charset: Charset = StandardCharsets.UTF_16LE
  }

  /** UTF-16, big-endian. */
  case object UTF_16_BE extends ByteOrderMark {
    override def bytes: Array[Byte] = Array(0xFE.toByte, 0xFF.toByte)
    override def charset: Charset = StandardCharsets.UTF_16BE
  }

  /**
   * Peeks at the first three bytes and then resets, so the stream position is unchanged. Streams
   * without mark support always yield None.
   */
  def find(inputStream: InputStream): Option[ByteOrderMark] = inputStream match {
    case stream if stream.markSupported =>
      stream.mark(3)
      try {
        val bomCandidate = new Array[Byte](3)
        stream.read(bomCandidate)
        find(bomCandidate)
      }
      finally {
        stream.reset()
      }
    case _ => None
  }

  /**
   * Input shorter than a BOM never matches, because the prefix taken is then shorter than bytes.
   * No two BOMs share a prefix, so the check order does not change the result.
   */
  def find(bytes: Array[Byte]): Option[ByteOrderMark] = {
    if (UTF_8.isBomFor(bytes)) {
      Some(UTF_8)
    }
    else if (UTF_16_LE.isBomFor(bytes)) {
      Some(UTF_16_LE)
    }
    else if (UTF_16_BE.isBomFor(bytes)) {
      Some(UTF_16_BE)
    }
    else {
      None
    }
  }

  /**
   * Unlike find, this consumes the BOM so the caller reads text from the first character.
   */
  def read(inputStream: InputStream): Option[ByteOrderMark] = {
    find(inputStream) match {
      case Some(bom) =>
        inputStream.skip(bom.bytes.length)
        Some(bom)
      case _ => None
    }
  }
}
