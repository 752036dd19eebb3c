/*
 * Gson target for the buy reply; orderProduct returns data.complete, but only when status is 0.
 */
package com.norvetec.models;

public class OrderProductResponse extends ServerResponse {
    public OrderStatus data;
    
    @Override
    protected Object getData() {
        return data;
    }

    public static class OrderStatus {
        public boolean complete;

        @Override
        public String toString() {
            return String.format("<OrderStatus: Successful: %b>", complete);
        }
    }
}
