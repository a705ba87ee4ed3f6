package com.ixtaro.gui.job.task;

import com.ixtaro.common.entity.ASTask;

/**
 * Implement to expose an {@link ASTask}.
 * 
 *
 */
public interface ASTaskGetter {

    /**
     * Get task
     * 
     * @return the task, or null if none
     */
    public ASTask getTask();
}
