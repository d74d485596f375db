// Stand-in for srtdroid 1.x's SockOpt (no registry serves that API): the socket options that
// SrtDataSource sets.
package io.github.thibaultbee.srtdroid.enums

enum class SockOpt {
    TRANSTYPE,
    PAYLOADSIZE,
    RCVBUF,
    SNDBUF,
    CONNTIMEO,
    RCVTIMEO,
    LATENCY,
    TSBPDMODE,
    TLPKTDROP,
    NAKREPORT,
    SNDDROPDELAY,
    PASSPHRASE
}
