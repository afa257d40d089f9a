/*
 * Lists the four rotation encodings a map's rep field can name.
 */
package Geodesic;

enum Representation {
    AXIS_ANGLE_CART,
    AXIS_ANGLE_SPHE,
    QUATERNION,
    ROT_MATRIX;
}
