/*
 * Saves five points through the filesystem sink in "crf" format with tiny tiles, then decodes the
 * written bundle files by hand. It checks the count, max and mean bands of cells at three pyramid
 * levels, and the extent, resolutions and band count in conf.json. `points` writes and loads the
 * CSV input. `cell` maps a cell to its bundle file, tile index entry and pixel, then returns the
 * cell's bands. A second test checks that a non-local output path is refused.
 */
package com.esri.arcgis.st.io.fs.format.crf

import java.nio.file.{Files, Path}
import java.nio.{ByteBuffer, ByteOrder}

import com.esri.arcgis.st.TestSpark.{sc, tempDir}
import com.esri.arcgis.st.io._
import org.json4s._
import org.json4s.native.JsonMethods.parse
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class CloudRasterFormatTest {

  // 10-unit cells x 0..19 across, rows 0..2 counted from the top; (col, row, mag)
  private def points(dir: Path) = {
    // Two points share cell (9,1), so that cell must aggregate them; one point sits in the last
    // column, 19.
    val pts = Seq((0, 2, 5), (19, 0, 6), (9, 1, 2), (9, 1, 4), (8, 0, 1))
    Files.createDirectories(dir.resolve("pts"))
    // x is the cell centre col*10+5 and y flips the top-down row, so (0,2,5) is written as 5,5,5
    // and (19,0,6) as 195,25,6.
    Files.write(dir.resolve("pts/pts.csv"),
      ("x,y,mag\n" + pts.map { case (c, r, m) => s"${c * 10 + 5},${(2 - r) * 10 + 5},$m\n" }.mkString).getBytes)
    sc.from("filesystem").option("path", dir.toString)
      .option("geometry.mapping", """{"geometryType":"Point","fields":[{"name":"x","formats":["x"]},{"name":"y","formats":["y"]}]}""")
      .load("pts")
  }

  // Bands of a cell at a level (2x2-cell tiles, 2x2-tile bundles); None when its tile is absent or its mask bit clear
  private def cell(crf: Path, level: Int, c: Int, r: Int): Option[Seq[Double]] = {
    // A bundle spans 4x4 cells and is named by its first tile row and column in hex, so cell
    // (19,0) is read from R0000C0008.bundle.
    val b = ByteBuffer.wrap(Files.readAllBytes(crf.resolve(f"_alllayers/L$level%02d/R${r / 4 * 2}%04xC${c / 4 * 2}%04x.bundle")))
      .order(ByteOrder.LITTLE_ENDIAN)
    // The tile index holds 8-byte entries from byte 64, row-major over the bundle's 2x2 tiles;
    // cell (19,0) is in tile column 9/2... that is 19/2%2 = 1, so its entry is at byte 72.
    val entry = b.getLong(64 + 8 * (r / 2 % 2 * 2 + c / 2 % 2))
    // The low 40 bits give the tile's offset and the high 24 bits its size. px is the cell's
    // row-major place in its tile, so (19,0) has px 1.
    val (off, size, px) = ((entry & 0xFFFFFFFFFFL).toInt, (entry >>> 40).toInt, r % 2 * 2 + c % 2)
    if (size == 0) None else {
      // The int just before the tile data must equal the size from the index.
      assertEquals(Seq(97, 97), Seq(size, b.getInt(off - 4))) // 3 bands of 4 doubles, 1 mask byte
      // Band b of pixel px is the double at b*32+px*8, and the mask byte follows at 96, high bit
      // first; for px 1, band 2 is at 72 and its mask bit is 0x40.
      if ((b.get(off + 96) & (0x80 >> px)) == 0) None else Some((0 until 3).map(band => b.getDouble(off + band * 32 + px * 8)))
    }
  }

  @Test
  def writesStatisticsPerCellAndLevel(): Unit = {
    val dir = tempDir("crf")
    // A cell size of 10 with maxLevel 2 makes level 2 the finest, and packet and tile sizes of 2
    // give the layout that `cell` decodes.
    points(dir).to("filesystem").option("path", dir.toString).option("fileformat", "crf")
      .option("crf.cellSize", "10 meters").option("crf.maxLevel", "2").option("crf.stats", "mag:max;bad;mag.mean")
      .option("crf.packetSize", "2").option("crf.tileWidth", "2").option("crf.tileHeight", "2").save("out")
    val crf = dir.resolve("out")
    val conf = parse(new String(Files.readAllBytes(crf.resolve("conf.json"))))
    assertEquals(parse("""{"xmin":0.0,"ymin":0.0,"xmax":200.0,"ymax":30.0}"""), conf \ "extent")
    // Resolutions run from level 0 to level 2, halving at each level.
    assertEquals(parse("[40.0,20.0,10.0]"), conf \ "LODInfos" \ "resolutions")
    assertEquals(JInt(3), conf \ "bandCount")
    // COUNT, MAX_mag, MEAN_mag; the malformed "bad" is skipped
    val base = Map((0, 2) -> Seq(1.0, 5, 5), (19, 0) -> Seq(1.0, 6, 6), (9, 1) -> Seq(2.0, 4, 3), (8, 0) -> Seq(1.0, 1, 1))
    // Every level-2 cell is checked, so empty cells must read as None.
    for (c <- 0 until 20; r <- 0 until 3) assertEquals(base.get((c, r)), cell(crf, 2, c, r), s"cell $c,$r")
    // Level-1 cell (4,0) covers level-2 columns 8-9 and rows 0-1, which hold magnitudes 1, 2 and
    // 4: count 3, max 4, mean 7/3.
    val merged = Some(Seq(3.0, 4, 7.0 / 3))
    assertEquals(Seq(merged, Some(Seq(1.0, 6, 6))), Seq(cell(crf, 1, 4, 0), cell(crf, 1, 9, 0)))
    // At 40 units, cell (2,0) covers columns 8-11 and gets the same merge, (4,0) covers 16-19 with
    // the lone 6, and (3,0), covering 12-15, is empty.
    assertEquals(Seq(merged, Some(Seq(1.0, 6, 6)), None), Seq(cell(crf, 0, 2, 0), cell(crf, 0, 4, 0), cell(crf, 0, 3, 0)))
  }

  @Test
  def refusesNonLocalPath(): Unit = {
    val pipe = FeatureSchemaRDDPipe(points(tempDir("crf")))
    assertThrows(classOf[UnsupportedOperationException],
      () => new CloudRasterFormat().write(pipe, new org.apache.hadoop.fs.Path("hdfs://localhost:1/out"), Map("crf.cellSize" -> "1", "crf.maxLevel" -> "0")))
  }
}
