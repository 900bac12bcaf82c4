package com.esri.arcgis.st.io.fs.format.crf

import com.esri.arcgis.st.bins.mesh.GridMesh.GridBin
import com.esri.arcgis.st.util.NumberUtil.ceilDiv
import org.apache.spark.Partitioner

/**
  * Partitions <tt>GridBin</tt> keys to partitions
  * @param horzPixels No. cells along horizontal
  * @param vertPixels No. cells along vertical
  * @param packetSize No. tiles along horizontal/vertical side of the bundle
  * @param blockWidth No. columns along the cell tile
  * @param blockHeight No. rows along the cell tile
  * @param horzBase Leftmost extent of the base level
  * @param vertBase Top-most extent of the base level
  * @param slots Available slots in the cluster
  * @param maxLevel User desired maximum pyramid level
  */
final class BundlePartitioner(val horzPixels: Int,
                              val vertPixels: Int,
                              val packetSize: Int,
                              val blockWidth: Int,
                              val blockHeight: Int,
                              val horzBase: Int,
                              val vertBase: Int,
                              val slots: Int,
                              val maxLevel: Int) extends Partitioner {

  // derived members first
  val nHorzBundles = ceilDiv(horzPixels,packetSize*blockWidth)
  /**
   * Ceiling division counts a partly filled edge bundle: 1000 rows with packetSize 4 and 128-row
   * tiles give 2. Both bundle counts must stay declared above the makeParts call, which reads them
   * during construction and would otherwise see 0.
   */
  val nVertBundles = ceilDiv(vertPixels,packetSize*blockHeight)

  // second loop derived members - partition dimensions and pyramid level
  val (nHorzParts,nVertParts,deltaLevel) = makeParts()
  // pixels along x and y in a partition, used in getPartition()
  val vertPxPerPart = blockHeight*packetSize*bundlesAlongPart
  /**
   * These must follow the tuple holding deltaLevel, because bundlesAlongPart reads it. With
   * 256-pixel tiles, packetSize 4 and deltaLevel 2, a partition spans 4096 pixels.
   */
  val horzPxPerPart = blockWidth*packetSize*bundlesAlongPart

  //
  // public interface
  //

  /**
    * No. bundles along a partition horizontal or vertical side.
    * @return
    */
  def bundlesAlongPart(): Int = 1 << deltaLevel

  //
  // implements org.apache.spark.Partitioner interface
  //
  override def equals(other: Any): Boolean = other match {
    // Spark compares partitioners to decide whether data is already laid out as needed, so
    // equality covers every constructor argument and hashCode combines the same fields.
    case that: BundlePartitioner =>
      that.horzPixels == horzPixels &&
        that.vertPixels == vertPixels &&
        that.packetSize == packetSize &&
        that.blockWidth == blockWidth &&
        that.blockHeight == blockHeight &&
        that.horzBase == horzBase &&
        that.vertBase == vertBase &&
        that.slots == slots &&
        that.maxLevel == maxLevel
    case _ => false
  }
  override def hashCode(): Int = {
    5 * (
      7 * (
        11 * (
          13 * (
            17 * (
              19 * (
                23 * (
                  29 * (
                    31 + horzPixels
                    ) + vertPixels
                  ) + packetSize
                ) + blockWidth
              ) + blockHeight
            ) + horzBase
          ) + vertBase
        ) + slots
      ) + maxLevel
  }
  /**
    * @param key <tt>GridBin</tt> key whose array layout stores x (horizontal)
    *            and y (vertical) world coordinates (w/o much applying any linear units)
    * @return
    */
  override def getPartition(key: Any): Int = key match {
    case bin: GridBin =>
      val hPx = bin.x  // x & y are in pixels yet just use linear coordinates
      val vPx = bin.y
      // World rows decrease downward from vertBase while columns increase rightward from horzBase.
      // Example: vertBase 8192, y 3000 and 4096 pixels per partition give vPart 1. x 5000 from
      // base 0 gives hPart 1, so the result is partition nHorzParts + 1.
      val vPart: Long = (vertBase - vPx)/vertPxPerPart
      val hPart: Long = (hPx - horzBase)/horzPxPerPart
      (nHorzParts*vPart + hPart).toInt
    // Any key other than a GridBin is rejected. A null key matches neither case and raises a
    // MatchError.
    case other: AnyRef => throw new Exception("internal error partitioning bundles - " + other.getClass)
  }

  /**
   * Row-major grid of partitions, matching the index built in getPartition.
   */
  override def numPartitions(): Int = nHorzParts*nVertParts

  //
  // helpers
  //

  /**
    * Calculates column (of bundles) delimiting a partition from its horizontal neighbor.
    * @param partn Partition index
    * @return A column to the left/right of a partition <tt>partn</tt>.
    */
  def firstBundleColumn(partn: Int): Int = (partn % nHorzParts) << deltaLevel
  /**
    * Calculates row (of bundles) delimiting a partition from its neighbor in the vertical dimension.
    * @param partn Partition index
    * @return A row above/below the partition <tt>partn</tt>.
    */
  def firstBundleRow(partn: Int): Int = (partn / nHorzParts) << deltaLevel

  /**
    * Leftmost tile in a bundle; left to right counting
    * @param partn Partition index
    * @param bundn Bundle index
    * @return
    */
  def firstTileColumn(partn: Int,bundn: Int): Int = {
    // Bundles are numbered row-major inside a partition, so bundn % bundlesAlongPart is the
    // bundle's column. The result is an absolute tile column.
    bundn%bundlesAlongPart*packetSize + firstBundleColumn(partn)*packetSize
  }

  /**
    * Pixel column of the partition corner. The corner point scheme is top-left for
    * readers: ArcGIS, ArcMap
    * @param partn Partition index
    * @return
    */
  def firstPixelColumn(partn: Int): Int = {
    horzBase + (firstBundleColumn(partn)*packetSize)*blockWidth
  }
  /**
    * Pixel column of the upper-left corner of the partition's ancestor (upper or higher) pyramid
    * level relative to the base level upper-left corner. The corner point scheme is top-left for
    * readers: ArcGIS, ArcMap
    * @param partn Partition index
    * @param levelUp How many levels up in the pyramid
    * @return Positive offset
    */
  def firstPixelColOffset(partn: Int, levelUp: Int): Int = {
    // Partition corners sit on multiples of 2^deltaLevel bundles, so shifting by at most
    // deltaLevel halves the offset per level without truncation.
    require(levelUp <= deltaLevel)
    (firstBundleColumn(partn)*packetSize*blockWidth) >>> levelUp
  }

  /**
    * Top row of a bundle  relative to the partition top row; top-to-bottom counting
    * @param partn Partition index
    * @param bundn Bundle index
    * @return
    */
  def firstTileRow(partn: Int,bundn: Int): Int = {
    bundn/bundlesAlongPart*packetSize + firstBundleRow(partn)*packetSize
  }
  /**
    * Pixel row of the partition corner. The corner point scheme is top-left for
    * readers: ArcGIS, ArcMap
    * @param partn Partition index
    * @return
    */
  def firstPixelRow(partn: Int): Int = {
    vertBase - (firstBundleRow(partn)*packetSize)*blockHeight
  }
  /**
    * Pixel row of the upper-left corner of the partition's ancestor (upper or higher) pyramid
    * level relative to the base level upper-left corner. The corner point scheme is top-left for
    * readers: ArcGIS, ArcMap
    * @param partn Partition index
    * @param levelUp How many levels up in the pyramid
    * @return Negative offset
    */
  def firstPixelRowOffset(partn: Int, levelUp: Int): Int = {
    require(levelUp <= deltaLevel)
    // Negated because rows count downward from vertBase.
    -((firstBundleRow(partn)*packetSize*blockHeight) >>> levelUp)
  }

  // partition dimensions and pyramid level shift
  private def makeParts(): (Int, Int, Int) = {
    // returns the MSB position of a 32bit number
    def msb(num: Int): Int = if (0 == num) -1 else 1 + msb(num >>> 1)
    // make the partition geometry from the given shift of the plain bundle
    def prepRslt(dl: Int) = {
      val bpp = (1 << dl) // bundles per partition along x,y
      val ph = (nHorzBundles + bpp - 1)/bpp
      // Ceiling division: 5 bundles across with dl 1 give 3 partition columns.
      val pv = (nVertBundles + bpp - 1)/bpp
      (ph,pv,dl)
    }
    // first find the shift that puts the number of bundles in each partition
    // with some restraint
    val bundles = nHorzBundles * nVertBundles
    // A shift dl packs 4^dl bundles into a partition, so roughly half the bit length of bundles
    // per slot is taken. 100 bundles on 8 slots give 13 per slot, msb 3 and delta 2, i.e. 16
    // bundles per partition.
    val delta = (msb(ceilDiv(bundles,slots)) +  1)/2
    if (delta > maxLevel) prepRslt(maxLevel)
    else {
      // With more than twice as many partitions as slots, one more level quadruples the bundles
      // per partition, unless that would pass maxLevel.
      val (ph, pv, dl) = prepRslt(delta)
      // is nparts still too high?
      if ((ph*pv) > (2*slots) && (delta < maxLevel)) {
        // we have room to grow the partitions for smaller count
        prepRslt(1+delta)
      } else prepRslt(delta)
    }
  }
}
object BundlePartitioner extends Serializable {
  def apply(horzPixels: Int,
            vertPixels: Int,
            packetSize: Int,
            blockWidth: Int,
            blockHeight: Int,
            horzBase: Int,
            vertBase: Int,
            slots: Int,
            maxLevel: Int) = new BundlePartitioner(horzPixels,
    vertPixels,packetSize,blockWidth,blockHeight,horzBase,vertBase,slots,maxLevel)

}
