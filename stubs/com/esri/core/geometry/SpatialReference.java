// Stand-in for the outside geometry library (com.esri.core.geometry): plain data classes; conversions go through JTS.
package com.esri.core.geometry;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpatialReference implements Serializable {
  private static final String GEOGCS_WGS84 = "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563,"
      + "AUTHORITY[\"EPSG\",\"7030\"]],AUTHORITY[\"EPSG\",\"6326\"]],PRIMEM[\"Greenwich\",0,AUTHORITY[\"EPSG\",\"8901\"]],"
      + "UNIT[\"degree\",0.0174532925199433,AUTHORITY[\"EPSG\",\"9122\"]],AUTHORITY[\"EPSG\",\"4326\"]]";
  private static final String WEB_MERCATOR = "PROJCS[\"WGS 84 / Pseudo-Mercator\"," + GEOGCS_WGS84
      + ",PROJECTION[\"Mercator_1SP\"],PARAMETER[\"central_meridian\",0],PARAMETER[\"scale_factor\",1],"
      + "PARAMETER[\"false_easting\",0],PARAMETER[\"false_northing\",0],UNIT[\"metre\",1,AUTHORITY[\"EPSG\",\"9001\"]],"
      + "AXIS[\"X\",EAST],AXIS[\"Y\",NORTH],AUTHORITY[\"EPSG\",\"3857\"]]";
  private static final Map<Integer, String> WKT = new HashMap<>();

  static {
    WKT.put(4326, GEOGCS_WGS84);
    WKT.put(3857, WEB_MERCATOR);
    WKT.put(102100, WEB_MERCATOR);
  }

  private final int wkid;
  private final String text;
  private final boolean geographic;
  private final double unitFactor;

  private SpatialReference(int wkid, String text) {
    this.text = text;
    String root = text.trim().toUpperCase();
    this.geographic = root.startsWith("GEOGCS");
    int id = 0;
    double unit = geographic ? Math.PI / 180 : 1;
    // only the root's own AUTHORITY and UNIT (depth 1) describe the reference
    Matcher m = Pattern.compile("(AUTHORITY|UNIT)\\[\"([^\"]*)\"\\s*,\\s*\"?([-+0-9.eE]+)").matcher(text);
    while (m.find()) {
      if (depth(m.start()) != 1) {
        continue;
      }
      if (m.group(1).equals("UNIT")) {
        unit = Double.parseDouble(m.group(3));
      } else if (m.group(2).equalsIgnoreCase("EPSG")) {
        id = (int) Double.parseDouble(m.group(3));
      }
    }
    this.wkid = wkid > 0 ? wkid : id;
    this.unitFactor = unit;
  }

  private int depth(int end) {
    int d = 0;
    for (int i = 0; i < end; i++) {
      char c = text.charAt(i);
      if (c == '[' || c == '(') {
        d++;
      } else if (c == ']' || c == ')') {
        d--;
      }
    }
    return d;
  }

  public static SpatialReference create(int wkid) {
    // This stub resolves only 4326, 3857 and 102100 and throws for any other id. The library knows
    // many more well-known ids.
    String wkt = WKT.get(wkid);
    if (wkt == null) {
      throw new IllegalArgumentException("Unknown wkid " + wkid);
    }
    return new SpatialReference(wkid, wkt);
  }

  public static SpatialReference create(String wkt) {
    return new SpatialReference(0, wkt);
  }

  public int getID() {
    return wkid;
  }

  public String getText() {
    return text;
  }

  public boolean isGeographic() {
    return geographic;
  }

  /** Meters (projected) or radians (geographic) per unit of the reference. */
  public double getUnitFactor() {
    return unitFactor;
  }
}
