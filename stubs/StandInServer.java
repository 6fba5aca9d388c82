// A stand-in for the app's alerting server, for local runs and tests. It answers over HTTPS the
// calls the app makes (sign-in, organization info, templates, messages, recipients, send, active
// campaigns, logo, audio) from the data in stubs/data.json, keeping sessions and sent campaigns
// in memory. Run it from the project root: java stubs/StandInServer.java [port] (default 443).
// On first start it makes target/standin/keystore.p12 (its key) and target/standin/truststore.p12
// (password "changeit", for -Djavax.net.ssl.trustStore) with keytool; stubs/hosts maps the app's
// host names to 127.0.0.1 (for -Djdk.net.hosts.file), and the server listens on that address.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer
{
    private static final String API = "/webservices/mobile/api/";
    private static final Path STUBS = Path.of("stubs");
    private static final Path KEYS = Path.of("target", "standin");
    private static final String STORE_PASSWORD = "changeit";
    private static final String JSON = "application/json; charset=utf-8";
    private static final Pattern FILTER = Pattern.compile("startswith\\(tolower\\((\\w+)\\),'(.*)'\\)", Pattern.DOTALL);
    private static final List<String> FILTER_FIELDS = List.of("CompanyName", "Group", "Name", "LastName", "UserId");

    /** One signed-in user: the server-made password of the session, the user and the organization. */
    private record Session(String password, Map<String, Object> user, Map<String, Object> org)
    {
    }

    /** An answer: status, content type and body (null for none). */
    private record Answer(int status, String type, byte[] body)
    {
    }

    private static List<Map<String, Object>> organizations;
    private static Map<String, Object> data;
    private static final Map<String, Session> sessions = new HashMap<>();
    private static final Map<String, String> lastSendBody = new HashMap<>();
    /** Every line printed, served at /standin/log so that a test can read what the server received. */
    private static final List<String> requestLog = new ArrayList<>();
    private static final SecureRandom random = new SecureRandom();
    private static byte[] logoPng;
    private static long nextCampaignId;

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        start(port);
        System.out.println("stand-in listening on " + port);
    }

    /**
     * Loads the data, makes the keys when they are missing and starts the server on the address
     * that stubs/hosts gives the app's hosts.
     */
    public static HttpsServer start(int port) throws Exception
    {
        load();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(hosts()[0], port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return server;
    }

    // ---- data ----

    @SuppressWarnings("unchecked")
    private static void load() throws IOException
    {
        data = (Map<String, Object>) Json.parse(Files.readString(STUBS.resolve("data.json")));
        organizations = list(data.get("Organizations"));
        Map<String, Object> defaults = map(data.get("CampaignOptionDefaults"));
        for (Map<String, Object> org : organizations)
        {
            for (Map<String, Object> campaign : list(org.get("ActiveCampaigns")))
            {
                nextCampaignId = Math.max(nextCampaignId, Long.parseLong((String) campaign.get("CampaignId")));
            }
            for (Map<String, Object> template : list(org.get("Templates")))
            {
                Map<String, Object> options = new LinkedHashMap<>(defaults);
                options.putAll(map(template.get("CampaignOptions")));
                template.put("CampaignOptions", options);
                for (Map<String, Object> message : list(template.get("Messages")))
                {
                    message.putIfAbsent("AudioFileId", null);
                    message.putIfAbsent("Question", "");
                    message.putIfAbsent("Responses", null);
                }
                template.put("Recipients", expand(list(template.get("Recipients"))));
            }
        }
        nextCampaignId++;
        BufferedImage image = new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x1E7A8C));
        graphics.fillRect(0, 0, 80, 80);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        logoPng = png.toByteArray();
    }

    /**
     * Replaces each entry with a "Generate" count by that many recipients, "{n}" in its texts
     * becoming the number, zero-padded (1..count).
     */
    private static List<Map<String, Object>> expand(List<Map<String, Object>> entries)
    {
        List<Map<String, Object>> recipients = new ArrayList<>();
        for (Map<String, Object> entry : entries)
        {
            if (!entry.containsKey("Generate"))
            {
                recipients.add(entry);
                continue;
            }
            int count = ((Number) entry.get("Generate")).intValue();
            String format = "%0" + String.valueOf(count).length() + "d";
            for (int n = 1; n <= count; n++)
            {
                String number = String.format(format, n);
                Map<String, Object> recipient = new LinkedHashMap<>();
                entry.forEach((key, value) -> recipient.put(key, value instanceof String ? ((String) value).replace("{n}", number) : value));
                recipient.remove("Generate");
                recipients.add(recipient);
            }
        }
        return recipients;
    }

    // ---- requests ----

    private static synchronized void handle(HttpExchange exchange) throws IOException
    {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body;
        try (InputStream in = exchange.getRequestBody())
        {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String call = path.startsWith(API) ? path.substring(API.length()).replaceAll("/+$", "") : "";
        boolean showBody = call.equals("ermsmobilelogin") || call.equals("appversion") || call.endsWith("/send");
        Answer answer;
        try
        {
            Map<String, String> params = params(query);
            answer = path.equals("/standin/log") ? new Answer(200, "text/plain; charset=utf-8", String.join("\n", requestLog).getBytes(StandardCharsets.UTF_8))
                    : path.equals("/fsm_getfile.cfm") ? logo(params.getOrDefault("guidname", ""))
                    : path.equals("/audio/streamfile.cfm") ? audio(params.getOrDefault("guid", ""))
                    : !path.startsWith(API) ? error(404, "Not found")
                    : call.equals("ermsmobilelogin") && method.equals("POST") ? signIn(body)
                    : api(method, call, params, body, exchange.getRequestHeaders().getFirst("Authorization"));
        }
        catch (IllegalArgumentException | ClassCastException | IndexOutOfBoundsException e)
        {
            answer = error(400, "Bad request: " + e.getMessage());
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            answer = error(500, String.valueOf(e));
        }
        boolean empty = answer.body() == null || answer.body().length == 0 || method.equals("HEAD");
        if (answer.type() != null)
        {
            exchange.getResponseHeaders().set("Content-Type", answer.type());
        }
        exchange.sendResponseHeaders(answer.status(), empty ? -1 : answer.body().length);
        if (!empty)
        {
            exchange.getResponseBody().write(answer.body());
        }
        exchange.close();
        String line = method + " " + path + (query == null ? "" : "?" + query) + " " + answer.status()
                + (showBody ? " body: " + body : "");
        if (!path.equals("/standin/log"))
        {
            requestLog.add(line);
            System.out.println(line);
        }
    }

    /** Checks organization, user id and password; a new session ends the user's earlier one. */
    private static Answer signIn(String body)
    {
        Map<String, Object> request = map(Json.parse(body));
        for (Map<String, Object> org : organizations)
        {
            if (!((String) org.get("Id")).equalsIgnoreCase(String.valueOf(request.get("OrganizationId"))))
            {
                continue;
            }
            for (Map<String, Object> user : list(org.get("Users")))
            {
                if (((String) user.get("UserId")).equalsIgnoreCase(String.valueOf(request.get("UserId")))
                        && user.get("Password").equals(request.get("Password")))
                {
                    sessions.values().removeIf(session -> session.user() == user);
                    String token = UUID.randomUUID().toString();
                    byte[] secret = new byte[18];
                    random.nextBytes(secret);
                    String password = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
                    sessions.put(token, new Session(password, user, org));
                    return json(200, Map.of("Token", token, "Password", password));
                }
            }
        }
        return error(401, "Unknown organization, user id or password");
    }

    /** The calls that need a live session. */
    private static Answer api(String method, String call, Map<String, String> params, String body, String authorization)
    {
        Session session = session(authorization);
        if (session == null)
        {
            return error(401, "Not signed in");
        }
        Map<String, Object> org = session.org();
        String[] parts = call.split("/");
        for (int i = 0; i < parts.length; i++)
        {
            parts[i] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
        }
        String id = parts.length > 1 ? parts[1] : null;
        String shape = parts[0] + (id == null ? "" : "/{id}")
                + (parts.length > 2 ? "/" + String.join("/", Arrays.copyOfRange(parts, 2, parts.length)) : "");
        Map<String, Object> template = parts[0].equals("templates") && id != null ? find(org.get("Templates"), "Id", id) : null;
        if (parts[0].equals("templates") && id != null && template == null)
        {
            return error(404, "No template " + id);
        }
        switch (method + " " + shape)
        {
            case "GET mobilelogin":
            case "POST appversion":
                return new Answer(204, null, null);
            case "GET organizationinfo":
                Map<String, Object> info = new LinkedHashMap<>();
                for (String key : List.of("Id", "Name", "Logo", "ShortServiceName", "UserIdAlias", "StakeholderPermissions", "Languages"))
                {
                    info.put(key, org.get(key));
                }
                return json(200, info);
            case "GET hotlineglobalstatus":
                return json(200, Map.of("Status", org.get("HotlineStatus")));
            case "GET myprofile":
                Map<String, Object> profile = new LinkedHashMap<>(session.user());
                profile.remove("Password");
                return json(200, profile);
            case "GET stakeholdertypes":
                Map<String, Object> type = find(data.get("StakeholderTypes"), "Code", params.getOrDefault("id", ""));
                return type == null ? error(404, "No stakeholder type") : json(200, type);
            case "GET systeminfo":
                return json(200, data.get("SystemInfo"));
            case "GET templates":
                List<Map<String, Object>> templates = new ArrayList<>();
                for (Map<String, Object> each : list(org.get("Templates")))
                {
                    templates.add(pick(each, "Id", "Name", "Description", "CanSend", "NonMatchingLanguages"));
                }
                return json(200, templates);
            case "HEAD templates/{id}":
                return new Answer(204, null, null);
            case "GET templates/{id}":
                return json(200, pick(template, "Id", "Name", "Description", "CanSend", "NonMatchingLanguages", "CampaignOptions"));
            case "GET templates/{id}/messages":
                return json(200, template.get("Messages"));
            case "GET templates/{id}/recipients/count":
                return json(200, Map.of("Selected", list(template.get("Recipients")).size()));
            case "GET templates/{id}/recipients/groups":
                Map<String, Integer> groups = new LinkedHashMap<>();
                for (Map<String, Object> recipient : list(template.get("Recipients")))
                {
                    String group = (String) recipient.get("Group");
                    if (group != null && !group.isBlank())
                    {
                        groups.merge(group, 1, Integer::sum);
                    }
                }
                return json(200, groups.entrySet().stream()
                        .map(group -> Map.of("Group", group.getKey(), "Count", group.getValue())).collect(Collectors.toList()));
            case "GET templates/{id}/recipients":
                return json(200, recipients(list(template.get("Recipients")), params));
            case "POST templates/{id}/send":
                return send(session, template, body);
            case "GET activecampaigns":
                return json(200, org.get("ActiveCampaigns"));
            case "DELETE activecampaigns/{id}":
                Map<String, Object> campaign = find(org.get("ActiveCampaigns"), "CampaignId", id);
                if (campaign == null)
                {
                    return error(404, "No active campaign " + id);
                }
                list(org.get("ActiveCampaigns")).remove(campaign);
                return new Answer(204, null, null);
            default:
                return error(404, "No such call: " + method + " " + call);
        }
    }

    /** Filters by $filter=startswith(tolower(Field),'text'), then pages by $skip and $top. */
    private static List<Map<String, Object>> recipients(List<Map<String, Object>> all, Map<String, String> params)
    {
        List<Map<String, Object>> found = all;
        if (params.containsKey("$filter"))
        {
            Matcher matcher = FILTER.matcher(params.get("$filter"));
            if (!matcher.matches() || !FILTER_FIELDS.contains(matcher.group(1)))
            {
                throw new IllegalArgumentException("unsupported $filter " + params.get("$filter"));
            }
            String field = matcher.group(1);
            String text = matcher.group(2).replace("''", "'").toLowerCase();
            found = all.stream().filter(recipient -> String.valueOf(recipient.get(field)).toLowerCase().startsWith(text))
                    .collect(Collectors.toList());
        }
        int skip = Math.min(Integer.parseInt(params.getOrDefault("$skip", "0")), found.size());
        int top = Integer.parseInt(params.getOrDefault("$top", String.valueOf(found.size())));
        return found.subList(skip, Math.min(found.size(), skip + Math.max(top, 0)));
    }

    /** Makes a new active campaign from the template or from the first message of the body. */
    private static Answer send(Session session, Map<String, Object> template, String body)
    {
        Map<String, Object> permissions = map(session.org().get("StakeholderPermissions"));
        if (!Boolean.TRUE.equals(permissions.get("MessengerSend")) || !Boolean.TRUE.equals(template.get("CanSend")))
        {
            return error(403, "Sending this template is not allowed");
        }
        Object message = null;
        if (!body.isBlank())
        {
            List<Map<String, Object>> sent = list(map(Json.parse(body)).get("Messages"));
            message = sent.isEmpty() ? null : sent.get(0).get("HtmlMessage");
        }
        if (message == null || String.valueOf(message).isBlank())
        {
            List<Map<String, Object>> messages = list(template.get("Messages"));
            message = messages.isEmpty() ? "" : messages.get(0).get("HtmlMessage");
        }
        Map<String, Object> campaign = new LinkedHashMap<>();
        campaign.put("CampaignId", String.valueOf(nextCampaignId++));
        campaign.put("Message", message);
        campaign.put("SentDate", LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
        campaign.put("Sender", session.user().get("Name"));
        list(session.org().get("ActiveCampaigns")).add(campaign);
        lastSendBody.put((String) template.get("Id"), body);
        return new Answer(204, null, null);
    }

    private static Answer logo(String guidName)
    {
        String logo = guidName.endsWith(".png") ? guidName.substring(0, guidName.length() - 4) : guidName;
        boolean known = organizations.stream().anyMatch(org -> logo.equals(org.get("Logo")));
        return known ? new Answer(200, "image/png", logoPng) : error(404, "No image " + guidName);
    }

    private static Answer audio(String guid)
    {
        Object file = map(data.get("Audio")).get(guid);
        try
        {
            return file == null ? error(404, "No audio " + guid)
                    : new Answer(200, "audio/mpeg", Files.readAllBytes(STUBS.resolve((String) file)));
        }
        catch (IOException e)
        {
            return error(404, "Audio file missing: " + file);
        }
    }

    private static Session session(String authorization)
    {
        if (authorization == null || !authorization.startsWith("Basic "))
        {
            return null;
        }
        String credentials;
        try
        {
            credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
        int colon = credentials.indexOf(':');
        Session session = colon < 0 ? null : sessions.get(credentials.substring(0, colon));
        return session != null && session.password().equals(credentials.substring(colon + 1)) ? session : null;
    }

    // ---- helpers ----

    private static Map<String, String> params(String rawQuery)
    {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null)
        {
            for (String pair : rawQuery.split("&"))
            {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static Map<String, Object> find(Object items, String key, String value)
    {
        return list(items).stream().filter(item -> value.equals(item.get(key))).findFirst().orElse(null);
    }

    private static Map<String, Object> pick(Map<String, Object> from, String... keys)
    {
        Map<String, Object> picked = new LinkedHashMap<>();
        for (String key : keys)
        {
            picked.put(key, from.get(key));
        }
        return picked;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value)
    {
        return value == null ? new ArrayList<>() : (List<Map<String, Object>>) value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value)
    {
        return value == null ? new LinkedHashMap<>() : (Map<String, Object>) value;
    }

    private static Answer json(int status, Object value)
    {
        return new Answer(status, JSON, Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Answer error(int status, String message)
    {
        return json(status, Map.of("Message", message));
    }

    // ---- keys ----

    /** The line of stubs/hosts: the address, then the app's host names. */
    private static String[] hosts() throws IOException
    {
        return Files.readString(STUBS.resolve("hosts")).trim().split("\\s+");
    }

    /** Makes the key pair and trust store with keytool when either is missing, and loads the key. */
    private static SSLContext tls() throws Exception
    {
        Path keyStore = KEYS.resolve("keystore.p12");
        Path trustStore = KEYS.resolve("truststore.p12");
        if (!Files.exists(keyStore) || !Files.exists(trustStore))
        {
            Files.createDirectories(KEYS);
            Files.deleteIfExists(keyStore);
            Files.deleteIfExists(trustStore);
            String san = "SAN=" + Arrays.stream(hosts()).skip(1).map(host -> "dns:" + host).collect(Collectors.joining(","))
                    + ",dns:localhost,ip:127.0.0.1";
            Path pem = KEYS.resolve("standin.pem");
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stand-in", "-ext", san, "-storetype", "PKCS12", "-keystore", keyStore.toString());
            keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", keyStore.toString(), "-file", pem.toString());
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", pem.toString(),
                    "-storetype", "PKCS12", "-keystore", trustStore.toString());
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore))
        {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws IOException, InterruptedException
    {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        command.addAll(List.of("-storepass", STORE_PASSWORD));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0)
        {
            throw new IOException("keytool failed: " + output);
        }
    }

    // ---- JSON ----

    /** A minimal JSON reader and writer: objects are LinkedHashMaps, arrays ArrayLists, integers Longs. */
    private static final class Json
    {
        private final String text;
        private int at;

        private Json(String text)
        {
            this.text = text;
        }

        static Object parse(String text)
        {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.at != text.length())
            {
                throw new IllegalArgumentException("JSON: text after the value at " + json.at);
            }
            return value;
        }

        private void space()
        {
            while (at < text.length() && Character.isWhitespace(text.charAt(at)))
            {
                at++;
            }
        }

        private char next()
        {
            space();
            if (at >= text.length())
            {
                throw new IllegalArgumentException("JSON: unexpected end");
            }
            return text.charAt(at);
        }

        private void expect(char c)
        {
            if (next() != c)
            {
                throw new IllegalArgumentException("JSON: expected " + c + " at " + at);
            }
            at++;
        }

        private Object value()
        {
            char c = next();
            if (c == '{' || c == '[')
            {
                char close = c == '{' ? '}' : ']';
                Map<String, Object> object = new LinkedHashMap<>();
                List<Object> array = new ArrayList<>();
                at++;
                // Trailing commas are accepted here, although the JSON standard (RFC 8259) rejects
                // them. For "[1,]", after 1 the comma is not the close, so expect(',') consumes
                // it; the loop test then sees ']' and ends, giving [1].
                while (next() != close)
                {
                    if (c == '{')
                    {
                        String key = string();
                        expect(':');
                        object.put(key, value());
                    }
                    else
                    {
                        array.add(value());
                    }
                    if (next() != close)
                    {
                        expect(',');
                    }
                }
                at++;
                return c == '{' ? object : array;
            }
            if (c == '"')
            {
                return string();
            }
            for (String word : List.of("true", "false", "null"))
            {
                if (text.startsWith(word, at))
                {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            // Any run of these characters is taken as a number, which is looser than the JSON
            // grammar. "+5" and "01" are read as 5.0 and 1, though JSON forbids a leading plus or
            // zero. "1-2" reaches Double.valueOf and throws NumberFormatException, an
            // IllegalArgumentException, so handle answers 400.
            while (at < text.length() && "+-.eE0123456789".indexOf(text.charAt(at)) >= 0)
            {
                at++;
            }
            String number = text.substring(start, at);
            if (number.isEmpty())
            {
                throw new IllegalArgumentException("JSON: unexpected " + c + " at " + start);
            }
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string()
        {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c = text.charAt(at++); c != '"'; c = text.charAt(at++))
            {
                if (c == '\\')
                {
                    c = text.charAt(at++);
                    if (c == 'u')
                    {
                        c = (char) Integer.parseInt(text.substring(at, at + 4), 16);
                        at += 4;
                    }
                    else if ("bfnrt".indexOf(c) >= 0)
                    {
                        // An escape other than u or bfnrt keeps the escaped character itself, so
                        // "\x" reads as x. That is correct for \", \\ and \/, but JSON rejects any
                        // other escape.
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                out.append(c);
            }
            return out.toString();
        }

        static String write(Object value)
        {
            if (value instanceof Map)
            {
                return ((Map<?, ?>) value).entrySet().stream()
                        .map(entry -> write(String.valueOf(entry.getKey())) + ":" + write(entry.getValue()))
                        .collect(Collectors.joining(",", "{", "}"));
            }
            if (value instanceof List)
            {
                return ((List<?>) value).stream().map(Json::write).collect(Collectors.joining(",", "[", "]"));
            }
            if (!(value instanceof String))
            {
                return String.valueOf(value);
            }
            StringBuilder out = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray())
            {
                if (c == '"' || c == '\\')
                {
                    out.append('\\').append(c);
                }
                else
                {
                    out.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
            }
            return out.append('"').toString();
        }
    }
}
