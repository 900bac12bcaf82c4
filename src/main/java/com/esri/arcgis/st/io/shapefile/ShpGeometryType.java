package com.esri.arcgis.st.io.shapefile;

import com.esri.core.geometry.Geometry;

import java.util.HashMap;

/**
 * The enum class to define the geometry types of the shape file.
 */
enum ShpGeometryType {
    /**
     * Enum class for geometry type NULL.
     */
    NULL(0),
    /**
     * Enum class for Point geometry types.
     */
    POINT(1),
    /**
     * Enum class for geometry type POLYLINE.
     */
    POLYLINE(3),
    /**
     * Enum class for geometry type POLYGON.
     */
    POLYGON(5),
    /**
     * Enum class for geometry type MULTIPOINT.
     */
    MULTIPOINT(8),

    /**
     * Enum class for geometry type POINT_Z
     */
    POINT_Z(11),
    /**
     * Enum class for geometry type POLYLINE_Z.
     */
    POLYLINE_Z(13),
    /**
     * Enum class for geometry type POLYGON_Z.
     */
    POLYGON_Z(15),
    /**
     * Enum class for geometry type MULTIPOINT_Z.
     */
    MULTIPOINT_Z(18),
    /**
     * Enum class for geometry type POINT_M
     */
    POINT_M(21),
    /**
     * Enum class for geometry type POLYLINE_M
     */
    POLYLINE_M(23),
    /**
     * Enum class for geometry type POLYGON_M
     */
    POLYGON_M(25),
    /**
     * Enum class for geometry type MULTIPOINT_M
     */
    MULTIPOINT_M(28),

    /**
     * Enum class for geometry type MULTIPATCH
     */
    MULTIPATCH(31);


    /**
     * Hash map to return geometry type.
     */
    private static final HashMap<Integer, ShpGeometryType> valueToShape;

    static {
        // Map each shape type value to its enum constant
        valueToShape = new HashMap<Integer, ShpGeometryType>();
        // The values must be unique, because a duplicate value would overwrite an earlier entry in
        // the map.
        for (ShpGeometryType shape : values()) {
            valueToShape.put(shape.value, shape);
        }
    }

    /**
     * Defines integer values for the above geometry types.
     */
    private int value;

    /**
     * Constructor to define the enums.
     *
     * @param value Defines integer values for the above ESRI geometry types.
     */
    ShpGeometryType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * NULL and MULTIPATCH have no geometry equivalent here and map to Unknown.
     */
    public Geometry.Type getNativeType() {
        switch(this) {
            case POINT:
            case POINT_M:
            case POINT_Z:
                return Geometry.Type.Point;

            case POLYLINE:
            case POLYLINE_M:
            case POLYLINE_Z:
                return Geometry.Type.Polyline;

            case POLYGON:
            case POLYGON_M:
            case POLYGON_Z:
                return Geometry.Type.Polygon;

            case MULTIPOINT:
            case MULTIPOINT_M:
            case MULTIPOINT_Z:
                return Geometry.Type.MultiPoint;

            default:
                return Geometry.Type.Unknown;
        }
    }

    /**
     * Returns the type of geometry from the HashMap.
     *
     * @param value An integer value.
     * @return The geometry type enum for the value, or null if unknown.
     */
    public static ShpGeometryType fromValue(int value) {
        return ShpGeometryType.valueToShape.get(value);
    }

    /**
     * Returns the shape type for a geometry type and its z/m flags.
     *
     * @param type The geometry type.
     * @param hasZ Whether the geometry has z values.
     * @param hasM Whether the geometry has m values.
     * @return The matching shape type.
     */
    public static ShpGeometryType fromType(Geometry.Type type, boolean hasZ, boolean hasM) {
        switch(type) {
            case Point:
                // Z takes precedence over M: a geometry with both z and m values is mapped to the
                // _Z type.
                if( hasZ ) {
                    return ShpGeometryType.POINT_Z;
                }

                if( hasM ) {
                    return ShpGeometryType.POINT_M;
                }

                return ShpGeometryType.POINT;

            case Polyline:
                if( hasZ ) {
                    return ShpGeometryType.POLYLINE_Z;
                }

                if( hasM ) {
                    return ShpGeometryType.POLYLINE_M;
                }

                return ShpGeometryType.POLYLINE;

            case Polygon:
                if( hasZ ) {
                    return ShpGeometryType.POLYGON_Z;
                }

                if( hasM ) {
                    return ShpGeometryType.POLYGON_M;
                }

                return ShpGeometryType.POLYGON;

            case MultiPoint:
                if( hasZ ) {
                    return ShpGeometryType.MULTIPOINT_Z;
                }

                if( hasM ) {
                    return ShpGeometryType.MULTIPOINT_M;
                }

                return ShpGeometryType.MULTIPOINT;
        }

        // Types with no case above, such as Envelope or Line, cannot be written and fail here.
        throw new RuntimeException("Type not supported");
    }
}
