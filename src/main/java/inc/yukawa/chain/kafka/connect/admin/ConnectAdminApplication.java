package inc.yukawa.chain.kafka.connect.admin;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.core.ResolvableType;
import org.springframework.core.env.Environment;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Starts the admin service against the Kafka Connect REST API at {@code chain.kafka.connect.url}, with
 * the connectors configured under {@code chain.kafka.connect.connectors.<connector name>.<config key>}.
 *
 */
@SpringBootApplication
public class ConnectAdminApplication {

    public static void main(final String[] args) {
        SpringApplication.run(ConnectAdminApplication.class, args);
    }

    @Bean
    public WebClient connectWebClient(final WebClient.Builder builder,
                                      @Value("${chain.kafka.connect.url:http://localhost:8083}") final String url) {
        return builder.baseUrl(url).build();
    }

    @Bean
    public ConnectClient connectClient(final WebClient connectWebClient) {
        return new ConnectClientWebFlux(connectWebClient);
    }

    @Bean
    public ConnectAdmin connectAdmin(final ConnectClient connectClient, final Environment environment) {
        // The nested generic Map<String, Map<String, Object>> has no class literal, so it is
        // assembled from ResolvableType parts. The outer key is the connector name and the inner
        // map is its config.
        ResolvableType configType = ResolvableType.forClassWithGenerics(Map.class, String.class, Object.class);
        Bindable<Map<String, Map<String, Object>>> connectorsType = Bindable.of(
                ResolvableType.forClassWithGenerics(Map.class, ResolvableType.forClass(String.class), configType));
        // For example, chain.kafka.connect.connectors.chain-test-data.[connector.class]=X binds to
        // {chain-test-data={connector.class=X}}, because the brackets keep the dot inside the key.
        // When nothing is set under the prefix, binding is unbound and an empty map is passed.
        return new ConnectAdmin(connectClient, Binder.get(environment)
                .bind("chain.kafka.connect.connectors", connectorsType)
                .orElseGet(Map::of));
    }
}
