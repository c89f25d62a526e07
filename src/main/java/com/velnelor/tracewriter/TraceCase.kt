/*
 * Holds a case's groups plus mutable progress: a current index and a done flag.
 */
package com.velnelor.tracewriter

data class TraceCase(
    val id: Long,
    val title: String,
    val groups: List<String>,
    var currentIndex: Int = 0,
    var done: Boolean = false
)
