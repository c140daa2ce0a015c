// A plain stand-in for Twitter's sign-in service, not Twitter: its OAuth 1.0a endpoints and users/show
// for one app, all in memory, one request at a time; a request body is taken as a form.
// Start: java stubs/TwitterStandIn.java PORT CONSUMER_KEY CONSUMER_SECRET (port 0: a free one).
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;

import java.io.IOException;
import java.net.*;
import java.util.*;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TwitterStandIn {

    static String consumerKey;
    static String consumerSecret;
    // Tokens: secret, callback, verifier and the user's screen name.
    static Map<String, Map<String, String>> requestTokens = new HashMap<>();
    static Map<String, Map<String, String>> accessTokens = new HashMap<>();
    // Users by screen name: id_str, screen_name, name, lang, time_zone.
    static Map<String, Map<String, String>> users = new HashMap<>();

    public static void main(String[] args) throws IOException
    {
        consumerKey = args[1];
        consumerSecret = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", ex ->
        {
            try
            {
                handle(ex);
            }
            catch (Exception e)
            {
                send(ex, 401, e.toString());
            }
        });
        server.start();
        System.out.println("http://localhost:" + server.getAddress().getPort() + "/");
    }

    static void handle(HttpExchange ex) throws Exception
    {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        Map<String, String> query = parse(ex.getRequestURI().getRawQuery(), new ArrayList<>());
        Map<String, String> token = requestTokens.get(query.getOrDefault("oauth_token", ""));
        Map<String, String> user = users.get(query.get("screen_name"));
        // With screen_name given, this signs in at once as that user, creating the user if
        // unknown, and hands out the verifier, unlike Twitter, where the person signs in on a page
        // first.
        if (route.matches("GET /oauth/(authorize|authenticate)") && token != null && query.containsKey("screen_name"))
        {
            // Stands for the person who signs in as screen_name.
            if (user == null)
                users.put(query.get("screen_name"), user = new HashMap<>(Map.of("id_str", Integer.toString(1000 + users.size()))));
            for (String field : new String[] { "screen_name", "name", "lang", "time_zone" })
                user.put(field, query.getOrDefault(field, user.get(field)));
            token.put("verifier", newToken());
            token.put("user", query.get("screen_name"));
            String callback = token.get("callback");
            if (!callback.equals("oob"))
                ex.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?") + "oauth_token="
                        + query.get("oauth_token") + "&oauth_verifier=" + token.get("verifier"));
            // For "oob" the verifier comes back as a plain 200 body; for other callbacks it comes
            // as a 302 to the callback.
            send(ex, callback.equals("oob") ? 200 : 302, token.get("verifier"));
        }
        else if (route.equals("POST /oauth/request_token"))
        {
            String callback = verify(ex, null).getOrDefault("oauth_callback", "oob");
            send(ex, 200, issue(requestTokens, callback, "") + "&oauth_callback_confirmed=true");
        }
        else if (route.equals("POST /oauth/access_token"))
        {
            Map<String, String> oauth = verify(ex, requestTokens);
            token = requestTokens.get(oauth.get("oauth_token"));
            if (!token.containsKey("verifier") || !token.get("verifier").equals(oauth.get("oauth_verifier")))
                throw new SecurityException("wrong oauth_verifier");
            requestTokens.remove(oauth.get("oauth_token"));
            String name = token.get("user");
            send(ex, 200, issue(accessTokens, "", name) + "&user_id=" + users.get(name).get("id_str") + "&screen_name=" + encode(name));
        }
        else if (route.equals("GET /1.1/users/show.json") && verify(ex, accessTokens) != null && user != null)
        {
            // verified is always false and only the stored fields appear, unlike Twitter's
            // users/show, which gives the user's real verified flag and many more fields.
            StringBuilder json = new StringBuilder("{\"verified\":false,\"id\":" + user.get("id_str"));
            for (Map.Entry<String, String> field : user.entrySet())
                json.append(",\"" + field.getKey() + "\":" + json(field.getValue()));
            send(ex, 200, json + "}");
        }
        else
            send(ex, 404, "not found");
    }

    static String issue(Map<String, Map<String, String>> tokens, String callback, String user)
    {
        String token = newToken();
        String secret = newToken();
        tokens.put(token, new HashMap<>(Map.of("secret", secret, "callback", callback, "user", user)));
        return "oauth_token=" + token + "&oauth_token_secret=" + secret;
    }

    // Checks a signed request as an OAuth server does (RFC 5849 3.4) and gives its parameters.
    // tokens holds the token that it must carry, null for none.
    static Map<String, String> verify(HttpExchange ex, Map<String, Map<String, String>> tokens) throws Exception
    {
        List<String> pairs = new ArrayList<>();
        String header = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        Map<String, String> oauth = parse(header.replaceFirst("^OAuth ", "").replaceAll("[\"\\s]", "").replace(',', '&'), pairs);
        pairs.removeIf(p -> !p.startsWith("oauth_") || p.startsWith("oauth_signature "));
        oauth.putAll(parse(ex.getRequestURI().getRawQuery(), pairs));
        oauth.putAll(parse(new String(ex.getRequestBody().readAllBytes(), UTF_8), pairs));

        Map<String, String> token = tokens == null ? Map.of("secret", "") : tokens.get(oauth.getOrDefault("oauth_token", ""));
        if (!consumerKey.equals(oauth.get("oauth_consumer_key")) || token == null)
            throw new SecurityException("unknown consumer key or oauth_token");
        Collections.sort(pairs);
        String url = "http://" + ex.getRequestHeaders().getFirst("Host").toLowerCase() + ex.getRequestURI().getRawPath();
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(token.get("secret"))).getBytes(UTF_8), "HmacSHA1"));
        String base = ex.getRequestMethod() + "&" + encode(url) + "&" + encode(String.join("&", pairs).replace(' ', '='));
        if (!Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(UTF_8))).equals(oauth.get("oauth_signature")))
            throw new SecurityException("invalid signature");
        return oauth;
    }

    // Decodes name=value&... into a map, adding each pair to pairs too, encoded again as "name value"
    // (a space sorts before any encoded character, as RFC 5849 3.4.1.3.2 sorts names, then values).
    static Map<String, String> parse(String encoded, List<String> pairs)
    {
        Map<String, String> map = new HashMap<>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&"))
        {
            String[] nameValue = (pair.contains("=") ? pair : pair + "=").split("=", 2);
            String name = URLDecoder.decode(nameValue[0], UTF_8);
            String value = URLDecoder.decode(nameValue[1], UTF_8);
            map.put(name, value);
            pairs.add(encode(name) + " " + encode(value));
        }
        return map;
    }

    static String newToken()
    {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String encode(String s)
    {
        return URLEncoder.encode(s, UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    static String json(String s)
    {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange ex, int status, String body) throws IOException
    {
        byte[] bytes = body.getBytes(UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
