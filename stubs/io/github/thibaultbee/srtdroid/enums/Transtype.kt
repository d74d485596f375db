// Stand-in for srtdroid 1.x's Transtype (no registry serves that API).
package io.github.thibaultbee.srtdroid.enums

enum class Transtype {
    LIVE,
    FILE
}
