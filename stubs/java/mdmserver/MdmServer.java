/*
 * Stand-in for the MDM server (a server that commands devices, not rebuilt here). It answers the
 * calls the app makes, in the app's own protocol: POST <Uri_Vld2><endpoint> with the form fields
 * "data" (PayloadCrypto-encrypted JSON) and "key", answered by {"Data": <encrypted answer>,
 * "key": <its key>}. It keeps devices, users (stubs/mdm/users.properties), the OTP issued to each
 * user and the policy (stubs/mdm/policy.json, read on every request), stores uploads and serves
 * the files in stubs/mdm/files. Start it alone with: mvn -q compile exec:java [-Dexec.args=--manual]
 */
package mdmserver;

import com.norronia.mdm.PayloadCrypto;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each connection runs on its own thread, so devices, otps and policyChanges are concurrent maps
 * shared between request handlers and the test's calls; users is a Properties, a synchronized
 * Hashtable, loaded once and only read afterwards.
 */
public class MdmServer {
    /** The port of Uri_PORT in the app's strings. */
    public static final int DEFAULT_PORT = 28943;

    private final ServerSocket serverSocket;
    /**
     * Set by start, the only way to build a server, so stop can always join it.
     */
    private Thread acceptor;
    private final File dataDir;
    private final File uploadDir;
    /**
     * Decides whether device_register leaves a new device Candidated or makes it Auto at once.
     */
    private final boolean approveByHand;
    /** Device ID to {status, push token, user ID}; status is Auto, Candidated or Disabled. */
    private final Map<String, String[]> devices = new ConcurrentHashMap<>();
    private final Properties users = new Properties();
    /**
     * User ID to the last OTP sent; a new SMS request replaces it and a matching check removes it,
     * so each OTP passes once.
     */
    private final Map<String, String> otps = new ConcurrentHashMap<>();
    /**
     * Laid over policy.json on each policy request and never cleared, so a change lasts for the
     * server's life.
     */
    private final Map<String, String> policyChanges = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private MdmServer(int port, File dataDir, File uploadDir, boolean approveByHand) throws IOException {
        this.dataDir = dataDir;
        this.uploadDir = uploadDir;
        this.approveByHand = approveByHand;
        // A missing users.properties or devices.properties makes the constructor throw before the
        // port is opened.
        try (InputStream in = new FileInputStream(new File(dataDir, "users.properties"))) {
            users.load(in);
        }
        Properties known = new Properties();
        try (InputStream in = new FileInputStream(new File(dataDir, "devices.properties"))) {
            known.load(in);
        }
        for (String id : known.stringPropertyNames()) {
            // Each line is id=status,userId. The limit -1 keeps an empty user field, and a line
            // with no comma gives an empty user. For example, Auto,kim.minsu becomes {Auto, NA,
            // kim.minsu}, and the push token stays NA until a pushid request.
            String[] value = known.getProperty(id).split(",", -1);
            devices.put(id, new String[] { value[0], "NA", value.length > 1 ? value[1] : "" });
        }
        // Bound last, so a file that fails to load never leaves the port held.
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** Starts the stand-in on 127.0.0.1 at the given port and returns at once. */
    public static MdmServer start(int port, File dataDir, File uploadDir, boolean approveByHand) throws IOException {
        final MdmServer server = new MdmServer(port, dataDir, uploadDir, approveByHand);
        Thread acceptor = server.acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                server.acceptLoop();
            }
        }, "mdm-stand-in");
        // A daemon thread does not keep the JVM alive, so a test process can exit while it runs.
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        // Approval by hand only when the first argument is exactly --manual; the port comes from
        // the mdm.port system property, else DEFAULT_PORT.
        boolean manual = args.length > 0 && args[0].equals("--manual");
        int port = Integer.getInteger("mdm.port", DEFAULT_PORT);
        start(port, new File("stubs/mdm"), new File("target/mdm-uploads"), manual);
        System.out.println("MDM stand-in on http://127.0.0.1:" + port + "/ (" + (manual ? "approval by hand" : "auto approval") + ")");
        // Joins its own thread, which never ends, because the daemon acceptor alone would not keep
        // the process running.
        Thread.currentThread().join();
    }

    /** Closes the port and waits for the acceptor, which frees it only as its blocked accept ends. */
    public void stop() throws IOException {
        serverSocket.close();
        try {
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Sets a device's status (Auto, Candidated or Disabled), as an administrator would. */
    public void setDevice(String deviceId, String status, String userId) {
        devices.put(deviceId, new String[] { status, "NA", userId });
    }

    public String deviceStatus(String deviceId) {
        String[] device = devices.get(deviceId);
        return device == null ? null : device[0];
    }

    public String pushId(String deviceId) {
        String[] device = devices.get(deviceId);
        // NA until the device sends a pushid request; null for an unknown device.
        return device == null ? null : device[1];
    }

    /** The OTP last sent to a user, as the SMS would show it. */
    public String otpFor(String userId) {
        return otps.get(userId);
    }

    /** Changes one policy value over stubs/mdm/policy.json, as an administrator would. */
    public void setPolicy(String key, String value) {
        policyChanges.put(key, value);
    }

    private void acceptLoop() {
        // accept throws once stop closes the socket, and any IOException ends the loop through the
        // return below.
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                // Threads created from the daemon acceptor are daemon too, so a handler still
                // running does not keep the JVM alive.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handle(socket);
                    }
                }).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket socket) {
        // One request per connection: closing the socket here matches the Connection: close header
        // sent back.
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            // Headers end at the first blank line; a line without a colon makes substring throw,
            // which the catch below logs, closing the socket without a reply.
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                // Names are lowercased so readBody finds content-length and transfer-encoding
                // whatever case the client sends.
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
            // The body is read before routing, so the whole request is consumed whatever the path.
            byte[] body = readBody(in, headers);
            String target = requestLine[1];
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            String query = q < 0 ? "" : target.substring(q + 1);

            byte[] answer;
            int status = 200;
            if (requestLine[0].equals("GET") && path.startsWith("/files/")) {
                // Only the last path element is kept: /files/sub%2Fdoc.pdf decodes to sub/doc.pdf
                // and looks up doc.pdf in the files folder.
                File file = new File(new File(dataDir, "files"), new File(URLDecoder.decode(path.substring(7), "UTF-8")).getName());
                if (file.isFile()) {
                    answer = Files.readAllBytes(file.toPath());
                } else {
                    status = 404;
                    answer = "Not found".getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.equals("/upload")) {
                answer = upload(query, body).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/mdm/")) {
                answer = protocol(path.substring(5), new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
                answer = "Not found".getBytes(StandardCharsets.UTF_8);
            }
            OutputStream out = s.getOutputStream();
            // Only 200 and 404 are produced, so any status other than 200 is given the text Not
            // Found; Content-Length counts the encoded bytes.
            out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Length: " + answer.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(answer);
            out.flush();
        } catch (Exception e) {
            System.out.println("MDM stand-in| " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads byte by byte up to LF and drops every CR, so CRLF and bare LF both end a line; end
        // of stream before that throws.
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            // Each chunk size is hex with any ;extension dropped, so 1a;x=y gives 26 bytes. The
            // readLine after the copy eats the CRLF that ends the chunk, and a size of 0 ends the
            // loop.
            for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0;
                 size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                copy(in, body, size);
                readLine(in);
            }
            while (!readLine(in).isEmpty()) {
                // trailer lines
            }
        } else if (headers.containsKey("content-length")) {
            copy(in, body, Integer.parseInt(headers.get("content-length")));
        }
        // A request with neither header, such as a plain GET, gets an empty body.
        return body.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int length) throws IOException {
        byte[] buffer = new byte[8192];
        while (length > 0) {
            // Never asks for more than the bytes still owed, so nothing past the body is taken
            // from the stream.
            int read = in.read(buffer, 0, Math.min(buffer.length, length));
            if (read == -1) {
                throw new IOException("body cut short");
            }
            out.write(buffer, 0, read);
            length -= read;
        }
    }

    private String protocol(String endpoint, String form) throws Exception {
        Map<String, String> fields = new HashMap<>();
        // Each field needs an equals sign, and a pair without one, or an empty form, makes
        // substring throw; only values are URL-decoded, while names are taken as sent.
        for (String pair : form.trim().split("&")) {
            int eq = pair.indexOf('=');
            fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        // The request is decrypted with the key the client sent beside it.
        JSONObject request = new JSONObject(PayloadCrypto.decrypt(fields.get("data"), fields.get("key")));
        System.out.println("MDM stand-in| " + endpoint + " from " + request.optString("DvcId", request.optString("Uid")));
        String answer = answer(endpoint, request);
        // Each answer gets a fresh key, sent with it, so the client decrypts it the same way it
        // encrypted the request.
        String key = PayloadCrypto.generateKey();
        return new JSONObject().put("Data", PayloadCrypto.encrypt(answer, key)).put("key", key).toString();
    }

    private static String ok(String response) throws Exception {
        // Response holds a string, so JSON answers such as regcheck's are nested as text that the
        // client must parse a second time.
        return new JSONObject().put("Result", "OK").put("Response", response).toString();
    }

    private boolean passwordMatches(JSONObject request) {
        String password = users.getProperty(request.optString("Uid"));
        return password != null && password.equals(request.optString("Pwd"));
    }

    private String answer(String endpoint, JSONObject request) throws Exception {
        String deviceId = request.optString("DvcId");
        // Looked up once for every endpoint; null when the request has no known DvcId.
        String[] device = devices.get(deviceId);
        if (endpoint.equals("regcheck")) {
            // Registered and Cnadidated never both hold: a Candidated device is only Cnadidated,
            // an Auto or Disabled one only Registered, and an unknown one neither, with PushID NA.
            return ok(new JSONObject()
                    .put("Registered", device != null && !device[0].equals("Candidated"))
                    .put("Cnadidated", device != null && device[0].equals("Candidated"))
                    .put("PushID", device == null ? "NA" : device[1]).toString());
        } else if (endpoint.equals("plfcheck")) {
            return ok(request.optString("OSName").equals("Android") ? "1" : "0");
        } else if (endpoint.equals("device_autologin")) {
            String userId = request.optString("Uid");
            if (!passwordMatches(request)) {
                return new JSONObject().put("Status", "invalid").put("Msg", "The ID or password is wrong.").toString();
            }
            if (request.optString("SendSMS").equals("Y")) {
                // Six digits, zero-padded, so nextInt giving 4217 makes 004217.
                String otp = String.format(Locale.US, "%06d", random.nextInt(1000000));
                otps.put(userId, otp);
                System.out.println("MDM stand-in| SMS to " + userId + ": your OTP is " + otp);
            }
            return new JSONObject().put("Status", "valid").put("Msg", "Welcome, " + userId + ".").toString();
        } else if (endpoint.equals("otpcheck")) {
            String otp = otps.get(request.optString("Uid"));
            if (otp != null && otp.equals(request.optString("OTP"))) {
                otps.remove(request.optString("Uid"));
                return new JSONObject().put("Status", "OK").put("Msg", "").toString();
            }
            return new JSONObject().put("Status", "Fail").put("Msg", "The OTP does not match.").toString();
        } else if (endpoint.equals("device_register")) {
            if (!passwordMatches(request)) {
                return new JSONObject().put("Status", "Invalid").toString();
            }
            String status = approveByHand ? "Candidated" : "Auto";
            // Replaces any entry for the device, a Disabled one included, and sets its push token
            // back to NA.
            devices.put(deviceId, new String[] { status, "NA", request.optString("Uid") });
            return new JSONObject().put("Status", status).toString();
        } else if (endpoint.equals("policy")) {
            // Reread on every policy request, so edits to the file show without a restart.
            JSONObject policy = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "policy.json").toPath()), StandardCharsets.UTF_8));
            for (Map.Entry<String, String> change : policyChanges.entrySet()) {
                policy.put(change.getKey(), change.getValue());
            }
            // Status and Uid are put last, so they win over the same keys in the file or in
            // policyChanges; an unknown device gets Unregistered and an empty Uid.
            policy.put("Status", device == null ? "Unregistered" : device[0]);
            policy.put("Uid", device == null ? "" : device[2]);
            return ok(policy.toString());
        } else if (endpoint.equals("pushid")) {
            if (device != null) {
                // Writes into the array held by the map, so no put is needed; an unknown device is
                // ignored but still answered OK.
                device[1] = request.optString("BcRegId");
            }
            return ok("OK");
        } else if (endpoint.equals("device_fileView")) {
            return ok(new JSONObject().put("SourceType", "URL").put("Url", request.optString("FullURL")).toString());
        }
        // Any other endpoint is only logged and answered OK.
        System.out.println("MDM stand-in| " + endpoint + ": " + request);
        return ok("OK");
    }

    /** Stores the multipart file under its session; chunks "<name>_<ext>.chunkN" join into <name>.<ext>. */
    private String upload(String query, byte[] body) {
        String sessionId = "";
        for (String pair : query.split("&")) {
            // The last sid= pair wins, and its value is used as sent, not URL-decoded.
            if (pair.startsWith("sid=")) {
                sessionId = pair.substring(4);
            }
        }
        if (sessionId.isEmpty()) {
            return "ERROR|No session id";
        }
        try {
            // ISO-8859-1 maps each byte to one char, so indexes in text are byte offsets into
            // body, which the write below relies on.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            int nameStart = text.indexOf("filename=\"") + 10;
            int dataStart = text.indexOf("\r\n\r\n", nameStart) + 4;
            int dataEnd = text.lastIndexOf("\r\n--*****--");
            // indexOf gives -1 for a missing marker, so a nameStart of 9 or a dataStart of 3 means
            // not found; dataEnd also needs the closing boundary --*****--.
            if (nameStart < 10 || dataStart < 4 || dataEnd < dataStart) {
                return "ERROR|No file in the request";
            }
            String name = URLDecoder.decode(text.substring(nameStart, text.indexOf('"', nameStart)), "UTF-8");
            boolean append = false;
            // The greedy first group runs to the last underscore: my_file_pdf.chunk2 gives
            // my_file.pdf in append mode, while chunk1 starts the file over. Chunks are appended
            // in arrival order, so they must arrive in order.
            Matcher chunk = Pattern.compile("(.*)_([^_.]*)\\.chunk(\\d+)").matcher(name);
            if (chunk.matches()) {
                name = chunk.group(1) + "." + chunk.group(2);
                append = !chunk.group(3).equals("1");
            }
            File folder = new File(uploadDir, safeName(sessionId));
            folder.mkdirs();
            // Drops any folders in the sent name, so the file lands in the session folder.
            name = new File(name).getName();
            // A leading dot gets an underscore, so .profile is stored as _.profile.
            try (OutputStream out = new FileOutputStream(new File(folder, name.startsWith(".") ? "_" + name : name), append)) {
                out.write(body, dataStart, dataEnd - dataStart);
            }
            System.out.println("MDM stand-in| upload " + name + " for " + sessionId);
            return "OK";
        } catch (IOException e) {
            return "ERROR|" + e.getMessage();
        }
    }

    private static String safeName(String name) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, and a leading dot gets one more: a/../b gives a_.._b, and .. gives _..
        String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return safe.startsWith(".") ? "_" + safe : safe;
    }

    /** The folder where a session's uploads are stored. */
    public File uploadFolder(String sessionId) {
        // Uses the same mapping as upload, so a test finds the folder that upload wrote.
        return new File(uploadDir, safeName(sessionId));
    }
}
