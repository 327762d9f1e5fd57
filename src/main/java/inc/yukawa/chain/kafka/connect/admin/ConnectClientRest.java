/*
 * Passes single-connector operations straight through to ConnectClient under
 * /admin/kafka/connectors, one handler per client call, taking the connector name from the path.
 * Reads return the decoded Kafka Connect JSON as maps. Writes return the EditResult the client
 * builds, so the client implementation decides how success and failure are reported. Unlike the
 * bulk endpoints under /admin/connectors, nothing here consults the configured connector map, so
 * any name the Connect server knows can be addressed.
 */
package inc.yukawa.chain.kafka.connect.admin;

import inc.yukawa.chain.base.core.domain.result.EditResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * REST service for KafkaConnect REST APIs.
 *
 */
@RestController
@Tag(name = "ConnectClientRest")
@RequestMapping(value = "/admin/kafka/connectors", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.TEXT_XML_VALUE})
public class ConnectClientRest {

    // The injected client is the only state; each handler forwards to it without changing the
    // arguments.
    private final ConnectClient connectClient;

    public ConnectClientRest(final ConnectClient connectClient) {
        this.connectClient = connectClient;
    }

    // The Parameter example only fills the OpenAPI docs; any path value is forwarded as given.
    @GetMapping(path = "{name}")
    @Operation(summary = "loadConnector", description = "load connector")
    public Mono<Map<String, Object>> loadConnector(@PathVariable("name")
                                                   @Parameter(example = "chain-console-elastic-data")
                                                   final String name) {
        return connectClient.loadConnector(name);
    }

    // Returns only the connector's config map, without status or task details.
    @GetMapping(path = "{name}/config")
    @Operation(summary = "loadConnectorConfig", description = "load connector config")
    public Mono<Map<String, Object>> loadConnectorConfig(@PathVariable("name")
                                                         @Parameter(example = "chain-console-elastic-data")
                                                         final String name) {
        return connectClient.loadConnectorConfig(name);
    }

    // The same status call that ConnectAdmin repeats for each configured connector, here for one
    // name.
    @GetMapping(path = "{name}/status")
    @Operation(summary = "loadConnectorStatus", description = "load connector status")
    public Mono<Map<String, Object>> loadConnectorStatus(@PathVariable("name")
                                                         @Parameter(example = "chain-console-elastic-data")
                                                         final String name) {
        return connectClient.loadConnectorStatus(name);
    }

    // Tasks come back as a Flux with one map per task.
    @GetMapping(path = "{name}/tasks")
    @Operation(summary = "findConnectorTasks", description = "find connector tasks")
    public Flux<Map<String, Object>> findConnectorTasks(@PathVariable("name")
                                                        @Parameter(example = "chain-console-elastic-data")
                                                        final String name) {
        return connectClient.findConnectorTasks(name);
    }

    // The name comes from the path and the body is only the config; the client wraps the two into
    // the creation request, whereas the custom endpoint reads the name out of the body.
    @PostMapping(path = "{name}")
    @Operation(summary = "createConnector", description = "create connector")
    public Mono<EditResult> createConnector(@PathVariable("name")
                                            @Parameter(example = "chain-console-elastic-data")
                                            final String name, @RequestBody final Map<String, Object> config) {
        return connectClient.createConnector(name, config);
    }

    // PUT sends the body as the connector's full config under the given name.
    @PutMapping(path = "{name}")
    @Operation(summary = "updateConnector", description = "update connector")
    public Mono<EditResult> updateConnector(@PathVariable("name")
                                            @Parameter(example = "chain-console-elastic-data")
                                            final String name, @RequestBody final Map<String, Object> config) {
        return connectClient.updateConnector(name, config);
    }

    // Pause, resume and restart take no body; with ConnectClientWebFlux each result carries the
    // name as key on success, or an error detail with the HTTP status otherwise.
    @PutMapping(path = "{name}/pause")
    @Operation(summary = "pauseConnector", description = "pause connector")
    public Mono<EditResult> pauseConnector(@PathVariable("name")
                                           @Parameter(example = "chain-console-elastic-data")
                                           final String name) {
        return connectClient.pauseConnector(name);
    }

    @PutMapping(path = "{name}/resume")
    @Operation(summary = "resumeConnector", description = "resume connector")
    public Mono<EditResult> resumeConnector(@PathVariable("name")
                                            @Parameter(example = "chain-console-elastic-data")
                                            final String name) {
        return connectClient.resumeConnector(name);
    }

    @PutMapping(path = "{name}/restart")
    @Operation(summary = "restartConnector", description = "restart connector")
    public Mono<EditResult> restartConnector(@PathVariable("name")
                                             @Parameter(example = "chain-console-elastic-data")
                                             final String name) {
        return connectClient.restartConnector(name);
    }

    // Deletes one connector by name, whether or not it appears in the configured map.
    @DeleteMapping(path = "{name}")
    @Operation(summary = "deleteConnector", description = "delete connector")
    public Mono<EditResult> deleteConnector(@PathVariable("name")
                                            @Parameter(example = "chain-console-elastic-data")
                                            final String name) {
        return connectClient.deleteConnector(name);
    }


}
