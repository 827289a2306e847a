/*
 * Lists panorama projection types; equirectangular is the only one here.
 */
package com.ixrotra.actionmoments

enum class PanoramaProjectionType {
    EQUIRECTANGULAR,
}
