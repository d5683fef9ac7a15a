// Stand-in for Capacitor's enum of the same name (Capacitor's Android runtime is not served to Maven).
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    DENIED
}
