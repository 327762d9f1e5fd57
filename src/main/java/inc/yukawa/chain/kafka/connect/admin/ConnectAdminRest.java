/*
 * Exposes ConnectAdmin's bulk operations over HTTP under /admin/connectors, answering in JSON or
 * text XML. Each handler delegates straight to the matching ConnectAdmin method and returns its
 * Flux or Mono unchanged. Only the write handlers log, at debug level. OpenAPI annotations supply
 * the summaries and a sample request body.
 */
package inc.yukawa.chain.kafka.connect.admin;

import inc.yukawa.chain.base.core.domain.result.EditResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * REST services present Connectors via KafkaConnect REST interfaces
 * similar to ConnectAdmin.
 *
 */
@RestController
@Tag(name = "ConnectAdmin")
@RequestMapping(value = "/admin/connectors", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.TEXT_XML_VALUE})
public class ConnectAdminRest {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectAdminRest.class);

    // Holds the configured connector map, so every bulk endpoint here acts only on those
    // connectors.
    private final ConnectAdmin connectAdmin;

    // Used only as the OpenAPI example body for the custom endpoint; nothing reads it at runtime,
    // and its name entry is the field customConnector requires.
    private static final String SAMPLE_CONNECTOR_CONFIG = """
            {
                  "connector.class": "io.confluent.connect.elasticsearch.ElasticsearchSinkConnector",
                  "type.name": "_doc",
                  "errors.log.include.messages": "true",
                  "behavior.on.null.values": "delete",
                  "topics": "",
                  "tasks.max": "2",
                  "connection.timeout.ms": "5000",
                  "max.retries": "100000",
                  "key.ignore": "false",
                  "topics.regex": "chain-.*-data",
                  "schema.ignore": "true",
                  "behavior.on.malformed.documents": "warn",
                  "key.converter.schemas.enable": "false",
                  "name": "chain-elastic-data",
                  "value.converter.schemas.enable": "false",
                  "connection.url": "http://elastic:9200",
                  "value.converter": "org.apache.kafka.connect.json.JsonConverter",
                  "errors.log.enable": "false",
                  "read.timeout.ms": "10000"
                }""";

    public ConnectAdminRest(final ConnectAdmin connectAdmin) {
        this.connectAdmin = connectAdmin;
    }

    // GET on the base path loads the details of each configured connector, in completion order.
    @GetMapping
    @Operation(summary = "findConnectors", description = "find connectors")
    public Flux<Map<String, Object>> findConnectors() {
        return connectAdmin.findConnectors();
    }

    // GET name lists whatever names the Connect server reports, not only the configured ones,
    // because ConnectAdmin passes this call straight to the client.
    @GetMapping("name")
    @Operation(summary = "findConnectorNames", description = "find connector names")
    public Flux<String> findConnectorNames() {
        return connectAdmin.findConnectorNames();
    }

    @GetMapping("status")
    @Operation(summary = "findConnectorStatus", description = "find connector status")
    public Flux<Map<String, Object>> findConnectorStatus() {
        return connectAdmin.findConnectorStatus();
    }

    // POST on the base path recreates all configured connectors; deleteConnectors defaults to
    // true, so a bare POST deletes each one before creating it again, while false skips the
    // deletion step and only creates.
    @PostMapping
    @Operation(summary = "initConnectors", description = "setup connector(s)")
    public Mono<EditResult> initConnectors(@RequestParam(name = "deleteConnectors", defaultValue = "true")
                                           final boolean deleteConnectors) {
        LOG.debug("initElasticConnector with deleteConnectors={}", deleteConnectors);
        return connectAdmin.initConnectors(deleteConnectors);
    }

    // DELETE on the base path removes every configured connector and returns one summary whose key
    // is the number of per-connector results.
    @DeleteMapping
    @Operation(summary = "deleteConnectors", description = "delete connectors")
    public Mono<EditResult> deleteConnectors() {
        LOG.debug("deleteElasticConnectors");
        return connectAdmin.deleteConnectors();
    }

    // POST /custom creates one connector from the request body alone; the body must hold a
    // non-empty name entry, otherwise ConnectAdmin throws IllegalArgumentException before any
    // remote call is made.
    @PostMapping("/custom")
    @Operation(summary = "customConnector", description = "create custom connector")
    public Mono<EditResult> customConnector(@RequestBody
                                            @io.swagger.v3.oas.annotations.parameters.RequestBody(
                                                    content = @Content(
                                                            mediaType = MediaType.APPLICATION_JSON_VALUE,
                                                            examples = {@ExampleObject(SAMPLE_CONNECTOR_CONFIG)}
                                                    )
                                            )
                                            final Map<String, Object> config) {
        LOG.debug("initElasticConnector with customConnector config={}", config);
        return connectAdmin.customConnector(config);
    }

}
