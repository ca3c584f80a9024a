/*
 * Serializable pairing of a key string with one Artifact, encoded together through
 * kotlinx.serialization.
 */
package com.callanor.core

import kotlinx.serialization.Serializable

@Serializable
data class ArtifactReceipt(val key: String, val artifact: Artifact)
