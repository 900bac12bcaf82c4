/*
 * Maps each one-byte locale id to a numeric code page and a display name, and from the code page
 * derives the Java charset name used for decoding. Lookups run both ways: from an id to its
 * constant, and from a Java Charset back to a constant. Several constants share one code page, for
 * example 437 appears for ids 0x01, 0x09, 0x0B and others, so the reverse lookup cannot recover a
 * specific id.
 */
package com.esri.arcgis.st.io.shapefile;

import java.nio.charset.Charset;

public enum LocaleId {
  CP_01(0x01, 437, "U.S. MS-DOS"),
  CP_02(0x02, 850, "International MS-DOS"),
  CP_03(0x03, 1252, "Window ANSI"),
  CP_08(0x08, 865, "Danish OEM"),
  CP_09(0x09, 437, "Dutch OEM"),
  CP_0A(0x0A, 850, "Dutch OEM*"),
  CP_0B(0x0B, 437, "Finnish OEM"),
  CP_0D(0x0D, 437, "French OEM"),
  CP_0E(0x0E, 850, "French OEM*"),
  CP_0F(0x0F, 437, "German OEM"),
  CP_10(0x10, 850, "German OEM*"),
  CP_11(0x11, 437, "Italian OEM"),
  CP_12(0x12, 850, "Italian OEM*"),
  CP_13(0x13, 932, "Japanese Shift-JIS"),
  CP_14(0x14, 850, "Spanish OEM*"),
  CP_15(0x15, 437, "Swedish OEM"),
  CP_16(0x16, 850, "Swedish OEM*"),
  CP_17(0x17, 865, "Norwegian OEM"),
  CP_18(0x18, 437, "Spanish OEM"),
  CP_19(0x19, 437, "English OEM (Britain)"),
  CP_1A(0x1A, 850, "English OEM (Britain)*"),
  CP_1B(0x1B, 437, "English OEM (U.S.)"),
  CP_1C(0x1C, 863, "French OEM (Canada)"),
  CP_1D(0x1D, 850, "French OEM*"),
  CP_1F(0x1F, 852, "Czech OEM"),
  CP_22(0x22, 852, "Hungarian OEM"),
  CP_23(0x23, 852, "Polish OEM"),
  CP_24(0x24, 860, "Portugese OEM"),
  CP_25(0x25, 850, "Potugese OEM*"),
  CP_26(0x26, 866, "Russian OEM"),
  CP_37(0x37, 850, "English OEM (U.S.)*"),
  CP_40(0x40, 852, "Romanian OEM"),
  CP_4D(0x4D, 936, "Chinese GBK (PRC)"),
  CP_4E(0x4E, 949, "Korean (ANSI/OEM)"),
  CP_4F(0x4F, 950, "Chinese Big 5 (Taiwan)"),
  CP_50(0x50, 874, "Thai (ANSI/OEM)"),
  CP_57(0x57, 1252, "ANSI"),
  CP_58(0x58, 1252, "Western European ANSI"),
  CP_59(0x59, 1252, "Spanish ANSI"),
  CP_64(0x64, 852, "Eastern European MS-DOS"),
  CP_65(0x65, 866, "Russian MS-DOS"),
  CP_66(0x66, 865, "Nordic MS-DOS"),
  CP_67(0x67, 861, "Icelandic MS-DOS"),
  CP_6A(0x6A, 737, "Greek MS-DOS (437G)"),
  CP_6B(0x6B, 857, "Turkish MS-DOS"),
  CP_6C(0x6C, 863, "French-Canadian MS-DOS"),
  CP_78(0x78, 950, "Taiwan Big 5"),
  CP_79(0x79, 949, "Hangul (Wansung)"),
  CP_7A(0x7A, 936, "PRC GBK"),
  CP_7B(0x7B, 932, "Japanese Shift-JIS"),
  CP_7C(0x7C, 874, "Thai Windows/MS-DOS"),
  CP_86(0x86, 737, "Greek OEM"),
  CP_87(0x87, 852, "Slovenian OEM"),
  CP_88(0x88, 857, "Turkish OEM"),
  CP_C8(0xC8, 1250, "Eastern European Windows"),
  CP_C9(0xC9, 1251, "Russian Windows"),
  CP_CA(0xCA, 1254, "Turkish Windows"),
  CP_CB(0xCB, 1253, "Greek Windows"),
  CP_CC(0xCC, 1257, "Baltic Windows");

  private int id;
  private int codePage;
  private String name;
  private String charsetName;

  /**
   * Code page 932 maps to "Shift_JIS"; every other page becomes "cp" plus the number, e.g. 1251
   * gives "cp1251" and 437 gives "cp437".
   */
  private LocaleId(int lcid, int codePage, String name) {
    this.id = lcid;
    this.name = name;
    this.codePage = codePage;
    switch (codePage) {
      case 932:
        charsetName = "Shift_JIS";
        break;
      default:
        charsetName = "cp" + codePage;
    }
  }

  /**
   * Linear scan in declaration order; an id with no constant, such as 0x04, returns null.
   */
  public static LocaleId lookup(int lcid) {
    for (LocaleId id : LocaleId.values()) {
      if (id.id == lcid) {
        return id;
      }
    }
    return null;
  }

  /**
   * Returns the first constant, in declaration order, whose charset name is supported and resolves
   * to an object that is == to the argument; for cp437 that is CP_01. Constants whose charset the
   * JVM lacks are skipped, and null means no match.
   */
  public static LocaleId lookup(Charset charset) {
    for (LocaleId id : LocaleId.values()) {
      if (Charset.isSupported(id.charsetName)) {
        Charset idCharset = Charset.forName(id.charsetName);
        if (idCharset == charset) {
          return id;
        }
      }
    }
    return null;
  }

  public String getName() {
    return name;
  }

  public int getCodePage() {
    return codePage;
  }

  /**
   * Returns null rather than throwing when the running JVM has no charset under the derived name.
   */
  public Charset toCharset() {
    if (Charset.isSupported(charsetName)) {
      return Charset.forName(charsetName);
    }
    return null;
  }
}
