// Stand-in for the mtop gateway server (see README: Stand-ins).
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * Stand-in for the mtop gateway: a small HTTP server on 127.0.0.1 that answers the three APIs the
 * library calls from a catalogue folder, and serves that folder's files under /files/.
 * <ul>
 * <li>support: result is true when the request's bizId is a line of the file "support";</li>
 * <li>getapidata: the file in "algorithm/" whose name is the highest version;</li>
 * <li>getdatinfo: one item for each requested id with a file "materials/&lt;id&gt;", type 2 (glasses)
 * when "materials/&lt;id&gt;.bg" exists as its background image.</li>
 * </ul>
 */
public class MtopGateway {

    private final File catalogue;
    private final HttpServer server;

    private MtopGateway(File catalogue) throws IOException {
        this.catalogue = catalogue;
        // Binds only to the loopback address on a port the system picks, so unlike the remote mtop
        // gateway it can be reached only from this machine, and its address differs on each start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /**
     * Starts on a free port; url() tells where.
     */
    public static MtopGateway start(File catalogue) throws IOException {
        return new MtopGateway(catalogue);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/")) {
                File file = new File(catalogue, path.substring("/files/".length()));
                send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
                return;
            }
            JSONObject params = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject data = new JSONObject();
            String api = path.split("/")[1];
            if (api.equals("mtop.latour.dresser.support")) {
                String bizId = new JSONObject(params.getString("map")).getString("bizId");
                data.put("result", Files.readAllLines(new File(catalogue, "support").toPath()).contains(bizId));
            } else if (api.equals("mtop.latour.dresser.getapidata")) {
                File newest = newestAlgorithm();
                if (newest != null) {
                    data.put("data", new JSONObject().put("version", newest.getName())
                            .put("fileUrl", fileUrl(newest)).put("md5", md5(newest)).toString());
                }
            } else if (api.equals("mtop.latour.dresser.getdatinfo")) {
                data.put("data", materials(params.getString("ids")));
            } else {
                send(exchange, 404, new JSONObject().put("errorCode", "API_NOT_FOUND").toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, new JSONObject().put("data", data).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, ("{\"errorCode\":\"SERVER_ERROR\",\"errorMsg\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * ids comes as "[a,b]".
     */
    private JSONArray materials(String ids) throws Exception {
        JSONArray items = new JSONArray();
        for (String id : ids.replace("[", "").replace("]", "").split(",")) {
            File material = new File(catalogue, "materials/" + id);
            if (id.isEmpty() || !material.isFile()) {
                continue;
            }
            File background = new File(catalogue, "materials/" + id + ".bg");
            JSONObject feature = new JSONObject().put("md5", md5(material));
            if (background.isFile()) {
                feature.put("glassBgImage", fileUrl(background));
            }
            items.put(new JSONObject().put("id", id).put("version", material.lastModified())
                    .put("location", fileUrl(material)).put("type", background.isFile() ? 2 : 1)
                    .put("feature", feature.toString()));
        }
        return items;
    }

    private File newestAlgorithm() {
        File newest = null;
        File[] files = new File(catalogue, "algorithm").listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (newest == null || compareVersions(file.getName(), newest.getName()) > 0) {
                newest = file;
            }
        }
        return newest;
    }

    /**
     * Compares dotted versions part by part as numbers, so 5.10 is above 5.9.
     */
    private static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long l = i < left.length ? Long.parseLong(left[i]) : 0;
            long r = i < right.length ? Long.parseLong(right[i]) : 0;
            if (l != r) {
                return Long.compare(l, r);
            }
        }
        return 0;
    }

    private String fileUrl(File file) {
        return url() + "/files/" + catalogue.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    private static String md5(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
