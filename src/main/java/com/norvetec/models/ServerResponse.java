/*
 * Common envelope for server replies: a status code, an optional error text and a data payload
 * that each subclass supplies.
 */
package com.norvetec.models;

public abstract class ServerResponse {
    /**
     * NorveTecServer treats status 0 as success.
     */
    public int status = 0;
    public String error = null;
    
    protected abstract Object getData();

    @Override
    public String toString() {
        // Requires getData() to be non-null.
        return String.format(
                "<ServerResponse (%d, %s): %s>",
                status,
                error != null? error: "",
                getData().toString());
    }
    
}
