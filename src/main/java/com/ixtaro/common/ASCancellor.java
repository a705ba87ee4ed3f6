package com.ixtaro.common;

/** Asked during long running work (e.g. recursive size calculation) whether to stop. */
public interface ASCancellor {

	boolean doCancel();
}
