/*
 * Starts the REST service in-process and tests its internal v3 record-consume endpoints end to end
 * over HTTP. setUp creates a uniquely named two-partition topic through the Admin client, produces
 * five timestamped records, and builds topicUrl from the server's bound port and the broker's
 * cluster id. All tests share that one server and topic. Each test sends requests through call,
 * which checks the status code and parses the JSON body, then asserts on offsets, record values
 * and error messages.
 */
package io.confluent.kafkarest.resources.v3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.kafkarest.KafkaRestMain;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the service against the local broker that the build starts, on a topic of two partitions:
 * partition 0 holds 3 records and partition 1 holds 2, one second apart from BASE_TIME.
 */
class SimpleConsumeActionTest {

  private static final String BOOTSTRAP_SERVERS = "localhost:9092";
  /**
   * Records sit at BASE_TIME plus 0 to 2 seconds, so every record timestamp lies in the past.
   */
  private static final long BASE_TIME = System.currentTimeMillis() - 60_000;
  private static final ObjectMapper MAPPER = KafkaRestMain.objectMapper();
  private static final HttpClient HTTP = HttpClient.newHttpClient();

  private static Server server;
  private static String topicUrl;

  @BeforeAll
  static void setUp() throws Exception {
    Properties config = new Properties();
    config.setProperty("bootstrap.servers", BOOTSTRAP_SERVERS);
    // Port 0 lets the OS choose a free port; the chosen port is read back from the first connector
    // when topicUrl is built.
    config.setProperty(KafkaRestMain.LISTENERS_CONFIG, "http://localhost:0");
    server = KafkaRestMain.start(config);
    String topic = "simple-consume-" + UUID.randomUUID();
    String clusterId;
    try (Admin admin = Admin.create(Map.of("bootstrap.servers", BOOTSTRAP_SERVERS))) {
      clusterId = admin.describeCluster().clusterId().get();
      // Waiting on all() makes sure the topic exists before any record is produced to it.
      admin.createTopics(List.of(new NewTopic(topic, 2, (short) 1))).all().get();
    }
    try (KafkaProducer<String, String> producer = new KafkaProducer<>(
        Map.of("bootstrap.servers", BOOTSTRAP_SERVERS),
        new StringSerializer(), new StringSerializer())) {
      send(producer, topic, 0, 0, "k0", "text value");
      // A key that is JSON text must come back as a plain string, and the record at offset 2 has a
      // null key.
      send(producer, topic, 0, 1, "{\"id\":1}", "{\"a\":[1,2]}");
      send(producer, topic, 0, 2, null, "v2");
      send(producer, topic, 1, 0, "k1", "one");
      send(producer, topic, 1, 1, "k2", "two");
    }
    topicUrl = String.format("http://localhost:%d/v3/clusters/%s/internal/topics/%s",
        ((ServerConnector) server.getConnectors()[0]).getLocalPort(), clusterId, topic);
  }

  @AfterAll
  static void tearDown() throws Exception {
    server.stop();
  }

  private static void send(KafkaProducer<String, String> producer, String topic, int partition,
      int second, String key, String value) throws Exception {
    // Blocking on each send makes offsets follow call order, so partition 0 holds offsets 0 to 2
    // and partition 1 holds offsets 0 and 1.
    producer.send(new ProducerRecord<>(topic, partition, BASE_TIME + second * 1000L, key, value))
        .get();
  }

  private static JsonNode call(int expectedStatus, String method, String url, String body)
      throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create(url))
        .header("Content-Type", "application/json")
        .method(method, body == null
            ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
        .build();
    HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    // The response body is the failure message, and every response, errors included, must be JSON
    // for readTree to succeed.
    assertEquals(expectedStatus, response.statusCode(), response.body());
    return MAPPER.readTree(response.body());
  }

  private static JsonNode get(String path) throws Exception {
    return call(200, "GET", topicUrl + path, null);
  }

  private static List<String> values(JsonNode records) {
    List<String> values = new ArrayList<>();
    // asText turns a JSON null value into the string "null", so dropped values would show up as
    // "null" here.
    records.forEach(record -> values.add(record.get("value").asText()));
    return values;
  }

  @Test
  void consumeFromPartitionGivesItsRecordsAndNextOffset() throws Exception {
    JsonNode data = get("/partitions/0/records?from_beginning=true").get("partition_data");

    // next_offset is one past the last record read: partition 0's last offset is 2, so 3.
    assertEquals(3, data.get("next_offset").asLong());
    JsonNode records = data.get("records");
    assertEquals(List.of("text value", "{\"a\":[1,2]}", "v2"), values(records));
    assertEquals("{\"id\":1}", records.get(1).get("key").textValue());
    assertTrue(records.get(2).get("key").isNull());
    assertEquals(BASE_TIME + 1000, records.get(1).get("timestamp").asLong());
  }

  @Test
  void consumeDropsAValueLargerThanMessageMaxBytes() throws Exception {
    // message_max_bytes=5 keeps the 2-byte key "k0" and drops the 10-byte value "text value".
    JsonNode record = get("/partitions/0/records?offset=0&max_poll_records=1&message_max_bytes=5")
        .get("partition_data").get("records").get(0);

    assertEquals("k0", record.get("key").textValue());
    assertTrue(record.get("value").isNull());
    assertEquals(MAPPER.readTree("{\"key\":false,\"value\":true}"), record.get("exceeded_fields"));
  }

  @Test
  void startPositionIsOffsetElseTimestampElseBeginningElseEnd() throws Exception {
    assertEquals(List.of("v2"),
        values(get("/partitions/0/records?offset=2").get("partition_data").get("records")));
    // Partition 1 has records at +0 and +1000 ms, so timestamp +500 starts at the first record at
    // or after it, offset 1 ("two").
    assertEquals(List.of("two"), values(get("/partitions/1/records?timestamp=" + (BASE_TIME + 500))
        .get("partition_data").get("records")));
    // A timestamp after every record resolves to the end offset, 3. With no position parameter at
    // all the endpoint also gives the end, 3.
    assertEquals(3, get("/partitions/0/records:offsets?timestamp=" + (BASE_TIME + 9000))
        .get("next_offset").asLong());
    assertEquals(0, get("/partitions/0/records:offsets?from_beginning=true")
        .get("next_offset").asLong());
    assertEquals(3, get("/partitions/0/records:offsets").get("next_offset").asLong());
  }

  @Test
  void consumeFromPartitionsReadsExactlyTheListedOffsets() throws Exception {
    // Only partition 1 is listed, so only it is returned; reading from offset 1 gives "two" and
    // next offset 2.
    JsonNode dataList = call(200, "POST", topicUrl + "/partitions/-/records:consume",
        "{\"offsets\":[{\"partition_id\":1,\"offset\":1}]}").get("partition_data_list");

    assertEquals(1, dataList.size());
    assertEquals(1, dataList.get(0).get("partition_id").asInt());
    assertEquals(2, dataList.get(0).get("next_offset").asLong());
    assertEquals(List.of("two"), values(dataList.get(0).get("records")));
  }

  @Test
  void consumeGuaranteeProgressGivesRecordsOfEveryPartition() throws Exception {
    // With max_poll_records 2 over two partitions, each partition gives exactly its first record
    // rather than partition 0 filling the whole limit.
    JsonNode dataList = call(200, "POST",
        topicUrl + "/partitions/-/records:consume_guarantee_progress",
        "{\"from_beginning\":true,\"max_poll_records\":2}").get("partition_data_list");

    assertEquals(2, dataList.size());
    assertEquals(List.of("text value"), values(dataList.get(0).get("records")));
    assertEquals(List.of("one"), values(dataList.get(1).get("records")));
  }

  @Test
  void offsetsForPartitionsGiveEachOffsetAndTheRecordsLeft() throws Exception {
    JsonNode response = get("/partitions/-/records:offsets?timestamp=" + (BASE_TIME + 1000));

    assertEquals(MAPPER.readTree(
            "[{\"partition_id\":0,\"offset\":1},{\"partition_id\":1,\"offset\":1}]"),
        response.get("partition_offset_list"));
    // Both partitions resolve to offset 1 (the records at +1000 ms); the records left are (3 - 1)
    // + (2 - 1) = 3.
    assertEquals(3, response.get("total_records").asLong());
  }

  @Test
  void rejectedRequestsAnswerWithTheirStatusAndMessage() throws Exception {
    String consume = topicUrl + "/partitions/-/records:consume";
    // Even from_beginning=false counts as provided when it is combined with offset, and the limit
    // of 2000 is exceeded by 2001.
    Map<String, String> badRequests = Map.of(
        "/partitions/0/records?from_beginning=false&offset=1",
        "At most one of 'offset', 'from_beginning' or 'timestamp' should be provided.",
        "/partitions/0/records?offset=-1", "'offset' must not be a negative number",
        "/partitions/0/records?timestamp=abc", "'timestamp' must be numeric",
        "/partitions/0/records?max_poll_records=2001",
        "max_poll_records cannot exceed the value of 2000.",
        "/partitions/0/records?message_max_bytes=-1", "message_max_bytes cannot be negative.",
        "/partitions/5/records", "Cannot find partition with ID 5");
    // Map.of has no fixed order, so each assertion carries the request path as its message to
    // identify the failing case.
    for (Map.Entry<String, String> request : badRequests.entrySet()) {
      JsonNode error = call(400, "GET", topicUrl + request.getKey(), null);
      assertEquals(request.getValue(), error.get("message").textValue(), request.getKey());
      assertEquals(400, error.get("error_code").asInt());
    }
    // An empty string body is sent as an empty payload, not noBody. An empty offsets list still
    // counts as provided when it is paired with timestamp.
    Map<String, String> badBodies = Map.of(
        "", "Invalid payload: Null input provided. Data is required.",
        "{\"offsets\":[],\"timestamp\":1}",
        "At most one of 'offsets', 'from_beginning' or 'timestamp' should be provided.",
        "{\"offsets\":[{\"partition_id\":0,\"offset\":-2}]}",
        "Offset must not be a negative number.",
        "{\"offsets\":[{\"partition_id\":7,\"offset\":0}]}", "Cannot find partition with ID 7");
    for (Map.Entry<String, String> body : badBodies.entrySet()) {
      assertEquals(body.getValue(),
          call(400, "POST", consume, body.getKey()).get("message").textValue(), body.getKey());
    }
    // A topic name with "-missing" appended does not exist, and replacing the cluster id with
    // "other" names an unknown cluster; both answer 404 rather than 400.
    call(404, "GET", topicUrl + "-missing/partitions/0/records", null);
    call(404, "GET", topicUrl.replaceFirst("/clusters/[^/]+/", "/clusters/other/")
        + "/partitions/-/records:offsets", null);
  }
}
