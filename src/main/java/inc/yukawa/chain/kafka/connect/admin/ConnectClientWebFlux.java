/*
 * Implements ConnectClient by calling the Kafka Connect REST API through the injected WebClient,
 * with every path relative to its base URL. Read calls keep retrieve's default handling, so an
 * HTTP error status arrives as an error signal. Write calls register onStatus handlers that return
 * an empty Mono, which makes WebClient treat error statuses as normal responses. Their status is
 * then inspected and turned into an EditResult that holds either the connector name as key or an
 * error detail. createConnector and updateConnector share editResult for that conversion and also
 * record the elapsed time.
 */
package inc.yukawa.chain.kafka.connect.admin;

import inc.yukawa.chain.base.core.domain.result.EditResult;
import inc.yukawa.chain.base.core.domain.result.ResultDetail;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Low-level client interface implementation with WebFlux WebClient.
 *
 */
public class ConnectClientWebFlux implements ConnectClient {

    private static final Logger log = LoggerFactory.getLogger(ConnectClientWebFlux.class);

    private final WebClient webClient;

    public ConnectClientWebFlux(final WebClient webClient) {
        this.webClient = webClient;
    }

    @Override
    public Flux<String> findConnectorNames() {
        // Lists every connector the server holds, not just configured ones.
        return webClient.get()
                .uri("/connectors")
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .bodyToFlux(String.class);
    }

    @Override
    public Mono<Map<String, Object>> loadConnector(final String name) {
        // The JSON object is decoded into a map, with nested objects as nested values; an error
        // status such as 404 for an unknown name becomes an error signal, since no onStatus
        // handler is set.
        return webClient.get()
                .uri("/connectors/{name}", name)
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .bodyToMono(ParameterizedTypeReference.forType(Map.class));
    }

    @Override
    public Mono<Map<String, Object>> loadConnectorConfig(final String name) {
        return webClient.get()
                .uri("/connectors/{name}/config", name)
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .bodyToMono(ParameterizedTypeReference.forType(Map.class));
    }

    @Override
    public Mono<Map<String, Object>> loadConnectorStatus(final String name) {
        return webClient.get()
                .uri("/connectors/{name}/status", name)
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .bodyToMono(ParameterizedTypeReference.forType(Map.class));
    }

    @Override
    public Flux<Map<String, Object>> findConnectorTasks(final String name) {
        // The tasks JSON array is decoded element by element, giving one map per task.
        return webClient.get()
                .uri("/connectors/{name}/tasks", name)
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .bodyToFlux(ParameterizedTypeReference.forType(Map.class));
    }

    @Override
    public Mono<EditResult> createConnector(final String name, final Map<String, Object> config) {
        log.debug("createConnector: {} {}", name, config);
        // Kafka Connect's create endpoint expects name and config as sibling fields, for example
        // {"name": "a", "config": {...}}.
        Map<String, Object> req = new HashMap<>();
        req.put("name", name);
        req.put("config", config);
        // Taken at call time, before subscription, so took also includes any delay before the
        // request is actually sent.
        final long started = System.currentTimeMillis();
        return webClient.post()
                .uri("/connectors")
                .accept(MediaType.APPLICATION_JSON)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(req)
                .retrieve()
                .onStatus(HttpStatusCode::isError, response -> Mono.empty())
                .toEntity(Map.class)
                .map(entity -> editResult("createConnector", entity, name, started));
    }

    @Override
    public Mono<EditResult> updateConnector(final String name, final Map<String, Object> config) {
        log.debug("updateConnector: {} {}", name, config);
        // Kafka Connect expects the config map itself as the body; it answers 201 when the
        // connector is created by the call, 200 when it is updated.
        final long started = System.currentTimeMillis();
        // Same error suppression and result conversion as createConnector, so a 201 and a 200 both
        // set the key to the name.
        return webClient.put()
                .uri("/connectors/{name}/config", name)
                .accept(MediaType.APPLICATION_JSON)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(config)
                .retrieve()
                .onStatus(HttpStatusCode::isError, response -> Mono.empty())
                .toEntity(Map.class)
                .map(entity -> editResult("updateConnector", entity, name, started));
    }

    /**
     * Turns a response entity into an EditResult. A null body gives an error detail with the
     * status code; an error status with a body uses the body's message field; anything else sets
     * the key to the name. For example, a 409 whose body has a message yields one error detail
     * with code 409 and no key, which ConnectAdmin then reports in place of an info detail.
     */
    private static EditResult editResult(final String operation, final ResponseEntity<Map> entity, final String name,
                                         final long started) {
        Map<String, Object> body = entity.getBody();
        log.trace("{}: entity {}", operation, body);
        EditResult result = new EditResult(operation, String.class);
        if (body == null) {
            // Checked first, so an error response without a body still reports its status instead
            // of reaching body.get.
            result.addMessage(ResultDetail.error("no response.body", entity.getStatusCode().value(), name));
        } else if (entity.getStatusCode().isError()) {
            result.addMessage(ResultDetail.error(body.get("message"), entity.getStatusCode().value(), name));
        } else {
            result.setKey(name);
        }
        result.setTook(System.currentTimeMillis() - started);
        return result;
    }

    @Override
    public Mono<EditResult> deleteConnector(final String name) {
        log.debug("deleteConnector: {}", name);
        // toBodilessEntity discards any response body, so the error detail carries the
        // HttpStatusCode itself as its message plus its numeric value, with no server text.
        return webClient.delete()
                .uri("/connectors/{name}", name)
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .onStatus(HttpStatusCode::isError, response -> Mono.empty())
                .toBodilessEntity()
                .map(response -> {
                    // A new result for each response; unlike create and update, no took is
                    // recorded here or in pause, restart and resume.
                    EditResult result = new EditResult("deleteConnector", String.class);
                    HttpStatusCode status = response.getStatusCode();
                    if (status.isError()) {
                        result.addMessage(ResultDetail.error(status, status.value(), name));
                    } else {
                        result.setKey(name);
                    }
                    return result;
                });
    }

    @Override
    public Mono<EditResult> pauseConnector(final String name) {
        // Same status handling as deleteConnector, sent as a PUT to /pause.
        return webClient.put()
                .uri("/connectors/{name}/pause", name)
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .onStatus(HttpStatusCode::isError, response -> Mono.empty())
                .toBodilessEntity()
                .map(response -> {
                    EditResult result = new EditResult("pauseConnector", String.class);
                    HttpStatusCode status = response.getStatusCode();
                    if (status.isError()) {
                        result.addMessage(ResultDetail.error(status, status.value(), name));
                    } else {
                        result.setKey(name);
                    }
                    return result;
                });
    }

    @Override
    public Mono<EditResult> restartConnector(final String name) {
        // Sent as POST to /restart, as Kafka Connect expects, with the same status handling as pause.
        return webClient.post()
                .uri("/connectors/{name}/restart", name)
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .onStatus(HttpStatusCode::isError, response -> Mono.empty())
                .toBodilessEntity()
                .map(response -> {
                    EditResult result = new EditResult("restartConnector", String.class);
                    HttpStatusCode status = response.getStatusCode();
                    if (status.isError()) {
                        result.addMessage(ResultDetail.error(status, status.value(), name));
                    } else {
                        result.setKey(name);
                    }
                    return result;
                });
    }

    @Override
    public Mono<EditResult> resumeConnector(final String name) {
        // Mirrors pauseConnector against /resume.
        return webClient.put()
                .uri("/connectors/{name}/resume", name)
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .onStatus(HttpStatusCode::isError, response -> Mono.empty())
                .toBodilessEntity()
                .map(response -> {
                    EditResult result = new EditResult("resumeConnector", String.class);
                    HttpStatusCode status = response.getStatusCode();
                    if (status.isError()) {
                        result.addMessage(ResultDetail.error(status, status.value(), name));
                    } else {
                        result.setKey(name);
                    }
                    return result;
                });
    }
}
