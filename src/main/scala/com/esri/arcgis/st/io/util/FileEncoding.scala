package com.esri.arcgis.st.io.util

import java.io.InputStream
import java.nio.{ByteBuffer, CharBuffer}
import java.nio.charset.{Charset, StandardCharsets}
import java.util

object FileEncoding {

  val charsets:Seq[Charset] = Seq(
    StandardCharsets.UTF_8,
    StandardCharsets.ISO_8859_1,
    StandardCharsets.UTF_16BE,
    StandardCharsets.UTF_16LE,
    StandardCharsets.US_ASCII
  )

  def discover(stream:InputStream, sampleSizeBytes:Int = 4096):Option[Charset] = {
    val buffer = Array.ofDim[Byte](sampleSizeBytes)
    val read = stream.read(buffer)
    if (read > 0) discover(util.Arrays.copyOf(buffer, read)) else None
  }

  def discover(bytes:Array[Byte]):Option[Charset] = ByteOrderMark.find(bytes) match {
    case bom if bom.isDefined => Option(bom.get.charset)
    case _ => charsets.find(decode(_, bytes).isDefined)
  }

  def decode(charset:Charset, bytes:Array[Byte]):Option[String] = {
    val decoder = charset.newDecoder
    decoder.reset()
    try {
      // the sample may end inside a character, so its end is not taken as the end of the input
      val decoded = CharBuffer.allocate(bytes.length)
      if (decoder.decode(ByteBuffer.wrap(bytes), decoded, false).isError) None
      // a decoding that yields NUL characters is taken as the wrong charset
      else Option(decoded.flip().toString).filterNot(_.exists(_ == '\u0000'))
    } catch {
      case _:Exception => None
    }
  }
}
