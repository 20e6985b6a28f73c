// Stand-in for Capacitor's PermissionState (Capacitor's Android library is not served here).
package com.getcapacitor;

/**
 * Only GRANTED and PROMPT exist in this stub; Capacitor's enum also has DENIED and
 * PROMPT_WITH_RATIONALE.
 */
public enum PermissionState {
    GRANTED,
    PROMPT
}
