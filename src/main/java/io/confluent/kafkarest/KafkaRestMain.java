/*
 * Starts the REST service on Jetty with Jersey. main loads a properties file named by the first
 * argument, and start builds the Kafka clients and the resource config from it. One properties set
 * serves both Kafka clients, minus the listeners key, which instead gives the server's URI. start
 * creates the shared state once: an Admin-backed TopicManager, a SimpleConsumeManager and an
 * ObjectMapper, all bound for injection into SimpleConsumeAction. Any WebApplicationException
 * leaves as a JSON error body through the mapper at the end of the file.
 */
package io.confluent.kafkarest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import io.confluent.kafkarest.controllers.SimpleConsumeManager;
import io.confluent.kafkarest.controllers.SimpleConsumeManagerImpl;
import io.confluent.kafkarest.controllers.TopicManager;
import io.confluent.kafkarest.controllers.TopicManagerImpl;
import io.confluent.kafkarest.resources.v3.SimpleConsumeAction;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.kafka.clients.admin.Admin;
import org.eclipse.jetty.server.Server;
import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.jetty.JettyHttpContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Starts the service: reads the properties file named on the command line, with the Kafka
 * cluster's bootstrap.servers and the HTTP listeners, and serves the v3 resources there.
 */
public final class KafkaRestMain {

  public static final String LISTENERS_CONFIG = "listeners";

  private KafkaRestMain() {}

  public static void main(String[] args) throws IOException {
    Properties config = new Properties();
    // args[0] must name a readable file; with no argument the array access throws before anything
    // starts.
    try (InputStream in = Files.newInputStream(Paths.get(args[0]))) {
      config.load(in);
    }
    start(config);
  }

  /**
   * The ObjectMapper that reads and writes the entities.
   */
  public static ObjectMapper objectMapper() {
    // Jdk8Module handles Optional and GuavaModule handles Guava types such as the ImmutableList
    // fields of the entities.
    return new ObjectMapper().registerModule(new Jdk8Module()).registerModule(new GuavaModule());
  }

  public static Server start(Properties config) {
    Properties kafkaConfig = new Properties();
    kafkaConfig.putAll(config);
    // listeners is a setting of this service, not of Kafka, so it is removed before the Admin and
    // consumer clients get the properties.
    kafkaConfig.remove(LISTENERS_CONFIG);
    TopicManager topicManager = new TopicManagerImpl(Admin.create(kafkaConfig));
    SimpleConsumeManager simpleConsumeManager = new SimpleConsumeManagerImpl(kafkaConfig);
    ObjectMapper objectMapper = objectMapper();

    ResourceConfig application = new ResourceConfig()
        .register(SimpleConsumeAction.class)
        .register(new ContextResolver<ObjectMapper>() {
          @Override
          public ObjectMapper getContext(Class<?> type) {
            // Every type gets the same mapper, so reading requests and writing responses share its
            // modules.
            return objectMapper;
          }
        })
        .register(new WebApplicationExceptionMapper())
        .register(new AbstractBinder() {
          @Override
          protected void configure() {
            // Binds the single instances made above, so every request shares one Admin client and
            // one consume manager.
            bind(topicManager).to(TopicManager.class);
            bind(simpleConsumeManager).to(SimpleConsumeManager.class);
          }
        });
    // createServer also starts the server; the returned Server is how a caller stops it.
    // URI.create fails when listeners is missing.
    return JettyHttpContainerFactory.createServer(
        URI.create(config.getProperty(LISTENERS_CONFIG)), application);
  }

  /**
   * Answers a rejected request with its status and the message that the code wrote.
   */
  static final class WebApplicationExceptionMapper
      implements ExceptionMapper<WebApplicationException> {

    @Override
    public Response toResponse(WebApplicationException exception) {
      // The status comes from the exception's own response, e.g. 404 for
      // Errors.topicNotFoundException, giving {"error_code":404,"message":"HTTP 404 Topic not
      // found."}-style bodies; String.valueOf is needed because Map.of rejects a null message.
      int status = exception.getResponse().getStatus();
      return Response.status(status)
          .type(MediaType.APPLICATION_JSON)
          .entity(Map.of("error_code", status, "message", String.valueOf(exception.getMessage())))
          .build();
    }
  }
}
