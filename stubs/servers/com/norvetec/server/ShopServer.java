/*
 * Stand-in for the shop server behind com.norvetec (www.norvetec.com), which cannot be reached here.
 * A small HTTPS server on 127.0.0.1 with a self-signed key made at start (keytool). It answers
 * api/products/get from its product table, takes api/products/buy and api/analytics/log_event and
 * keeps what it received for tests, and serves the product images (images/<id>.png).
 * Its address() names localhost, the name its certificate carries (the client checks the name).
 * A client points at it with -Dnorvetec.server=<address()> and trusts it with
 * -Djavax.net.ssl.trustStore=<trustStore> -Djavax.net.ssl.trustStorePassword=<STORE_PASSWORD>, or, in the
 * same JVM, through trust(), which sets those two before the client's first call.
 * Started alone: java -cp <test classpath> com.norvetec.server.ShopServer [port]
 */
package com.norvetec.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopServer {
    /** The one application the server knows: the key the app is built with. */
    public static final String API_KEY = "YOUR_NORVETEC_APP_ID";
    public static final String CHECKOUT_KEY = "sandbox-checkout-key";
    public static final String STORE_PASSWORD = "shopstandin";

    /** A row of the product table, as api/products/get sends it. */
    public static class Item {
        public int id;
        public String title;
        public float price;
        /** The old price, struck through; 0 when there is no discount. */
        public float price_discount;
        public String image_url;
    }

    public final List<Item> products = new CopyOnWriteArrayList<Item>();
    public final List<JsonObject> orders = new CopyOnWriteArrayList<JsonObject>();
    public final List<JsonObject> events = new CopyOnWriteArrayList<JsonObject>();
    /** The path of every image request, in order. */
    public final List<String> imageRequests = new CopyOnWriteArrayList<String>();
    public final Path trustStore;

    private final HttpsServer server;
    private final Gson gson = new Gson();

    public static void main(String[] args) throws Exception {
        ShopServer shop = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("-Dnorvetec.server=" + shop.address() + " -Djavax.net.ssl.trustStore=" + shop.trustStore
                + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
    }

    /** Starts a server on the port (0 = any free one). */
    public static ShopServer start(int port) throws Exception {
        return new ShopServer(port);
    }

    private ShopServer(int port) throws Exception {
        Path dir = Files.createTempDirectory("shop-server");
        Path keyStore = dir.resolve("key.p12");
        trustStore = dir.resolve("trust.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "shop", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", STORE_PASSWORD).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("shop", keys.getCertificate("shop"));
        try (OutputStream out = new FileOutputStream(trustStore.toFile())) {
            trusted.store(out, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        reset();
    }

    /** Puts the product table back to its two products. */
    public void reset() {
        products.clear();
        products.add(item(1, "Windshield mount", 19.9f, 29.9f));
        products.add(item(2, "Car charger", 9.5f, 0));
    }

    public Item item(int id, String title, float price, float oldPrice) {
        Item item = new Item();
        item.id = id;
        item.title = title;
        item.price = price;
        item.price_discount = oldPrice;
        item.image_url = address() + "/images/" + id + ".png";
        return item;
    }

    public String address() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** Makes the JVM's own trust settings trust this server, as the two flags in main's output do. */
    public void trust() {
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        boolean known = query != null && Arrays.asList(query.split("&")).contains("api_key=" + API_KEY);
        JsonObject answer = new JsonObject();
        JsonObject data = new JsonObject();
        if (path.startsWith("/images/")) {
            imageRequests.add(path);
            int id = Integer.parseInt(path.replaceAll("\\D", ""));
            byte[] png = image(id);
            exchange.sendResponseHeaders(png == null ? 404 : 200, png == null ? -1 : png.length);
            if (png != null) {
                exchange.getResponseBody().write(png);
            }
            exchange.close();
            return;
        } else if (!known) {
            answer.addProperty("status", 1);
            answer.addProperty("error", "Unknown api key");
        } else if (path.equals("/api/products/get")) {
            data.add("products", gson.toJsonTree(products));
            data.addProperty("sandbox", true);
            data.addProperty("zooz_api_key", CHECKOUT_KEY);
            answer.addProperty("status", 0);
        } else if (path.equals("/api/products/buy")) {
            JsonObject order = body(exchange);
            orders.add(order);
            boolean complete = order.has("transaction_id") && find(order.get("product_id").getAsInt()) != null;
            answer.addProperty("status", complete ? 0 : 1);
            if (!complete) {
                answer.addProperty("error", "Unknown product or no transaction");
            }
            data.addProperty("complete", complete);
        } else if (path.equals("/api/analytics/log_event")) {
            events.add(body(exchange));
            answer.addProperty("status", 0);
            data.addProperty("complete", true);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        answer.add("data", data);
        byte[] json = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, json.length);
        exchange.getResponseBody().write(json);
        exchange.close();
    }

    private JsonObject body(HttpExchange exchange) throws IOException {
        return gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
    }

    private Item find(int id) {
        for (Item item : products) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /** A small PNG in a colour of its own for each listed product; null for an unlisted id. */
    private byte[] image(int id) throws IOException {
        if (find(id) == null) {
            return null;
        }
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 256; i++) {
            image.setRGB(i % 16, i / 16, Color.HSBtoRGB(id / 7f, 0.8f, 0.9f));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
