/*
 * Enumerates connection kinds, splitting mobile into 2G, 3G and 4G generations plus a generic
 * Mobile value.
 */
package com.daltefen.app.base.utils

enum class NetworkType {
    NONE, WIFI, Mobile_2G, Mobile_3G, Mobile_4G, Mobile
}
