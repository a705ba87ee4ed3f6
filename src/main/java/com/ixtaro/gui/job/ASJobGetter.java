package com.ixtaro.gui.job;

import com.ixtaro.common.entity.ASJob;

/**
 * Implement to expose an {@link ASJob}.
 * 
 *
 */
public interface ASJobGetter {

    /**
     * Get job
     * 
     * @return the job, or null if none
     */
    public ASJob getJob();
}
