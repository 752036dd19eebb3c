/*
 * Client for the product API. It keeps the API key, the latest product list, a payment key and the
 * sandbox flag, and caches product images through the storage class. updateProductList fetches the
 * catalog and replaces the kept values only on success. It then checks each product's image
 * against the local cache, downloads where needed and prunes rows for products no longer listed.
 * orderProduct posts a ProductOrder and reports the server's completion flag. All network work
 * here blocks the calling thread.
 */
package com.norvetec.services;

import android.content.Context;
import android.util.Log;

import com.norvetec.models.GetProductsResponse;
import com.norvetec.models.OrderProductResponse;
import com.norvetec.models.Product;
import com.norvetec.models.ProductOrder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class NorveTecServer {
    private final static String TAG = NorveTecServer.class.getName();
    
    private JsonServer mServer;
    private NorveTecStorage mStorage;
    
    private String mApiKey;
    
    private Collection<Product> mProducts;
    private String mZoozApiKey;
    private boolean mSandbox;
    
    public NorveTecServer(Context context, String apiKey) {
        mApiKey = apiKey;
        // Unlike Analytics, this base has no path, so commands such as api/products/get are
        // appended straight after the host.
        mServer = new JsonServer(System.getProperty("norvetec.server", "http://www.norvetec.com"));
        mStorage = new NorveTecStorage(context);
        
        // Until updateProductList succeeds, the getters return an empty list, a null payment key
        // and sandbox mode on.
        mProducts = new ArrayList<Product>();
        mZoozApiKey = null;
        mSandbox = true;
    }
    
    public boolean orderProduct(ProductOrder order) {
        boolean result = false;
        List<NameValuePair> getCommandData = new ArrayList<NameValuePair>();
        getCommandData.add(new BasicNameValuePair("api_key", mApiKey));
        
        // The order is sent as the JSON body of an HTTPS POST, with api_key as a query parameter.
        OrderProductResponse response = mServer.sendCommand(
                "api/products/buy",
                getCommandData,
                OrderProductResponse.class,
                order,
                true);
        
        // Status 0 means success. A null response, which comes after three failed attempts, or any
        // other status gives false.
        if (response != null && response.status == 0) {
            result = response.data.complete;
        } else {
            result = false;
        }
        
        return result;
    }
    
    public boolean updateProductList() {
        boolean success;
        List<NameValuePair> getCommandData = new ArrayList<NameValuePair>();
        getCommandData.add(new BasicNameValuePair("api_key", mApiKey));
        
        GetProductsResponse productsResponse = mServer.sendCommand(
                "api/products/get",
                getCommandData,
                GetProductsResponse.class,
                null,
                true);
        
        // On failure the previous list, payment key and sandbox flag stay as they were.
        if (productsResponse != null && productsResponse.status == 0) {
            mProducts = productsResponse.data.products;
            mZoozApiKey = productsResponse.data.zoozApiKey;
            mSandbox = productsResponse.data.sandbox;
            
            // Gson fills a Collection field with an ArrayList, which is what makes this cast hold.
            loadProductImages((List<Product>)mProducts);
            
            success = true;
        } else {
            success = false;
        }
        
        return success;
    }
    
    public Collection<Product> getProducts() {
        return mProducts;
    }
    
    public boolean isInSandboxMode() {
        return mSandbox;
    }
    
    public String getZoozApiKey() {
        return mZoozApiKey;
    }
    
    public String getApiKey() {
        return mApiKey;
    }
    
    private void loadProductImages(List<Product> products) {
        ListIterator<Product> iterator = products.listIterator();
        
        while (iterator.hasNext()) {
            Product product = iterator.next();
            // Captured before loadProductImage, which overwrites imageUrl with the cached URL; the
            // case-insensitive comparison below needs both. For example, if the cache holds a.png
            // and the server now lists b.png, b.png is downloaded.
            String oldImageUrl = product.imageUrl;
            boolean loadedImage = mStorage.loadProductImage(product);
            
            Log.d(TAG, String.format("Loading product image: %d: %s", product.id, product.imageUrl));
            
            // If we couldn't load the cached image, or the image url is different
            // from the current url, then download the new image from the
            // remote server.
            if (!loadedImage || !oldImageUrl.equalsIgnoreCase(product.imageUrl)) {
                Log.d(
                        TAG,
                        String.format(
                                "Downloading product image: %d: %s",
                                product.id,
                                product.imageUrl));
                
                // Restores the server's URL, which a cache hit replaced, so the download and the
                // new cache row both use the current one.
                product.imageUrl = oldImageUrl;
                // A failed download leaves imageData null and leaves the existing cache row as it
                // was.
                product.imageData = downloadImage(product.imageUrl);
                
                if (product.imageData != null) {
                    // If we have a new image to cache
                    mStorage.addOrUpdateProductImage(product);
                }
            }
        }
        
        // Runs after the loop, so the cache keeps rows only for ids in this list.
        mStorage.clearOldProductImages(products);
    }
    
    /**
     * Attempts to download an image from a web-server.
     * @param uri The image to download.
     * @return The bytes that constitute the image.
     */
    private byte[] downloadImage(String uri) {
        byte[] image = null;
        
        // Uses the same schedule as JsonServer.sendCommand: three tries, with pauses of 1.5 s, 3 s
        // and 4.5 s after each failure, the last included.
        for (int i = 0; i < 3; i++) {
            image = downloadImageOnce(uri);
            
            if (image != null) {
                break;
            }
            
            try {
                Thread.sleep((i + 1) * 1500);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        
        return image;
    }
    
    /**
     * Attempts to download an image from a web-server.
     * @param uri The image to download.
     * @return The bytes that constitute the image.
     */
    private byte[] downloadImageOnce(String uri) {
        byte[] image = null;
        
        // Single attempt; the caller retries if necessary.
        try {
            // Uses a fresh client for each attempt; no timeouts are set here, unlike JsonServer.
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(new HttpGet(uri));
            
            // Any other status, or a missing entity, returns null and leads to a retry.
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                
                if (entity != null) {
                    image = EntityUtils.toByteArray(entity);
                }
            } 
            // Releases the connection of this attempt's own client, whatever the status.
            client.getConnectionManager().shutdown();
        } catch (Exception ex) {
            Log.e(TAG, String.format("Could not download image (%s): %s", uri, ex.toString()));
        }
        
        return image;
    }
}
