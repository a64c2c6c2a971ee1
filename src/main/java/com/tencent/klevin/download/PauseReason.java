/*
 * Reasons a task can be paused; MANUAL is the only one.
 */
package com.tencent.klevin.download;

public enum PauseReason {
    MANUAL
}
