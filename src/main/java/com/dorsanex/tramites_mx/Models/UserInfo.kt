/*
 * Wraps a query and its Variables; operationName defaults to processCURP.
 */
package com.dorsanex.tramites_mx.Models

import java.io.Serializable

data class UserInfo(
    val query: String?,
    val variables: Variables?,
    val operationName: String = "processCURP",
):Serializable
