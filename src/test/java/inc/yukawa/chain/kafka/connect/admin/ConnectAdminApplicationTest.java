/*
 * Runs the whole service on a random port against one static KafkaConnectStub, so every test reads
 * and edits the same in-memory connector map. That map is emptied before each test, while the
 * Spring context and its configured connectors stay. Calls go through WebTestClient, and results
 * are checked both in the JSON answers and directly in the stub's map.
 */
package inc.yukawa.chain.kafka.connect.admin;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.endsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import inc.yukawa.chain.base.core.domain.result.EditResult;

import kafkaconnect.KafkaConnectStub;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * The service's endpoints against the Kafka Connect stand-in, with the connector of the shipped
 * application.yml and one more set here.
 *
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties =
        "chain.kafka.connect.connectors.chain-test-data.[connector.class]=org.apache.kafka.connect.file.FileStreamSourceConnector")
class ConnectAdminApplicationTest {

    /**
     * Exactly the names ConnectAdmin receives from the properties: one from application.yml and
     * one from the annotation above.
     */
    private static final Set<String> CONFIGURED = Set.of("chain-elastic-data", "chain-test-data");
    private static final String CUSTOM = "chain-custom-data";
    private static final String CLIENT_PATH = "/admin/kafka/connectors/" + CUSTOM;

    private static KafkaConnectStub stub;

    @Autowired
    private WebTestClient client;

    @Autowired
    private WebClient connectWebClient;

    @BeforeAll
    static void startStub() throws IOException {
        // Port 0 lets the system pick a free port, which is read back through port(). The stub is
        // static because it has to run before the Spring context resolves its URL.
        stub = new KafkaConnectStub(0);
    }

    @DynamicPropertySource
    static void connectUrl(final DynamicPropertyRegistry registry) {
        // The supplier is evaluated only when the context resolves the property, which happens
        // after startStub. That is how the WebClient base URL gets the stub's real port.
        registry.add("chain.kafka.connect.url", () -> "http://localhost:" + stub.port());
    }

    @BeforeEach
    void clearStub() {
        // The Spring context is shared between tests, so state is reset in the stub alone. Without
        // this, connectors left by one test would make the next test's creations fail with 409.
        stub.connectors().clear();
    }

    private static void putCustom() {
        // Writes straight into the stub, bypassing the service, so this connector exists for Kafka
        // Connect but is not among the configured ones.
        stub.connectors().put(CUSTOM, new KafkaConnectStub.Connector(Map.of("connector.class", "CustomSink"), "RUNNING"));
    }

    private WebTestClient.BodyContentSpec initConnectors(final boolean deleteConnectors) {
        return client.post().uri("/admin/connectors?deleteConnectors=" + deleteConnectors)
                .exchange()
                .expectStatus().isOk()
                .expectBody();
    }

    @Test
    void initConnectorsCreatesConfiguredOnesAndReportsExistingOnes() {
        initConnectors(false)
                .jsonPath("$.key").isEqualTo("2")
                .jsonPath("$.messages[*].level").isEqualTo(List.of("info", "info"));
        assertEquals(CONFIGURED, stub.connectors().keySet());
        // A second run without deleting hits the stub's 409 for each name. Both details are then
        // errors, with the stub's "already exists" message.
        initConnectors(false)
                .jsonPath("$.messages[*].level").isEqualTo(List.of("error", "error"))
                .jsonPath("$.messages[0].message").value(endsWith("already exists"));
    }

    @Test
    void initConnectorsTwiceDeletesBeforeCreating() {
        initConnectors(true);
        // Deletion comes first, so the repeated run reports no error detail, unlike the repeated
        // run in the test above.
        initConnectors(true)
                .jsonPath("$.key").isEqualTo("2")
                .jsonPath("$.messages[?(@.level == 'error')]").doesNotExist();
        assertEquals(CONFIGURED, stub.connectors().keySet());

        // Deletes that answer late: creation must still wait for them.
        WebClient lateDeletes = connectWebClient.mutate()
                .filter((request, next) -> request.method() == HttpMethod.DELETE
                        ? Mono.delay(Duration.ofMillis(300)).then(next.exchange(request))
                        : next.exchange(request))
                .build();
        // CUSTOM exists before this admin, whose only configured connector is CUSTOM, deletes and
        // recreates it. Each DELETE is held back 300 ms, so a create sent before its delete
        // completed would get a 409 and show up in findError.
        putCustom();
        EditResult result = new ConnectAdmin(new ConnectClientWebFlux(lateDeletes),
                Map.of(CUSTOM, Map.of("connector.class", "CustomSink"))).initConnectors(true).block();
        assertNull(result.findError());
        // The two connectors created at the start remain, because this admin knows only CUSTOM.
        assertEquals(Set.of("chain-elastic-data", "chain-test-data", CUSTOM), stub.connectors().keySet());
    }

    @Test
    void findersListConfiguredConnectorsAndNamesListAll() {
        initConnectors(false);
        putCustom();
        // The connector listing covers only configured names and leaves out CUSTOM, while the name
        // listing shows every connector in the stub.
        client.get().uri("/admin/connectors").exchange().expectBody()
                .jsonPath("$[*].name").value(containsInAnyOrder(CONFIGURED.toArray()));
        // The stub starts each created connector as RUNNING, which the status listing reflects.
        client.get().uri("/admin/connectors/status").exchange().expectBody()
                .jsonPath("$[*].name").value(containsInAnyOrder(CONFIGURED.toArray()))
                .jsonPath("$[*].connector.state").isEqualTo(List.of("RUNNING", "RUNNING"));
        client.get().uri("/admin/connectors/name").exchange().expectBody()
                .jsonPath("$").value(containsInAnyOrder("chain-elastic-data", "chain-test-data", CUSTOM));
    }

    @Test
    void deleteConnectorsDeletesConfiguredOnesOnly() {
        initConnectors(false);
        putCustom();
        // Only configured connectors are deleted, giving two info details, and CUSTOM stays in the
        // stub.
        client.delete().uri("/admin/connectors").exchange().expectBody()
                .jsonPath("$.key").isEqualTo("2")
                .jsonPath("$.messages[*].level").isEqualTo(List.of("info", "info"));
        assertEquals(Set.of(CUSTOM), stub.connectors().keySet());
    }

    @Test
    void customConnectorNeedsItsNameInTheConfig() {
        // The custom endpoint takes the connector name from the body's name entry, and the config
        // then reaches the stub.
        client.post().uri("/admin/connectors/custom").bodyValue(Map.of("name", CUSTOM, "connector.class", "CustomSink"))
                .exchange().expectBody()
                .jsonPath("$.key").isEqualTo(CUSTOM);
        assertEquals("CustomSink", stub.connectors().get(CUSTOM).config().get("connector.class"));

        stub.connectors().clear();
        // Without a name entry the call ends in a server error and nothing is created.
        client.post().uri("/admin/connectors/custom").bodyValue(Map.of("connector.class", "CustomSink"))
                .exchange().expectStatus().is5xxServerError();
        assertEquals(Set.of(), stub.connectors().keySet());
    }

    @Test
    void clientRestManagesOneConnector() {
        // tasks.max 2 makes the stub report two tasks with ids 0 and 1. The class name containing
        // Sink gives type sink.
        client.post().uri(CLIENT_PATH).bodyValue(Map.of("connector.class", "CustomSink", "tasks.max", "2"))
                .exchange().expectBody().jsonPath("$.key").isEqualTo(CUSTOM);
        client.get().uri(CLIENT_PATH).exchange().expectBody()
                .jsonPath("$.name").isEqualTo(CUSTOM)
                .jsonPath("$.type").isEqualTo("sink");
        client.get().uri(CLIENT_PATH + "/config").exchange().expectBody()
                .jsonPath("$['tasks.max']").isEqualTo("2");
        client.get().uri(CLIENT_PATH + "/tasks").exchange().expectBody()
                .jsonPath("$[*].id.task").isEqualTo(List.of(0, 1));

        // Pause and resume change the state the stub holds, which is seen through the status
        // endpoint and in the map.
        client.put().uri(CLIENT_PATH + "/pause").exchange().expectBody().jsonPath("$.key").isEqualTo(CUSTOM);
        client.get().uri(CLIENT_PATH + "/status").exchange().expectBody()
                .jsonPath("$.connector.state").isEqualTo("PAUSED");
        client.put().uri(CLIENT_PATH + "/resume").exchange().expectBody().jsonPath("$.key").isEqualTo(CUSTOM);
        assertEquals("RUNNING", stub.connectors().get(CUSTOM).state());

        client.delete().uri(CLIENT_PATH).exchange().expectBody().jsonPath("$.key").isEqualTo(CUSTOM);
        assertEquals(Set.of(), stub.connectors().keySet());
        // Once the connector is deleted, delete, pause and resume still answer with a body: no
        // key, and an error detail whose code is the stub's 404.
        for (String edit : List.of("", "/pause", "/resume")) {
            (edit.isEmpty() ? client.delete().uri(CLIENT_PATH) : client.put().uri(CLIENT_PATH + edit))
                    .exchange().expectBody()
                    .jsonPath("$.key").doesNotExist()
                    .jsonPath("$.messages[0].level").isEqualTo("error")
                    .jsonPath("$.messages[0].code").isEqualTo("404");
        }
        // A read of the missing connector has no EditResult to carry the 404, so it ends as a
        // server error instead.
        client.get().uri(CLIENT_PATH).exchange().expectStatus().is5xxServerError();
    }

    @Test
    void updateConnectorUpdatesOrCreates() {
        putCustom();
        // Updating an existing connector replaces its config, here tasks.max 3, and reports no
        // messages.
        client.put().uri(CLIENT_PATH).bodyValue(Map.of("connector.class", "CustomSink", "tasks.max", "3"))
                .exchange().expectBody()
                .jsonPath("$.key").isEqualTo(CUSTOM)
                .jsonPath("$.messages").isEmpty();
        client.get().uri(CLIENT_PATH + "/config").exchange().expectBody()
                .jsonPath("$['tasks.max']").isEqualTo("3");

        // A PUT for an unknown name creates the connector, with the stub answering 201.
        client.put().uri("/admin/kafka/connectors/chain-new-data").bodyValue(Map.of("connector.class", "NewSource"))
                .exchange().expectBody().jsonPath("$.key").isEqualTo("chain-new-data");
        assertEquals(Set.of(CUSTOM, "chain-new-data"), stub.connectors().keySet());
    }

    @Test
    void restartConnectorRestartsKnownOnesOnly() {
        putCustom();
        // A known connector restarts with no messages; an unknown one yields an error detail coded
        // 404.
        client.put().uri(CLIENT_PATH + "/restart").exchange().expectBody()
                .jsonPath("$.key").isEqualTo(CUSTOM)
                .jsonPath("$.messages").isEmpty();
        client.put().uri("/admin/kafka/connectors/chain-unknown-data/restart").exchange().expectBody()
                .jsonPath("$.messages[0].level").isEqualTo("error")
                .jsonPath("$.messages[0].code").isEqualTo("404");
    }

    @Test
    void apiDocsListTheOperationsWithTheSampleConfig() {
        // The OpenAPI document tags each path with the name of the class serving it, and gives the
        // custom request body an example named chain-elastic-data.
        client.get().uri("/v3/api-docs").exchange().expectBody()
                .jsonPath("$.paths['/admin/connectors'].post.tags[0]").isEqualTo("ConnectAdmin")
                .jsonPath("$.paths['/admin/kafka/connectors/{name}/restart'].put.tags[0]").isEqualTo("ConnectClientRest")
                .jsonPath("$.paths['/admin/connectors/custom'].post.requestBody.content['application/json'].example.name")
                .isEqualTo("chain-elastic-data");
    }
}
