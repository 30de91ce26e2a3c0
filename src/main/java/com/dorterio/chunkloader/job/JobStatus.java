package com.dorterio.chunkloader.job;

/**
 * Lifecycle states of a {@link ChunkJob}.
 */
public enum JobStatus {

    /** Generation batches are being scheduled.  */
    RUNNING,

    /** Generation has been temporarily halted. */
    PAUSED,

    /** Job was cancelled. */
    CANCELLED,

    /** All chunks in the queue have been generated. */
    DONE
}
