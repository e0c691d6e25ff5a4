package uk.telvovio

/** An Octopus account on the user's key, with its postcode when Octopus gives one. */
data class OctopusAccount(val number: String, val postcode: String?)
