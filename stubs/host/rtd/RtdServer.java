package rtd;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the RTD (remote ticket download) server, on 127.0.0.1 at the app's RTD_SERVER_URL
 * setting. It keeps the modify requests it accepts per card and carries them out when the card is
 * presented:
 * <ul>
 * <li>text/xml RequestMessage with a modify request (LoadProduct, DeleteProduct, AddSTRValue,
 * DeductSTRValue, AddStoredUse, DeductStoredUse, UpdatePassExpiryDate): kept as PENDING for its
 * CardId; answers UpdateRequestResponse SUCCESS (FAILURE for a request id it already has).</li>
 * <li>Cancel: each listed pending request becomes cancelled; StatusResponse SUCCESS, else
 * FAILURE.</li>
 * <li>Status: StatusResponse for the RequestId (or the newest request of the CardId): PENDING,
 * SUCCESS once carried out, FAILURE when cancelled or unknown.</li>
 * <li>text/plain relay for the card named in the CardId header. The START message tells only
 * whether the card is a microcontroller card (it then carries the shell, parameter EF and
 * challenge). To a microcontroller card with pending requests it answers "APDU," and a GET
 * CHALLENGE per request; to the card's "RESPONSES,..." it answers "END,SUCCESS" and marks the
 * requests carried out when every reply is 8 bytes and status 9000, else "END,ERROR_CM_APDU_SW"
 * with the requests left pending. No command answers on every other medium, so such a card is
 * relayed none: its requests are carried out at START, which is answered "END,SUCCESS", as it is
 * for a card with no pending requests.</li>
 * </ul>
 */
public final class RtdServer {

    private enum State { PENDING, SUCCESS, CANCELLED }

    private static final class Kept {
        final String requestId;
        final String cardId;
        State state = State.PENDING;

        Kept(String requestId, String cardId) {
            this.requestId = requestId;
            this.cardId = cardId;
        }
    }

    private static final String GET_CHALLENGE = "0084000008";

    private final Map<String, Kept> requests = new LinkedHashMap<>();
    /** Per card, how many GET CHALLENGEs were last relayed to it. */
    private final Map<String, Integer> relayed = new HashMap<>();
    /** Every message received, for the log. */
    public final List<String> received = new ArrayList<>();
    /** The Authorization header of the last message (null without one). */
    public volatile String lastAuthorization;
    private final HttpServer server;

    /** Starts listening at the URL's port and path, on 127.0.0.1. */
    public RtdServer(String url) throws IOException {
        URI uri = URI.create(url);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        server.createContext(uri.getPath(), this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** A kept request's state, e.g. PENDING; null if unknown. */
    public synchronized String stateOf(String requestId) {
        Kept kept = requests.get(requestId);
        return kept == null ? null : kept.state.name();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-type"));
        lastAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
        String reply;
        int status = 200;
        try {
            synchronized (this) {
                received.add(body);
                reply = contentType.startsWith("text/xml") ? message(body)
                        : relay(exchange.getRequestHeaders().getFirst("CardId"), body);
            }
        } catch (Exception e) {
            status = 400;
            reply = String.valueOf(e);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String message(String xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        StringBuilder responses = new StringBuilder();
        for (Element request : children(root)) {
            String kind = request.getTagName();
            if (kind.equals("MessageHeader")) {
                continue;
            }
            if (kind.equals("Cancel")) {
                for (Element id : children(request)) {
                    Kept kept = requests.get(id.getTextContent());
                    boolean cancelled = kept != null && kept.state == State.PENDING;
                    if (cancelled) {
                        kept.state = State.CANCELLED;
                    }
                    responses.append(status(id.getTextContent(), cancelled ? "SUCCESS" : "FAILURE"));
                }
            } else if (kind.equals("Status")) {
                Kept kept = requests.get(text(request, "RequestId"));
                String cardId = text(request, "CardId");
                for (Kept k : requests.values()) {
                    if (cardId != null && cardId.equals(k.cardId)) {
                        kept = k;
                    }
                }
                String outcome = kept == null || kept.state == State.CANCELLED ? "FAILURE"
                        : kept.state == State.PENDING ? "PENDING" : "SUCCESS";
                responses.append(status(kept == null ? text(request, "RequestId") : kept.requestId, outcome));
            } else {
                String requestId = text(request, "RequestId");
                boolean accepted = requestId != null && !requests.containsKey(requestId);
                if (accepted) {
                    requests.put(requestId, new Kept(requestId, text(request, "CardId")));
                }
                responses.append("<UpdateRequestResponse><Outcome>").append(accepted ? "SUCCESS" : "FAILURE")
                        .append("</Outcome><RequestId>").append(requestId).append("</RequestId></UpdateRequestResponse>");
            }
        }
        return "<ResponseMessage xmlns=\"http://rtd.example/2011/10/rtds/thirdpartytoisas\">"
                + "<MessageHeader><MessageVersion>1</MessageVersion><Originator>RTD</Originator></MessageHeader>"
                + responses + "</ResponseMessage>";
    }

    private String relay(String cardId, String message) {
        List<Kept> pending = new ArrayList<>();
        for (Kept kept : requests.values()) {
            if (kept.state == State.PENDING && kept.cardId != null && kept.cardId.equals(cardId)) {
                pending.add(kept);
            }
        }
        if (message.startsWith("START,")) {
            // START,<gen>,<type>,<vendor>,<device>, then the shell, parameter EF and challenge of a microcontroller card
            boolean microcontroller = message.split(",").length > 5;
            if (pending.isEmpty() || !microcontroller) {
                return carriedOut(pending);
            }
            relayed.put(cardId, pending.size());
            return "APDU," + String.join(",", Collections.nCopies(pending.size(), GET_CHALLENGE));
        }
        if (message.startsWith("RESPONSES")) {
            Integer commands = relayed.remove(cardId);
            String[] replies = message.split(",", -1);
            boolean success = commands != null && replies.length == commands + 1;
            for (int i = 1; success && i < replies.length; i++) {
                // GET CHALLENGE: 8 bytes of challenge, then status 9000
                success = replies[i].length() == 20 && replies[i].endsWith("9000");
            }
            return success ? carriedOut(pending) : "END,ERROR_CM_APDU_SW";
        }
        throw new IllegalArgumentException("Unknown relay message: " + message);
    }

    private static String carriedOut(List<Kept> pending) {
        for (Kept kept : pending) {
            kept.state = State.SUCCESS;
        }
        return "END,SUCCESS";
    }

    private static String status(String requestId, String outcome) {
        return "<StatusResponse><Outcome>" + outcome + "</Outcome><RequestId>" + requestId + "</RequestId></StatusResponse>";
    }

    private static List<Element> children(Element parent) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) nodes.item(i));
            }
        }
        return elements;
    }

    private static String text(Element parent, String name) {
        for (Element child : children(parent)) {
            if (child.getTagName().equals(name)) {
                return child.getTextContent();
            }
        }
        return null;
    }
}
