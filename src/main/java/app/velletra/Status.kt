/*
 * Declares the three tagging states, with UNTAGGED listed first.
 */
package app.velletra

enum class Status { UNTAGGED, TAGGED, IGNORED }
