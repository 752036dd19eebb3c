/*
 * Checked exception that can carry an optional detail message.
 */
package com.norderia.iOnRoad.pro;

public final class AppException extends Exception {
    public AppException() {
        super();
    }

    public AppException(String detailMessage) {
        super(detailMessage);
    }
}
