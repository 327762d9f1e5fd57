/*
 * Drives a fixed set of Kafka Connect connectors, held as a map from connector name to config,
 * through a ConnectClient. Reads fan out one client call per map key. deleteConnectors and
 * createConnectors fan out the same way, then fold each per-connector EditResult into one summary
 * whose key is the number of results. initConnectors chains the two, deleting first only when
 * asked, and customConnector skips the map to create a single connector from a config the caller
 * supplies.
 */
package inc.yukawa.chain.kafka.connect.admin;

import inc.yukawa.chain.base.core.domain.result.EditResult;
import inc.yukawa.chain.base.core.domain.result.ResultDetail;

import java.util.Map;
import java.util.Objects;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Admin service depending on KafkaConnect REST interfaces.
 *
 */
public class ConnectAdmin {

    private final ConnectClient connectClient;
    /**
     * Connector name mapped to the config sent on creation; reads and deletes use only the keys.
     */
    private final Map<String, Map<String, Object>> connectors;

    public ConnectAdmin(final ConnectClient connectClient, final Map<String, Map<String, Object>> connectors) {
        this.connectClient = connectClient;
        this.connectors = connectors;
    }

    public Flux<String> findConnectorNames() {
        return connectClient.findConnectorNames();
    }

    public Flux<Map<String, Object>> findConnectorStatus() {
        // flatMap subscribes to every status call at once, so maps arrive in completion order
        // rather than key order, and an error from any call ends the Flux with that error.
        return Flux.fromIterable(connectors.keySet())
                .flatMap(connectClient::loadConnectorStatus);
    }

    public Flux<Map<String, Object>> findConnectors() {
        return Flux.fromIterable(connectors.keySet())
                .flatMap(connectClient::loadConnector);
    }

    public Mono<EditResult> deleteConnectors() {
        return Flux.fromIterable(connectors.entrySet())
                .flatMap(entry -> connectClient.deleteConnector(entry.getKey()))
                .map(editResult -> {
                    // Each client result becomes exactly one detail: its error if findError
                    // returns one, otherwise an info detail naming the deleted connector.
                    ResultDetail error = editResult.findError();
                    return Objects.requireNonNullElseGet(error,
                            () -> ResultDetail.info("Deleted " + editResult.getKey(), "DELETE", editResult.getKey()));
                })
                .collectList()
                .map(details -> {
                    EditResult result = new EditResult("deleteConnectors", String.class);
                    // The key is the count of collected details, so three configured connectors
                    // give "3" whether or not each delete succeeded.
                    result.setKey("" + details.size());
                    result.addMessages(details);
                    return result;
                });
    }

    public Mono<EditResult> createConnectors() {
        return Flux.fromIterable(connectors.entrySet())
                .flatMap(entry -> connectClient.createConnector(entry.getKey(), entry.getValue()))
                .map(editResult -> {
                    ResultDetail error = editResult.findError();
                    return Objects.requireNonNullElseGet(error,
                            () -> ResultDetail.info("Created " + editResult.getKey(), "OK", editResult.getKey()));
                })
                .collectList()
                .map(details -> {
                    EditResult result = new EditResult("createConnectors", String.class);
                    result.setKey("" + details.size());
                    result.addMessages(details);
                    return result;
                });
    }

    public Mono<EditResult> initConnectors(final boolean delete) {
        // Captured when initConnectors is called, so took spans from building the pipeline to the
        // merged result.
        final long started = System.currentTimeMillis();
        Mono<EditResult> deleteResult;
        if (delete)
            deleteResult = deleteConnectors();
        else
            deleteResult = Mono.just(new EditResult());
        // zipWhen subscribes to creation only once deletion has finished.
        return deleteResult
                .zipWhen(deleted -> createConnectors())
                .map(zip -> {
                    // Both summaries are merged; when delete is false the first is an empty
                    // EditResult, and the key is always the creation count.
                    EditResult initResult = new EditResult("initConnectors", String.class);
                    initResult.merge(zip.getT1());
                    initResult.merge(zip.getT2());
                    initResult.setKey(zip.getT2().getKey());
                    initResult.setTook(System.currentTimeMillis() - started);
                    return initResult;
                });
    }

    public Mono<EditResult> customConnector(final Map<String, Object> config) {
        String name = (String) config.get("name");
        // A missing or empty name throws here before any Mono exists, so callers get the exception
        // directly rather than as an error signal; the whole config, name entry included, is sent
        // as the connector config.
        if (name == null || name.isEmpty())
            throw new IllegalArgumentException("Connector name not specified");
        return connectClient.createConnector(name, config);
    }

}
