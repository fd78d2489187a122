/*
 * Holds a person's birthdate, names, sexe and optional state as serializable strings.
 */
package com.dorsanex.tramites_mx.Models

import java.io.Serializable

data class PersonalData(
    val birthdate: String,
    val firstname: String,
    val lastname1: String,
    val lastname2: String,
    val sexe: String,
    val state: String?
): Serializable
