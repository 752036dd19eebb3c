/*
 * Gson target for the product list reply. Its payload carries the catalog, the sandbox flag and a
 * payment API key. The server class copies these only when status is 0.
 */
package com.norvetec.models;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;

public class GetProductsResponse extends ServerResponse {
    public ApplicationResponse data;

    @Override
    protected Object getData() {
        return data;
    }

    /**
     * Payload of api/products/get; updateProductList copies all three fields into NorveTecServer,
     * but only when status is 0.
     */
    public static class ApplicationResponse {
        public Collection<Product> products;
        public boolean sandbox;
        /**
         * Maps the snake_case JSON key onto this camelCase field.
         */
        @SerializedName("zooz_api_key")
        public String zoozApiKey;
        
        @Override
        public String toString() {
            return String.format(
                    "<GetProductsResponse: Sandbox: %b; Zooz API Key: %s; Products: %s>",
                    sandbox,
                    zoozApiKey,
                    products != null? products.toString(): "None");
        }
    }
}
