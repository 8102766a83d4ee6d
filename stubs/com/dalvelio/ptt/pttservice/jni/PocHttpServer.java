/*
 * Stand-in for the platform's HTTP servers, which cannot be had here: one loopback server that the
 * JVM's http.proxyHost/http.proxyPort send every request to, serving by path whatever host the
 * code names. It does the work for real over PocServer's accounts: the display name (user-info),
 * the password change with an RSA key pair made at start (user-pwd), the messages kept while a
 * member was offline (user-offline-msg), the media report and chat file uploads (fupload.action,
 * checking the account and its password's MD5) and the download of what was uploaded, and the
 * update check (stubs/update.json) with its apk.
 */
package com.dalvelio.ptt.pttservice.jni;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilderFactory;

public class PocHttpServer implements HttpHandler {
    private static final String FILES = "/airtalkeemobile/files/";
    private static PocHttpServer inst;

    private final HttpServer server;
    private final KeyPair rsa;
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private int lastResid = 0;
    private int updateVersionCode;
    private boolean holdUploads = false;
    private boolean updateServing = true;
    private int uploadsReceived = 0;

    /** Starts the one server on the loopback port, or returns it when it runs. */
    public static synchronized PocHttpServer start(int port) {
        if (inst == null) {
            inst = new PocHttpServer(port);
        }
        return inst;
    }

    private PocHttpServer(int port) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            rsa = generator.generateKeyPair();
            restart();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the HTTP stand-in", e);
        }
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The servers start again from their data: the update is the data file's, and nothing is held back or down. */
    public synchronized void restart() {
        try {
            updateVersionCode = new JSONObject(PocServer.read("/update.json"))
                    .getInt("versionCode");
        } catch (Exception e) {
            throw new IllegalStateException("bad update data", e);
        }
        updateServing = true;
        holdUploads(false);
    }

    /** The versionCode the update check answers with. */
    public synchronized void setUpdateVersionCode(int versionCode) {
        updateVersionCode = versionCode;
    }

    /** Takes the update server down (503 for the check and the apk), or brings it back. */
    public synchronized void setUpdateServing(boolean serving) {
        updateServing = serving;
    }

    private synchronized boolean isUpdateServing() {
        return updateServing;
    }

    /** Keeps uploads waiting for their answer, so that a test or try can cancel one. */
    public synchronized void holdUploads(boolean hold) {
        holdUploads = hold;
        notifyAll();
    }

    public synchronized int getUploadsReceived() {
        return uploadsReceived;
    }

    /** Serves the bytes at http://host/airtalkeemobile/files/..., as an upload would; returns that URL. */
    public String putFile(String host, String name, byte[] data) {
        String path = FILES + nextResid() + "/" + name;
        files.put(path, data);
        return "http://" + host + path;
    }

    private synchronized int nextResid() {
        return ++lastResid;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = read(exchange.getRequestBody());
        try {
            if (path.startsWith("/services/user-info/users/")) {
                userInfo(exchange, userOf(path), body);
            } else if (path.startsWith("/services/user-pwd/users/")) {
                userPwd(exchange, userOf(path), body);
            } else if (path.startsWith("/services/user-offline-msg/users/")) {
                offlineMessages(exchange, userOf(path));
            } else if (path.endsWith("/fupload.action")) {
                upload(exchange, body);
            } else if (path.endsWith("/app.update") || path.endsWith(".apk")) {
                if (!isUpdateServing()) {
                    respond(exchange, 503, new byte[0]);
                } else if (path.endsWith("/app.update")) {
                    update(exchange);
                } else {
                    respond(exchange, 200, files.containsKey(path) ? files.get(path) : new byte[0]);
                }
            } else if (files.containsKey(path)) {
                respond(exchange, 200, files.get(path));
            } else {
                respond(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            respond(exchange, 500, new byte[0]);
        }
    }

    /** The account of ".../users/sip:<userId>@<domain>/index". */
    private static PocServer.Account userOf(String path) {
        String uri = path.substring(path.indexOf("/users/") + 7);
        uri = uri.substring(0, uri.indexOf('/'));
        return PocServer.instance().getAccount(PocServer.userIdOf(uri));
    }

    private void userInfo(HttpExchange exchange, PocServer.Account account, byte[] body) throws Exception {
        if (account == null) {
            respond(exchange, 404, new byte[0]);
            return;
        }
        Document doc = xml(body);
        synchronized (PocServer.instance()) {
            if ("1".equals(text(doc, "action"))) {
                account.name = text(doc, "username");
            }
            respond(exchange, 200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><info><username>" + escape(account.name)
                    + "</username></info>").getBytes("UTF-8"));
        }
    }

    /** An empty request gets the public key; one with both passwords, encrypted with it, changes the password. */
    private void userPwd(HttpExchange exchange, PocServer.Account account, byte[] body) throws Exception {
        if (account == null) {
            respond(exchange, 404, new byte[0]);
        } else if (body.length == 0) {
            RSAPublicKey key = (RSAPublicKey) rsa.getPublic();
            respond(exchange, 200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><info><serRsaModulus>" + key.getModulus().toString(16)
                    + "</serRsaModulus><serRsaExponent>" + key.getPublicExponent().toString(16) + "</serRsaExponent></info>").getBytes("UTF-8"));
        } else {
            Document doc = xml(body);
            String oldPassword = decrypt(text(doc, "pwdOrignal"));
            String newPassword = decrypt(text(doc, "pwdNew"));
            synchronized (PocServer.instance()) {
                if (account.password.equals(oldPassword) && !newPassword.isEmpty()) {
                    account.password = newPassword;
                    respond(exchange, 200, new byte[0]);
                } else {
                    respond(exchange, 403, new byte[0]);
                }
            }
        }
    }

    private String decrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64.trim())), "UTF-8");
    }

    private void offlineMessages(HttpExchange exchange, PocServer.Account account) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><messages>");
        if (account != null) {
            for (PocServer.OfflineMessage message : PocServer.instance().takeOfflineMessages(account.userId)) {
                sb.append("<message uri=\"").append(escape(message.from)).append("\" conversationId=\"").append(escape(message.groupId))
                        .append("\"><contentType>").append(escape(message.contentType)).append("</contentType><content>")
                        .append(escape(message.content)).append("</content><dateTime>").append(message.dateTime)
                        .append("</dateTime></message>");
            }
        }
        respond(exchange, 200, sb.append("</messages>").toString().getBytes("UTF-8"));
    }

    /** A multipart upload: stored when its account and password's MD5 match, answered with its resid and URL. */
    private void upload(HttpExchange exchange, byte[] body) throws Exception {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = multipart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
        synchronized (this) {
            uploadsReceived++;
            while (holdUploads) {
                wait();
            }
        }
        String userId = text(parts.get("ipocid"));
        PocServer.Account account = PocServer.instance().getAccount(userId);
        byte[] file = parts.get("upload");
        if (account == null || file == null || !md5(account.password).equals(text(parts.get("password")))) {
            respond(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><r><mc>1</mc><info>denied</info></r>".getBytes("UTF-8"));
            return;
        }
        String url = putFile(exchange.getRequestHeaders().getFirst("Host"), text(parts.get("upload.filename")), file);
        String resid = url.substring(url.indexOf(FILES) + FILES.length(), url.lastIndexOf('/'));
        respond(exchange, 200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><r><mc>0</mc><info>ok</info><resid>" + resid
                + "</resid><url>" + escape(url) + "</url></r>").getBytes("UTF-8"));
    }

    private void update(HttpExchange exchange) throws Exception {
        JSONObject json = new JSONObject(PocServer.read("/update.json"));
        synchronized (this) {
            json.put("versionCode", updateVersionCode);
        }
        String apkPath = new java.net.URL(json.getString("url")).getPath();
        if (!files.containsKey(apkPath)) {
            // the apk: placeholder bytes of the size the update names
            files.put(apkPath, new byte[json.getInt("appSize")]);
        }
        respond(exchange, 200, json.toString().getBytes("UTF-8"));
    }

    /** The parts of a multipart/form-data body by name; a file part's name also maps name.filename to its file name. */
    static Map<String, byte[]> multipart(byte[] body, String boundary) throws IOException {
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        String text = new String(body, "ISO-8859-1");
        String delimiter = "--" + boundary;
        int pos = text.indexOf(delimiter);
        while (pos >= 0) {
            int headerStart = pos + delimiter.length() + 2;
            int headerEnd = text.indexOf("\r\n\r\n", headerStart);
            int next = text.indexOf("\r\n" + delimiter, headerEnd);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = text.substring(headerStart, headerEnd);
            String name = attribute(headers, "name");
            if (name != null) {
                parts.put(name, text.substring(headerEnd + 4, next).getBytes("ISO-8859-1"));
                String filename = attribute(headers, "filename");
                if (filename != null) {
                    parts.put(name + ".filename", filename.getBytes("UTF-8"));
                }
            }
            pos = next + 2;
        }
        return parts;
    }

    private static String attribute(String headers, String name) {
        int start = headers.indexOf(";" + name + "=\"");
        if (start < 0) {
            start = headers.indexOf("; " + name + "=\"");
            if (start < 0) {
                return null;
            }
            start++;
        }
        start += name.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static String text(byte[] data) throws IOException {
        return data == null ? "" : new String(data, "UTF-8");
    }

    private static Document xml(byte[] body) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
    }

    private static String text(Document doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }

    static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int code, byte[] data) throws IOException {
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
