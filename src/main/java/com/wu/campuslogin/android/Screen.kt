/*
 * Two-value enum naming the screens Main and More.
 */
package com.wu.campuslogin.android

enum class Screen {
    Main,
    More,
}
