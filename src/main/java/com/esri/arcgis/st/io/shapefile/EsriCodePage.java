package com.esri.arcgis.st.io.shapefile;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Maps Esri code page names (as found in .cpg files) to Java charsets
public class EsriCodePage {
  private static Pattern esriCodePagePattern =
      Pattern.compile("([A-Za-z]+) ([0-9]+)");

  /**
   * Returns null when the name fits neither a Java charset name nor the "<letters> <digits>" form,
   * or names no charset this JVM supports.
   */
  public static Charset parse(String codePageName) {
    // Try to find as-is
    try {
      return Charset.forName(codePageName);
    } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
      // Ignore, try to parse
    }
    // Esri code page format
    try {
      if (codePageName.equals("ALARABI")) {
        return Charset.forName("DOS-720");
      }
      Matcher m = esriCodePagePattern.matcher(codePageName);
      if (!m.find()) {
        return null;
      }
      String standard = m.group(1).toUpperCase();
      String id = m.group(2);
      if (standard.equals("ISO")) {
        // Splits the digits after the fourth, so "ISO 88591" becomes "iso-8859-1"; fewer than four
        // digits throws StringIndexOutOfBoundsException, which is not caught here.
        return Charset.forName("iso-" + id.substring(0, 4) + "-" + id.substring(4));
      } else if (standard.equals("OEM")) {
        // Integer.parseInt throws NumberFormatException on a digit run beyond int range, which is
        // not caught here.
        switch (Integer.parseInt(id)) {
          case 708:
            return Charset.forName("ASMO-708");
          case 932:
            return Charset.forName("Shift_JIS");
          default:
            return Charset.forName("cp" + id);
        }
      } else {
        return Charset.forName("cp" + id);
      }
    } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
      // When all fails, return null
      return null;
    }
  }
}
