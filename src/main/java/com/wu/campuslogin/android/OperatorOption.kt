/*
 * Describes one selectable network operator: its id, display title, account suffix and alternate
 * suffixes.
 */
package com.wu.campuslogin.android

data class OperatorOption(
    val id: String,
    val title: String,
    val suffix: String,
    val alternateSuffixes: List<String> = emptyList(),
)
