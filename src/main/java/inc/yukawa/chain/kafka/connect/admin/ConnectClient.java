/*
 * Declares the calls on Kafka Connect connectors, addressed by name, that the service builds on.
 * Reads hand back the REST answers as names or JSON-like maps, and edits report through an
 * EditResult. ConnectAdminApplication supplies ConnectClientWebFlux over its WebClient as the
 * implementation.
 */
package inc.yukawa.chain.kafka.connect.admin;

import inc.yukawa.chain.base.core.domain.result.EditResult;

import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Low-level client interface of the KafkaConnect REST APIs.
 *
 */
public interface ConnectClient {

    Flux<String> findConnectorNames();

    Mono<Map<String, Object>> loadConnector(String name);

    Mono<Map<String, Object>> loadConnectorConfig(String name);

    Mono<Map<String, Object>> loadConnectorStatus(String name);

    Flux<Map<String, Object>> findConnectorTasks(String name);

    Mono<EditResult> createConnector(String name, Map<String, Object> config);

    Mono<EditResult> updateConnector(String name, Map<String, Object> config);

    Mono<EditResult> deleteConnector(String name);

    Mono<EditResult> pauseConnector(String name);

    Mono<EditResult> restartConnector(String name);

    Mono<EditResult> resumeConnector(String name);
}
