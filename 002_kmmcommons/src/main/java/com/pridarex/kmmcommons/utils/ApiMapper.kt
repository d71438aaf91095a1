package com.pridarex.kmmcommons.utils

/**
 * Domain/Data mapper
 * This mapper should be use to map API DTO to domain models.
 */
interface ApiMapper<API_DTO, DOMAIN> {

    /**
     * Given a ApiDTO, map it to the SpecificDomainModel
     *
     * @param apiDTO The object to map
     */
    fun mapToDomain(apiDTO: API_DTO)
            : DOMAIN
}
