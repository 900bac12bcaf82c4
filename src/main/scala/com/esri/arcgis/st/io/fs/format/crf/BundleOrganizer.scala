package com.esri.arcgis.st.io.fs.format.crf

import com.esri.arcgis.st.util.NumberUtil.ceilDiv

/**
  * calculates locations for cells and mask bits given their col, row positions.
  * pyramid levels have already been resolved by the caller.
  * @param bundlesAlongHorz No. bundles along horizontal
  * @param bundlesAlongVert No. bundles along vertical
  * @param packetSize Tiles along bundle side
  * @param nBands No. bands
  * @param blockWidth No. columns along the tile
  * @param blockHeight No. rows along the tile
  * @param pxSize No. bytes per pixel
  * @param left Absolute world column of bundle origin (upper-left corner)
  * @param top Absolute world row of bundle origin
 */
class BundleOrganizer(bundlesAlongHorz: Int,
                      bundlesAlongVert: Int,
                      packetSize: Int,
                      nBands: Int,
                      blockWidth: Int,
                      blockHeight: Int,
                      pxSize: Int,
                      left: Int,
                      top: Int) {

  // pixels within a tile
  val pxPerTile = blockWidth * blockHeight
  // tiles within a bundle
  val tilesInBundle = packetSize * packetSize
  // bytes per band data of a tile
  val bandSize = pxPerTile * pxSize
  // bytes encoding on/off state of pixels in a tile
  val maskSize = ceilDiv(pxPerTile, 8)
  // bytes within a tile including band data and mask zeroing out no-data pixels
  val bytesPerTile = bandSize * nBands + maskSize

  /**
   * Cursor state written only by setCell. Every position method below reads it, so call setCell
   * before asking for a cell's offsets, and don't share one instance between cells handled
   * concurrently.
   */
  var colOff = 0
  var rowOff = 0
  var ty,tx = 0
  var curTileInBund = 0
  var curBundInPart = 0

  /**
    * Set the current pixel mapped by <tt>cellCol,cellRow</tt>.
    * @param cellCol World column of the cell.
    * @param cellRow World row of the cell.
    */
  def setCell(cellCol: Int, cellRow: Int): Unit = {
    val right = left + bundlesAlongHorz*packetSize*blockWidth
    val bottom = top - bundlesAlongVert*packetSize*blockHeight
    // Rows grow upward, so a cell must sit at or right of left and at or below top. That keeps
    // colOff and rowOff non-negative, which the / and % below need to floor into the right tile.
    require(cellCol >= left && cellRow <= top,
      s"cell wrt bundle origin col=$cellCol,xc=[$left..$right];row=$cellRow,yc=[$top..$bottom]")
    // that's how far it is from bundle origin (top-left) - arg is in world coords
    colOff = cellCol - left
    rowOff = top - cellRow
    // tile coordinates of the given cell
    ty = rowOff / blockHeight
    tx = colOff / blockWidth
    // Example with packetSize 4 and 256x256 tiles: colOff 1300 and rowOff 600 give tx 5, ty 2 and
    // tile index 5%4 + 2*4 = 9, in bundle 1 of the partition. pxIndex is 20 + 256*88 = 22548, and
    // maskBit is 1<<3 because the first pixel of each byte takes the high bit.
    curTileInBund = tileIndexInBundle(tx,ty)
    // the bundle from partition perspective
    curBundInPart = tx/packetSize + (ty/packetSize)*bundlesAlongHorz
  }

  /**
    * Calculates position of the current cell within a tile positioned in <tt>bund,partition</tt>
    * @param bandNum Desired output band
    * @return Byte offset within a tile
    */
  def cellPosInTile(bandNum: Int) = pxSize*pxIndex + bandNum*bandSize

  /**
    * Mask of the current cell within a tile.
    * @return A byte with one bit set.
    */
  def maskBit = 1 << (7-(pxIndex%8))
  /**
    * Calculates position of the mask for the current cell pixel within a tile positioned
    * in <tt>bund,partition</tt>.
    * @return Byte offset within a tile.
    */
  def maskPosInTile = nBands*bandSize + pxIndex/8

  /**
    * Returns the number of bytes per a single populated tile while the tiles w/o any data
    * are missing completely.
    * @return
    */
  def tileSize: Int = bytesPerTile

 /**
   * Calculates position of the current cell within a bundle positioned in <tt>partition</tt>
   * @param bandNum Desired band number in the output
   * @return Byte offset within a bundle
   */
  def cellPosInBundle(bandNum: Int) = cellPosInTile(bandNum) + curTileInBund*bytesPerTile
  /**
    * Calculates position of the mask for the current cell pixel within a bundle positioned in
    * <tt>partition</tt>. A bundle consists of complete tiles. The last tile in a bundle
    * has two parts: band data followed by the mask (on/off) data for the cell pixels,
    * one bit each, and rounded up to a byte. This artifact - unused mask bits - occurs
    * only in the last tile of a bundle. CRF reader seemingly doesn't care for this zeroed portion
    * of the bundle.
    * @return Byte offset within the bundle.
    */
  def maskPosInBundle = curTileInBund*bytesPerTile + maskPosInTile

  /**
    * Returns 0-based index of the tile containing current cell within the bundle. This is the
    * inverse to {{{tileIndexInBundle(int,int)}}}
    * @return index from [0,packetSize*packetSize)
    */
  def tileIndexInBundle = curTileInBund

  /**
    * Given a tile column & row, calculates linear position of the tile within the bundle.
    * Tiles are laid out left-to-right row-by-row in the bundle. This is the inverse to
    * {{{tileIndexInBundle()}}}
    * @param hTile horizontal coordinate of the tile
    * @param vTile vertical coordinate of the tile
    * @return index from [0,packetSize*packetSize)
    */
  def tileIndexInBundle(hTile: Int, vTile: Int) :Int = {
    // Modulo folds tile coordinates counted from the bundle origin into one bundle, row-major, so
    // every bundle reuses indexes 0 until packetSize squared.
    hTile%packetSize + (vTile%packetSize)*packetSize
  }

  def tileIndexInPart: Int = tileIndexInPart(tx,ty,curBundInPart)
  def tileIndexInPart(hTile: Int, vTile: Int, bundn: Int): Int = {
    // Bundles occupy contiguous runs of packetSize squared tiles in the partition. With packetSize
    // 4, tile 9 of bundle 2 yields 2*16 + 9 = 41.
    tileIndexInBundle(hTile,vTile) + bundn*packetSize*packetSize
  }

  // position of the cell within the tile
  private def pxIndex = (colOff % blockWidth) + blockWidth*(rowOff % blockHeight)
}
