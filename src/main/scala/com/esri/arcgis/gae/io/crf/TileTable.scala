package com.esri.arcgis.gae.io.crf

import java.io.RandomAccessFile
import java.nio.{ByteBuffer, ByteOrder}

/**
  * Writes a bundle of packetSize x packetSize tiles whose top-left tile is (row, col), in the compact cache V2
  * layout (little-endian): a 64-byte header, an index of 8-byte entries (tile offset in the low 5 bytes, size in
  * the high 3; 0 when absent) row by row, then each tile preceded by its 4-byte size.
  */
class TileTable(row: Int, col: Int, packetSize: Int) {

  private val count = packetSize * packetSize
  private val index = new Array[Long](count)
  private var file: RandomAccessFile = _
  private var end = 0L
  private var maxTileSize = 0

  def create(path: String): Unit = {
    file = new RandomAccessFile(path, "rw")
    file.setLength(0)
    end = 64L + 8 * count
  }

  /** Adds the first size bytes as the tile at absolute tile row and column (r, c). */
  def updateTile(r: Int, c: Int, bytes: Array[Byte], size: Int): Unit = {
    file.seek(end)
    file.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(size).array())
    file.write(bytes, 0, size)
    index((r - row) * packetSize + c - col) = (end + 4) | (size.toLong << 40)
    end += 4 + size
    maxTileSize = math.max(maxTileSize, size)
  }

  def close(): Unit = {
    val head = ByteBuffer.allocate(64 + 8 * count).order(ByteOrder.LITTLE_ENDIAN)
    head.putInt(3).putInt(count).putInt(maxTileSize).putInt(5).putLong(0L).putLong(end).putLong(40L)
      .putInt(20 + 8 * count).putInt(3).putInt(16).putInt(count).putInt(5).putInt(8 * count)
    index.foreach(head.putLong)
    file.seek(0)
    file.write(head.array())
    file.close()
  }
}
