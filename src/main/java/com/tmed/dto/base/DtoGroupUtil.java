/*
 * Static bridge to a creator factory: init stores it for the whole JVM and must run before create,
 * which otherwise throws NullPointerException.
 */
package com.tmed.dto.base;

import com.tmed.dto.creator.DtoCreatorFacArchive;

/**
 * Creates data objects through the factory given to init.
 */
public class DtoGroupUtil {
    private static DtoCreatorFacArchive creatorFactory;

    public static void init(DtoCreatorFacArchive factory) {
        creatorFactory = factory;
    }

    public static Object create(int type) {
        return creatorFactory.create(type);
    }
}
