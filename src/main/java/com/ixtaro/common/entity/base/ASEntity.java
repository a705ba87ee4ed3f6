package com.ixtaro.common.entity.base;

/**
 * Base class for ixtaro entities.
 */
public abstract class ASEntity {

}
