/*
 * Immutable value pairing two Long bounds, from and to, with a Double p.
 */
package uk.telvovio

data class Rate(val from: Long, val to: Long, val p: Double)
