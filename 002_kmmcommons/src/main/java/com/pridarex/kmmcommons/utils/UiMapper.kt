package com.pridarex.kmmcommons.utils

/**
 * Common mapper between domain layer and platform specific UI.
 */
interface UiMapper<DOMAIN, UI> {

    /**
     * Given a DOMAIN, map it to the UI model
     *
     * @param domain The object to map
     */
    fun mapToUI(domain: DOMAIN)
            : UI
}
