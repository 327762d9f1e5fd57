/*
 * Stand-in for the Kafka Connect REST API, which needs a Kafka cluster and does not run here. It
 * holds connectors in memory and answers only the calls that ConnectClientWebFlux makes, with Kafka
 * Connect's status codes and JSON bodies. No connector is really run.
 */
package kafkaconnect;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.IntFunction;
import java.util.stream.IntStream;

/**
 * Kafka Connect REST stand-in on {@code /connectors}, serving requests on a few threads at once.
 *
 */
public class KafkaConnectStub {

    /**
     * A connector as the stand-in holds it: its config and its state (RUNNING or PAUSED).
     */
    public record Connector(Map<String, Object> config, String state) {
    }

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The methods that each resource below /connectors answers.
     */
    private static final Map<String, String> METHODS = Map.of("", "GET POST", "{name}", "GET DELETE",
            "{name}/config", "GET PUT", "{name}/status", "GET", "{name}/tasks", "GET",
            "{name}/pause", "PUT", "{name}/resume", "PUT", "{name}/restart", "POST");

    private final Map<String, Connector> connectors = new ConcurrentHashMap<>();
    private final HttpServer server;

    public KafkaConnectStub(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/connectors", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    public static void main(final String[] args) throws IOException {
        KafkaConnectStub stub = new KafkaConnectStub(args.length > 0 ? Integer.parseInt(args[0]) : 8083);
        System.out.println("Kafka Connect stand-in on port " + stub.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public Map<String, Connector> connectors() {
        return connectors;
    }

    private void handle(final HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().replaceFirst("^/connectors/?", "").split("/");
        String name = path[0];
        String resource = name.isEmpty() ? "" : "{name}" + (path.length > 1 ? "/" + path[1] : "");
        String method = exchange.getRequestMethod();
        if (path.length > 2 || !METHODS.containsKey(resource)) {
            reply(exchange, 404, error(404, "Not found"));
        } else if (!List.of(METHODS.get(resource).split(" ")).contains(method)) {
            reply(exchange, 405, error(405, "HTTP 405 Method Not Allowed"));
        } else {
            route(exchange, method + " " + resource, name);
        }
    }

    @SuppressWarnings("unchecked")
    private void route(final HttpExchange exchange, final String route, final String name) throws IOException {
        if (route.equals("GET ")) {
            reply(exchange, 200, new ArrayList<>(connectors.keySet()));
        } else if (route.equals("POST ")) {
            Map<String, Object> request = JSON.readValue(exchange.getRequestBody(), Map.class);
            String newName = (String) request.get("name");
            Map<String, Object> config = (Map<String, Object>) request.get("config");
            // Kafka Connect validates a new config and rejects a connector class it cannot load,
            // whereas this stub stores any config as given, so names like CustomSink work here.
            if (connectors.putIfAbsent(newName, new Connector(config, "RUNNING")) != null) {
                reply(exchange, 409, error(409, "Connector " + newName + " already exists"));
            } else {
                reply(exchange, 201, info(newName, config));
            }
        } else if (route.equals("PUT {name}/config")) {
            Map<String, Object> config = JSON.readValue(exchange.getRequestBody(), Map.class);
            Connector[] old = new Connector[1];
            connectors.compute(name, (key, current) -> {
                old[0] = current;
                return new Connector(config, current == null ? "RUNNING" : current.state());
            });
            reply(exchange, old[0] == null ? 201 : 200, info(name, config));
        } else {
            Connector connector = switch (route) {
                // Kafka Connect applies a pause or resume asynchronously after its 202 reply,
                // whereas here the state changes before the reply is sent.
                case "PUT {name}/pause" -> connectors.computeIfPresent(name, (key, current) -> new Connector(current.config(), "PAUSED"));
                case "PUT {name}/resume" -> connectors.computeIfPresent(name, (key, current) -> new Connector(current.config(), "RUNNING"));
                case "DELETE {name}" -> connectors.remove(name);
                default -> connectors.get(name);
            };
            if (connector == null) {
                reply(exchange, 404, error(404, "Connector " + name + " not found"));
            } else {
                switch (route) {
                    case "GET {name}" -> reply(exchange, 200, info(name, connector.config()));
                    case "GET {name}/config" -> reply(exchange, 200, connector.config());
                    case "GET {name}/status" -> reply(exchange, 200, status(name, connector));
                    case "GET {name}/tasks" -> reply(exchange, 200, tasks(name, connector.config()));
                    case "PUT {name}/pause", "PUT {name}/resume" -> reply(exchange, 202, null);
                    default -> reply(exchange, 204, null);
                }
            }
        }
    }

    private static Map<String, Object> error(final int code, final String message) {
        return Map.of("error_code", code, "message", message);
    }

    private static Map<String, Object> info(final String name, final Map<String, Object> config) {
        return Map.of("name", name, "config", config, "type", type(config),
                "tasks", perTask(config, task -> Map.of("connector", name, "task", task)));
    }

    private Map<String, Object> status(final String name, final Connector connector) {
        String workerId = "localhost:" + port();
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("name", name);
        status.put("connector", Map.of("state", connector.state(), "worker_id", workerId));
        status.put("tasks", perTask(connector.config(),
                task -> Map.of("id", task, "state", connector.state(), "worker_id", workerId)));
        status.put("type", type(connector.config()));
        return status;
    }

    private static List<Object> tasks(final String name, final Map<String, Object> config) {
        // Each task here carries the whole connector config, whereas Kafka Connect gives each task
        // the config its connector generated for it.
        return perTask(config, task -> Map.of("id", Map.of("connector", name, "task", task), "config", config));
    }

    /**
     * One entry a task, {@code tasks.max} of them (default 1).
     */
    private static List<Object> perTask(final Map<String, Object> config, final IntFunction<Object> entry) {
        int count = Integer.parseInt(String.valueOf(config.getOrDefault("tasks.max", "1")));
        // Kafka Connect lets the connector decide how many tasks to run, up to tasks.max, whereas
        // this stub always lists exactly tasks.max of them.
        return IntStream.range(0, count).mapToObj(entry).toList();
    }

    private static String type(final Map<String, Object> config) {
        String connectorClass = String.valueOf(config.get("connector.class"));
        // Kafka Connect reports the type from the interfaces the connector class implements,
        // whereas here it is guessed from Sink or Source in the class name.
        return connectorClass.contains("Sink") ? "sink" : connectorClass.contains("Source") ? "source" : "unknown";
    }

    private static void reply(final HttpExchange exchange, final int status, final Object body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = JSON.writeValueAsBytes(body);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
