package com.valratro.hati;

/** The state of a background task. */
enum TaskState {
    /**
     * A task starts pending, and ends either finished or cancelled.
     */
    PENDING, RUNNING, FINISHED, CANCELLED
}
