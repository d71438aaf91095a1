/*
 * Screen state contract exposing an error message, a loading flag and an empty flag.
 */
package com.pridarex.kmmcommons.view

interface ViewState {

    val error: String?
    val isLoading: Boolean
    val isEmpty: Boolean

}
