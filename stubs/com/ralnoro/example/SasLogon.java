package com.ralnoro.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the logon server (SASLogon), a sign-in server that is not rebuilt here: a small program on the JDK's
 * HTTP server that issues bearer tokens and stores the OAuth2 clients registered with them.
 * <p>
 * Arguments, each {@code name=value}: {@code port}, {@code adminId} and {@code adminSecret} (client-credentials
 * grant), {@code consulToken} and, for each service that may ask for a callback, {@code service.<serviceId>} with the
 * service's base URL.
 */
public class SasLogon
{
    private static final Pattern CLIENT_ID = Pattern.compile("\"client_id\":\"([^\"]*)\"");

    /**
     * The registered clients' JSON by client id.
     */
    public final Map<String, String> clients = new ConcurrentHashMap<>();

    private final Map<String, String> settings;

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private final HttpServer server;

    public SasLogon(String... args) throws IOException
    {
        settings = pairs(args);
        server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(settings.get("port"))), 0);
        server.createContext("/SASLogon/oauth/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException
    {
        new SasLogon(args);
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String body = "";
        int status;
        if (path.equals("/SASLogon/oauth/token"))
        {
            String admin = settings.get("adminId") + ":" + settings.get("adminSecret");
            boolean known = settings.containsKey("adminId") && authorization.equals(
                "Basic " + Base64.getEncoder().encodeToString(admin.getBytes(StandardCharsets.UTF_8)));
            status = known ? 200 : 401;
            body = known ? "{\"access_token\":\"" + newToken() + "\",\"token_type\":\"bearer\"}" : "";
        } else if (path.equals("/SASLogon/oauth/clients/consul"))
        {
            Map<String, String> query = pairs(exchange.getRequestURI().getQuery().split("&"));
            String serviceUrl = settings.get("service." + query.get("serviceId"));
            if (!Boolean.parseBoolean(query.get("callback")))
            {
                boolean known = settings.containsKey("consulToken")
                    && settings.get("consulToken").equals(exchange.getRequestHeaders().getFirst("X-Consul-Token"));
                status = known ? 200 : 403;
                body = known ? "{\"access_token\":\"" + newToken() + "\"}" : "";
            } else if (serviceUrl == null)
            {
                exchange.getResponseHeaders().add("SAS-Service-Response-Flag", "true");
                status = 404;
            } else
            {
                URL callback = new URL(serviceUrl + "/oauth/register?token=" + newToken());
                HttpURLConnection connection = (HttpURLConnection) callback.openConnection();
                System.out.println("Called back " + serviceUrl + ": " + connection.getResponseCode());
                status = 200;
            }
        } else if (!tokens.contains(authorization.replaceFirst("^Bearer ", "")))
        {
            status = 401;
        } else if (method.equals("DELETE"))
        {
            status = clients.remove(path.substring(path.lastIndexOf('/') + 1)) != null ? 200 : 404;
        } else
        {
            String client = read(exchange.getRequestBody());
            Matcher clientId = CLIENT_ID.matcher(client);
            status = clientId.find() ? 201 : 400;
            if (status == 201)
            {
                clients.put(clientId.group(1), client);
                System.out.println("Registered client " + client);
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private String newToken()
    {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    private static Map<String, String> pairs(String[] items)
    {
        Map<String, String> pairs = new HashMap<>();
        for (String item : items)
        {
            String[] pair = item.split("=", 2);
            pairs.put(pair[0], pair[1]);
        }
        return pairs;
    }

    private static String read(InputStream in)
    {
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}
