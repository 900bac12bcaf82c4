/*
 * Turns Spark features into a tiled, multi-level raster cache. Features are binned into grid cells
 * of a fixed size, and each cell's summary statistics become one 64-bit double band per numeric
 * attribute. The cells are written as tiles grouped into bundle files, with one directory per
 * pyramid level. The constructor bins, summarizes and persists the data, then finds the cell range
 * and the map extent. writeTiles writes the finest level and keeps halving cell addresses through
 * rollUpCell to build coarser levels: across Spark partitions down to the partitioner's
 * deltaLevel, then on the driver. writeConf then records origin, extent, level resolutions and
 * band layout in conf.json.
 */
package com.esri.arcgis.st.io.fs.format.crf

import java.io.{BufferedOutputStream, DataOutputStream, FileOutputStream}
import java.nio.{ByteBuffer, ByteOrder}

import com.esri.arcgis.gae.io.crf.{CacheUtil, TileTable}
import com.esri.arcgis.gae.io.vfile.FileSystemUtil
import com.esri.arcgis.st._
import com.esri.arcgis.st.bins.mesh.GridMesh
import com.esri.arcgis.st.bins.mesh.GridMesh.GridBin
import com.esri.arcgis.st.bins.{Binner, MeshBinner}
import com.esri.arcgis.st.geometry.Distance
import com.esri.arcgis.st.spark.stats.Summarizer
import com.esri.arcgis.st.spark.{BinnedRDD, FeatureSchemaRDD}
import com.esri.arcgis.st.stats.{StatsCombinerUtil, SummaryStatistic, SummaryStatisticAccumulator}
import com.esri.arcgis.st.util.NumberUtil._
import org.apache.spark.TaskContext
import org.apache.spark.rdd.RDD
import org.apache.spark.storage.StorageLevel
import org.json4s.native.JsonMethods.{pretty, render}

import scala.collection.mutable

object CrfWriter {

  /**
   * Runs the whole export: construction does the binning and extent scan, writeTiles then fills
   * every level directory, and writeConf writes conf.json from the fields the constructor
   * computed.
   */
  def create(features: FeatureSchemaRDD,
             location: String,
             cellSize: Distance, summarySpec: Option[Seq[SummaryStatistic]], maxLevel: Int,
             packetSize: Int = 4,
             tileWidth: Int = 256, tileHeight: Int = 256): Unit = {

    val writerImpl = new CrfWriter(features, location, cellSize, summarySpec, maxLevel, packetSize, tileWidth, tileHeight)
    writerImpl.writeTiles()
    writerImpl.writeConf()
  }

  /**
   * Serializable because the closures passed to foreachPartition and mapPartitions call its
   * members (stageTiles, rollUpCell, attrIdcs), which ships the instance to executors.
   */
  private class CrfWriter(features: FeatureSchemaRDD, location: String, cellSize: Distance, summarySpec: Option[Seq[SummaryStatistic]],
                          maxLevel: Int, packetSize: Int, tileWidth: Int, tileHeight: Int) extends Serializable {

    /**
     * Cell size in the units of the features' spatial reference; it is the pixel size of the
     * finest level, maxLevel.
     */
    val resolution = cellSize.convertTo(features.featureSchema.sref)
    /**
     * Transient, so it is not serialized with the instance and would be null on an executor; it is
     * only used on the driver, to build summaryBins and to query bin extents.
     */
    @transient val binner: MeshBinner = Binner.XY(GridMesh(resolution), None)

    /**
     * With no statistics requested, each cell carries only a record count.
     */
    val summaries = summarySpec.getOrElse(SummaryStatistic.recordCountOnly)

    /**
     * One Feature per occupied grid cell, whose id is a GridBin and whose attributes are the
     * statistic accumulators.
     */
    val summaryBins: RDD[Feature] with HasFeatureSchema = new BinnedRDD(features, binner)
      .preSummarize(features.featureSchema, summaries)

    // Prevent repeated regeneration of summaryBins
    summaryBins.persist(StorageLevel.MEMORY_AND_DISK_SER)

    /**
     * Each cell appears twice in the tuple, so the same tuple can serve as a starting min and max
     * for the fold below.
     */
    @transient val cellData: RDD[(Long, Long, Long, Long)] = summaryBins
      .map(_.getId.asInstanceOf[GridBin])
      .map(bin => (bin.x, bin.y, bin.x, bin.y))

    /**
     * The zero value starts the mins at Long.MaxValue and the maxes at Long.MinValue, so any real
     * cell replaces them; min and max are order-free, so per-partition folding gives the same
     * result.
     */
    val (lxmn, lymn, lxmx, lymx) = cellData
      .fold(Long.MaxValue, Long.MaxValue, Long.MinValue, Long.MinValue) {
        case ((axmn, aymn, axmx, aymx), (bxmn, bymn, bxmx, bymx)) =>
          (math.min(axmn, bxmn), math.min(aymn, bymn), math.max(axmx, bxmx), math.max(aymx, bymx))
      }

    // Cell-address arithmetic uses Int throughout, make sure no overflow
    if (!(lxmn >= Int.MinValue && lxmx <= Int.MaxValue && lymn >= Int.MinValue && lymx <= Int.MaxValue &&
      (lxmx <= lxmn || lxmx - lxmn <= Int.MaxValue) && (lymx <= lymn || lymx - lymn <= Int.MaxValue))) {
      throw new IllegalArgumentException(s"Too many cells - size too small ($lxmn,$lymn,$lxmx,$lymx)")
    }

    // Fetch grid-bin polygon extents to compute coordinate origin (xmin, ymax) of template
    val extent = new com.esri.core.geometry.Envelope
    val upperRightExtent = new com.esri.core.geometry.Envelope
    // The lower-left and upper-right cells' extents merged give the envelope of the whole cell
    // range, whose XMin and YMax become the raster origin in writeConf.
    binner.queryBinExtent(GridBin(lxmn, lymn), extent)
    binner.queryBinExtent(GridBin(lxmx, lymx), upperRightExtent)
    extent.merge(upperRightExtent)

    /**
     * The range check above keeps these narrowing conversions exact.
     */
    val xmin = lxmn.toInt
    val xmax = lxmx.toInt
    val ymin = lymn.toInt
    val ymax = lymx.toInt

    /**
     * Cell counts are inclusive, e.g. ymin = -5 and ymax = 4 give 10 rows.
     */
    val pxRows = ymax - ymin + 1
    val pxCols = xmax - xmin + 1

    // Levels whose tile span in both directions is smaller than the cell extent
    val allLevels = (0 to maxLevel).filter { curLevel =>
      val lvlReso = resolution * (1 << (maxLevel - curLevel))
      lvlReso * tileWidth < pxCols && lvlReso * tileHeight < pxRows
    }
    val allReso = allLevels.map(curLevel => resolution * (1 << (maxLevel - curLevel)))

    /**
     * Writes levels maxLevel down to midLevel from partitioned RDDs, each level rolled up from the
     * one before it; the remaining coarser levels up to 0 are rolled up and written from an
     * in-memory array on the driver.
     */
    def writeTiles(): Unit = {
      // Partitioning determines RDD level, also how levels are combined into bundles for writing
      val numExec = features.sparkContext.getExecutorMemoryStatus.size
      // Targets four partitions per entry in getExecutorMemoryStatus and maps each cell to a
      // partition covering a block of bundles at the finest level.
      val parter = new BundlePartitioner(pxCols, pxRows, packetSize, tileWidth, tileHeight, xmin, ymax, 4 * numExec, maxLevel)
      // Bundles along each side of one partition at maxLevel; each level up halves it, which is
      // why it is shifted right by levelsUp below.
      val metaPktBundles = parter.bundlesAlongPart()

      // Extract the statistic accumulators of each cell
      val summarizer = Summarizer(features.featureSchema, summaries)
      val nAttrs = summarizer.resultSchema.length
      // Pulls each cell's accumulators by position into a plain array so they can be merged and
      // staged without the Feature wrapper.
      val focusOnAttrs: RDD[(GridMesh.GridBin, Array[SummaryStatisticAccumulator])] = summaryBins.map(ft =>
        (ft.getId.asInstanceOf[GridMesh.GridBin], (0 until nAttrs).toArray.map(ft(_).asInstanceOf[SummaryStatisticAccumulator]))
      )

      // Partition for finest level of detail
      var levelRdd = focusOnAttrs.partitionBy(parter)

      // Process top-down - each successive level depends on the preceding
      val midLevel = maxLevel - parter.deltaLevel
      var curLevel = maxLevel
      // Counts how many halvings separate curLevel from maxLevel; it drives all the right shifts
      // in the loop.
      var levelsUp = maxLevel - curLevel
      // local origin for partition tile offset purposes
      var hBase: Long = xmin
      var vBase: Long = ymax
      var prevRdd = levelRdd
      val statsCombiner = new StatsCombinerUtil(features.featureSchema, summaries)
      while (curLevel >= midLevel) {
        val levelDir = CacheUtil.getLevelPathName(location, curLevel)
        FileSystemUtil.makeDirPath(levelDir)
        // Each partition writes its own bundle files; the partition index stays meaningful at
        // coarser levels because rollUpLevel is a one-to-one mapPartitions, so it keeps the same
        // partition indexes as the partitioned RDD.
        levelRdd.foreachPartition { iter =>
          val index = TaskContext.getPartitionId
          // Requires at least one whole bundle per side of a partition at this level; otherwise
          // bundlesEachWay would be 0 and nothing would be written.
          assert(metaPktBundles >= (1 << levelsUp))
          // left and top of the tile containing start of this partition
          val lhs = if (curLevel == maxLevel) parter.firstPixelColumn(index)
          else parter.firstPixelColOffset(index, levelsUp)
          val top = if (curLevel == maxLevel) parter.firstPixelRow(index)
          else parter.firstPixelRowOffset(index, levelsUp)

          // E.g. metaPktBundles = 4: four bundles per side at levelsUp 0, two at 1, one at 2.
          val bundlesEachWay = metaPktBundles >>> levelsUp

          val bundleMgr = new BundleOrganizer(bundlesEachWay, bundlesEachWay, packetSize,
            nBands, tileWidth, tileHeight, pxSize, lhs, top)
          // Sparse array of tile buffers, only some elements get populated
          val buffers = new Array[ByteBuffer](metaPktBundles * metaPktBundles * packetSize * packetSize >>> (2 * levelsUp))

          // Fills only the tiles that contain data; the rest of the array stays null.
          stageTiles(iter, buffers, bundleMgr)

          // Batch up the tiles in each packet and each bundle - write serially by block
          for (bx <- 0 until metaPktBundles * metaPktBundles >>> (2 * levelsUp)) {
            // Bundle origin in tile units: with firstBundleRow 2, packetSize 4 and levelsUp 1,
            // (2*4)>>>1 = 4; bx = 3 with two bundles each way adds (3/2)*4 = 4, giving row 8 (the
            // column likewise adds (3%2)*4).
            val bundleY = (parter.firstBundleRow(index) * packetSize >>> levelsUp) + bx / bundlesEachWay * packetSize
            val bundleX = (parter.firstBundleColumn(index) * packetSize >>> levelsUp) + bx % bundlesEachWay * packetSize
            // One bundle file of packetSize by packetSize tiles, addressed by its upper-left tile
            // row and column.
            val bw = new TileTable(bundleY, bundleX, packetSize)
            bw.create(CacheUtil.getBlockPathName(levelDir, bundleY, bundleX))
            for {vTile <- 0 until packetSize
                 hTile <- 0 until packetSize
            } {
              val tileBuf = buffers(bundleMgr.tileIndexInPart(hTile, vTile, bx))
              // Tiles with no cells are never allocated and are left out of the bundle.
              if (tileBuf != null) {
                bw.updateTile(vTile + bundleY, hTile + bundleX, tileBuf.array(), bundleMgr.tileSize)
              }
            }
            bw.close()
          }
        }
        curLevel -= 1

        // At lower levels we need to start rolling up cells to fill the pyramids
        if (curLevel >= midLevel) {
          prevRdd = levelRdd
          levelsUp += 1
          // The first roll-up subtracts the grid origin (xmin, ymax) so later levels use local
          // addresses; the merge stays inside each partition, with no shuffle.
          levelRdd = rollUpLevel(prevRdd, hBase, vBase, statsCombiner)
          // Successive "parts" don't need base offsets
          hBase = 0L
          // Later levels are already local, so further halving needs no offset.
          vBase = 0L
        }
      }
      // If the highest pyramid level isn't the single tile, need to roll up from the
      // final partitioned level
      if (midLevel > 0) {
        // Fold up each successive level into an in-memory array of cells and associated stats
        var highLevelData: Array[(GridMesh.GridBin, Array[SummaryStatisticAccumulator])] = if (hBase == 0L && vBase == 0L) {
          // A zero base means the loop above already rolled up at least once; otherwise the bins
          // still carry absolute addresses and are first shifted by the origin.
          rollUpLevel(levelRdd, 0L, 0L, statsCombiner).collect()
        } else {
          rollUpLevel(levelRdd.map { case (bin, attrs) => (GridMesh.GridBin(bin.x - hBase, bin.y - vBase), attrs) }, 0L, 0L, statsCombiner).collect()
        }
        // Counts halvings relative to the partition grid: the data collected here is one level
        // above the last partitioned level.
        levelsUp = 1
        while (curLevel >= 0) {
          // Use BundleOrganizer for tile arrangement (bundles/blocks) and cell address arithmetic (but not for partitioning)
          val nHorz = ceilDiv(parter.nHorzParts, 1 << levelsUp)
          val nVert = ceilDiv(parter.nVertParts, 1 << levelsUp)
          val bundleMgr = new BundleOrganizer(nHorz, nVert, packetSize, nBands, tileWidth, tileHeight, pxSize, 0, 0)

          // Only need to contend with one pyramid level at a time
          // Sparse array of tile buffers, only some elements get populated
          val buffers = new Array[ByteBuffer](nHorz * nVert * packetSize * packetSize)

          // Staging and roll-up now run on the driver against the collected array.
          stageTiles(highLevelData, buffers, bundleMgr)

          val levelDir = CacheUtil.getLevelPathName(location, curLevel)
          FileSystemUtil.makeDirPath(levelDir)
          // Bundles are laid out row-major, nHorz per row; tile origins are multiples of
          // packetSize.
          for (bdx <- 0 until nHorz * nVert) {
            val tileY0 = bdx / nHorz * packetSize
            val tileX0 = bdx % nHorz * packetSize
            val bw = new TileTable(tileY0, tileX0, packetSize)
            bw.create(CacheUtil.getBlockPathName(levelDir, tileY0, tileX0))
            for {vTile <- 0 until packetSize
                 hTile <- 0 until packetSize
            } {
              val tileBuf = buffers(bundleMgr.tileIndexInPart(hTile, vTile, bdx))
              if (tileBuf != null) {
                bw.updateTile(vTile + tileY0, hTile + tileX0, tileBuf.array(), bundleMgr.tileSize)
              }
            }
            bw.close()
          }
          curLevel -= 1
          if (curLevel >= 0) {
            levelsUp += 1
            val statsTab = mutable.Map[GridBin, Array[SummaryStatisticAccumulator]]()
            // Same halving as rollUpLevel, with zero bases because the addresses are already
            // local.
            highLevelData.foreach { case (bin, attrs) => rollUpCell(GridBin(bin.x, bin.y), attrs, statsTab, 0L, 0L, statsCombiner) }
            highLevelData = statsTab.toArray
          }
        }
      }
    }

    /**
     * Resolutions double per level up from maxLevel, e.g. resolution 10 with maxLevel 3 gives 80,
     * 40, 20, 10 for levels 0 to 3.
     */
    def writeConf(minLevel: Int = 0): Unit = {
      // Falls back to 0 when the schema has no spatial reference.
      val srid = features.featureSchema.sref.map(_.getID).getOrElse(0)

      // GeoDataset conf.json
      import org.json4s.JsonDSL.WithDouble._
      val jsConf = (("origin" -> (("x" -> extent.getXMin) ~ ("y" -> extent.getYMax))) ~
        ("extent" -> (("xmin" -> extent.getXMin) ~ ("ymin" -> extent.getYMin) ~ ("xmax" -> extent.getXMax) ~ ("ymax" -> extent.getYMax))) ~
        ("geodataXform" -> (("spatialReference" -> (("wkid" -> srid) ~ ("latestWkid" -> srid))) ~ ("type" -> "IdentityXform"))) ~
        ("LODInfos" -> (
          ("resolutions" -> (minLevel to maxLevel).map(curLevel ⇒ resolution * (1 << (maxLevel - curLevel)))) ~
            ("levels" -> (minLevel to maxLevel)) ~
            ("dpi" -> 0) ~
            ("type" -> "RasterLODInfos"))) ~
        ("blockWidth" -> tileWidth) ~
        ("blockHeight" -> tileHeight) ~
        ("bandCount" -> nBands) ~
        ("pixelType" -> pxType) ~
        ("pixelSizeX" -> resolution) ~
        ("pixelSizeY" -> resolution) ~
        ("format" -> "Cache/RAW") ~
        ("compressionType" -> "") ~
        ("firstPyramidLevel" -> 0) ~
        ("maximumPyramidLevel" -> 0) ~
        ("packetSize" -> packetSize) ~
        ("compressionQuality" -> 0) ~
        ("pyramidResamplingType" -> 0) ~
        ("type" -> "RasterInfo")
        )
      // Overwrites any existing conf.json under location.
      val confLoc = location + '/' + "conf.json"
      val confOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(confLoc)))
      confOut.write(pretty(render(jsConf)).getBytes("US-ASCII"))
      confOut.close()
    }

    // Every numeric attribute becomes a raster band; attrIdcs holds their positions in the schema
    val numericAttributes = summaryBins.featureSchema.attributes.filter(_.dataType.isInstanceOf[NumericDataType])
    /**
     * Positions in the summarized schema, used by stageTiles as indexes into each cell's
     * accumulator array.
     */
    val attrIdcs: Array[Int] = numericAttributes
      .map(summaryBins.featureSchema.attributes.indexOf(_)).toArray
    /**
     * Declared after the methods, these are still set during construction, before create calls
     * writeTiles or writeConf; a constructor statement above here would read them as 0 or null.
     */
    val nBands = attrIdcs.length
    /**
     * Bytes per band value, matching the putDouble writes in stageTiles.
     */
    val pxSize = 8
    // cached_raw files have own scheme to code pixel datatypes
    val pxType = 10 //64-bit double

    /**
     * Allocates a tile buffer only when the current cell (set by setCell) first lands in that
     * tile; ByteBuffer.allocate zero-fills it, so empty cells read as 0 with their mask bit clear,
     * and the little-endian order governs every putDouble.
     */
    private def ensureBuffer(buffArr: Array[ByteBuffer], bundleMgr: BundleOrganizer) = {
      val offset = bundleMgr.tileIndexInPart
      if (buffArr(offset) == null) {
        buffArr(offset) = ByteBuffer.allocate(bundleMgr.tileSize)
        buffArr(offset).order(ByteOrder.LITTLE_ENDIAN)
      }
      buffArr(offset)
    }

    /**
     * Returns one entry per coarser cell built from this partition's cells; cells whose parents
     * match but lie in different partitions are not combined here.
     */
    private def rollUpLevel(baseData: RDD[(GridBin, Array[SummaryStatisticAccumulator])],
                            colBase: Long, rowBase: Long, statsCombiner: StatsCombinerUtil) = {
      baseData.mapPartitions[(GridBin, Array[SummaryStatisticAccumulator])](iter => {
        val statsTab = mutable.Map[GridBin, Array[SummaryStatisticAccumulator]]()
        while (iter.hasNext) {
          val (bin, attrs) = iter.next()
          rollUpCell(GridBin(bin.x, bin.y), attrs, statsTab, colBase, rowBase, statsCombiner)
        }
        statsTab.toIterator
      })
    }

    // Construct key for a higher pyramid level from key of a lower level and merge stats
    private def rollUpCell(binId: GridBin, attrs: Array[SummaryStatisticAccumulator],
                           statsTab: mutable.Map[GridBin, Array[SummaryStatisticAccumulator]],
                           colBase: Long, rowBase: Long, statsCombiner: StatsCombinerUtil): Unit = {
      // Halves the offset from the base: x = xmin + 7 gives 3, and y = ymax - 5 gives -(5)/2 = -2,
      // so rows stay zero or negative below the top edge.
      val bigBin = GridBin((binId.x - colBase) / 2L, -(rowBase - binId.y) / 2L) //-(x / 2) != (-x) / 2
      // Cells that share a parent are merged; the first one's accumulator array is stored as is.
      if (statsTab contains bigBin) {
        statsTab(bigBin) = statsCombiner.mergeCombiners(statsTab(bigBin), attrs)
      } else {
        statsTab(bigBin) = attrs
      }
    }

    /**
     * For each cell, writes one double per band at that cell's slot in its tile and sets the
     * cell's bit in the tile's validity mask.
     */
    private def stageTiles(featureData: TraversableOnce[(GridBin, Array[SummaryStatisticAccumulator])],
                           buffArr: Array[ByteBuffer], bundleMgr: BundleOrganizer) = {
      // Default position mode is absolute
      featureData.foreach { case (bin, attrs) =>
        val cellCol = bin.x
        val cellRow = bin.y
        // Positions bundleMgr on this cell; ensureBuffer, cellPosInTile and the mask lookups that
        // follow all read this state.
        bundleMgr.setCell(cellCol.toInt, cellRow.toInt)
        var bandNum = 0
        val tileBuf = ensureBuffer(buffArr, bundleMgr)
        // a separate image band for every numeric attribute
        for (colNum <- attrIdcs) {
          // Every band is stored as a double, whatever the attribute's own numeric type.
          val dnum = toDouble(attrs(colNum).getResult)
          val offset = bundleMgr.cellPosInTile(bandNum)
          tileBuf.putDouble(offset, dnum)
          bandNum += 1
        }
        val maskPos = bundleMgr.maskPosInTile
        val maskBit = bundleMgr.maskBit
        // Masking with 0x0FF turns the signed byte into 0..255 before testing the bit, and the
        // byte is rewritten only when the bit is not yet set.
        val oldMask = tileBuf.get(maskPos) & 0x0FF
        if (0 == (maskBit & oldMask)) {
          tileBuf.put(maskPos, (oldMask | maskBit).toByte)
        }
      }
    }

  }

}
