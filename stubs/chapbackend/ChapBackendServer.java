/*
 * Stand-in for the ChapService backend (a set of cloud functions, a server that can't be had):
 * a small HTTP server on loopback that answers generateInviteCodeForUser, checkInviteCode and
 * removeChap, working on the Firebase Database stand-in of the same process. Like the backend's
 * database triggers, it keeps each chap's numberOfComments and commenters from /chap-comments.
 */
package chapbackend;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReads;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class ChapBackendServer {

    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static HttpServer sServer;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static FirebaseDatabase sWatched;

    /**
     * Starts the server on loopback at the port, once per process, and the comment trigger on the
     * database of the app process that starts it.
     */
    public static synchronized void start(int port) throws IOException {
        if (sWatched != FirebaseDatabase.getInstance()) {
            sWatched = FirebaseDatabase.getInstance();
            ref("/chap-comments/").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot comments) {
                    countComments(comments);
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            });
        }
        if (sServer != null) {
            return;
        }
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        sServer.createContext("/generateInviteCodeForUser", exchange -> answer(exchange, generateInviteCode(query(exchange))));
        sServer.createContext("/checkInviteCode", exchange -> answer(exchange, checkInviteCode(query(exchange))));
        sServer.createContext("/removeChap", exchange -> answer(exchange, removeChap(query(exchange))));
        sServer.start();
    }

    /**
     * Each chap's number of comments, and true under the uid of each of its commenters.
     */
    static void countComments(DataSnapshot comments) {
        Map<String, Object> update = new HashMap<>();
        for (DataSnapshot chap : comments.getChildren()) {
            long number = 0;
            for (DataSnapshot comment : chap.getChildren()) {
                number++;
                update.put("/chap-user-comments/" + chap.getKey() + "/" + ((Map<?, ?>) comment.getValue()).get("user"), true);
            }
            update.put("/chaps-metadata/" + chap.getKey() + "/numberOfComments", number);
        }
        if (!update.isEmpty()) {
            ref("/").updateChildren(update);
        }
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    try {
                        query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                    } catch (IOException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, Object[] statusAndBody) throws IOException {
        byte[] body = ((String) statusAndBody[1]).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders((Integer) statusAndBody[0], body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Object[] error(int status, String message) {
        return new Object[]{status, "{\"error\":\"" + message + "\"}"};
    }

    private static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    static synchronized Object[] generateInviteCode(Map<String, String> query) {
        String userId = query.get("userId");
        if (userId == null || userId.isEmpty()) {
            return error(400, "userId is required");
        }
        Object code = DatabaseReads.read(ref("/user-codes/").child(userId));
        if (code == null) {
            StringBuilder builder = new StringBuilder();
            do {
                builder.setLength(0);
                for (int i = 0; i < 6; i++) {
                    builder.append(CODE_LETTERS.charAt(RANDOM.nextInt(CODE_LETTERS.length())));
                }
            } while (ownerOf(builder.toString()) != null);
            code = builder.toString();
            ref("/user-codes/").child(userId).setValue(code);
        }
        return new Object[]{200, "{\"code\":\"" + code + "\"}"};
    }

    private static String ownerOf(String code) {
        Object codes = DatabaseReads.read(ref("/user-codes/"));
        if (codes instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) codes).entrySet()) {
                if (code.equals(entry.getValue())) {
                    return (String) entry.getKey();
                }
            }
        }
        return null;
    }

    static synchronized Object[] checkInviteCode(Map<String, String> query) {
        String code = query.get("code");
        String userId = query.get("userId");
        if (code == null || userId == null) {
            return error(400, "code and userId are required");
        }
        String inviter = ownerOf(code);
        if (inviter == null) {
            return error(404, "unknown code");
        }
        if (inviter.equals(userId)) {
            return error(400, "own code");
        }
        Object number = DatabaseReads.read(ref("/user-invites/").child(inviter).child("number"));
        Map<String, Object> update = new HashMap<>();
        update.put("/user-referal/" + userId, inviter);
        update.put("/user-invites/" + inviter + "/number", number instanceof Long ? (Long) number + 1 : 1L);
        ref("/").updateChildren(update);
        return new Object[]{200, "{}"};
    }

    static synchronized Object[] removeChap(Map<String, String> query) {
        String userId = query.get("userId");
        String chapId = query.get("chapId");
        if (userId == null || chapId == null) {
            return error(400, "userId and chapId are required");
        }
        Object owner = DatabaseReads.read(ref("/chaps-list/").child(chapId).child("user"));
        if (owner == null) {
            return error(404, "no such chap");
        }
        if (!owner.equals(userId)) {
            return error(403, "not the owner");
        }
        Map<String, Object> update = new HashMap<>();
        update.put("/chaps-list/" + chapId, null);
        update.put("/chap-placement/" + chapId, null);
        update.put("/user-chaps/" + userId + "/" + chapId, null);
        update.put("/chaps-metadata/" + chapId, null);
        ref("/").updateChildren(update);
        return new Object[]{200, "{}"};
    }
}
