/*
 * Holds one dBase column's name, type code, length and decimal count, and maps them to a Java
 * value type by passing type code, length and decimal count to DBaseDataType.
 */
package com.esri.arcgis.st.io.shapefile;

public class DBaseField {
    private final String name;
    private final char type;
    private final short length;
    private final int decimalCount;

    public DBaseField(String name, char type, short length, int decimalCount) {
        this.name = name;
        this.type = type;
        this.length = length;
        this.decimalCount = decimalCount;
    }

    public String getName() {
        return name;
    }

    public DBaseDataType.JavaType getJavaType() {
        return DBaseDataType.getJavaType(type, length, decimalCount);
    }
}
