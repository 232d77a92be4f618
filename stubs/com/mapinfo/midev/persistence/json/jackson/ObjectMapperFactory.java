/*
 * Stand-in for ObjectMapperFactory of the maker's JSON persistence library, which
 * cannot be had: hands out a plain Jackson ObjectMapper.
 */
package com.mapinfo.midev.persistence.json.jackson;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class ObjectMapperFactory {

    private ObjectMapperFactory() {
    }

    public static ObjectMapper defaultInstance() {
        return new ObjectMapper();
    }
}
