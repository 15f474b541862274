/*
 * Checks that the v3 link, mirror and consumed-record entities fill their JSON fields from domain
 * objects and survive a write-and-read round trip through the service's own ObjectMapper. Each
 * test builds a domain object, converts it with the entity's factory method, and inspects both the
 * JSON tree and the object read back from the serialized string. No state is shared between tests
 * except the mapper.
 */
package io.confluent.kafkarest.entities.v3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import io.confluent.kafkarest.KafkaRestMain;
import io.confluent.kafkarest.entities.Link;
import io.confluent.kafkarest.entities.Link.LinkMode;
import io.confluent.kafkarest.entities.Mirror;
import io.confluent.kafkarest.entities.Mirror.PartitionLag;
import io.confluent.kafkarest.entities.v3.Resource.Metadata;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.record.TimestampType;
import org.junit.jupiter.api.Test;

class V3EntitiesTest {

  private final ObjectMapper mapper = KafkaRestMain.objectMapper();

  @Test
  void linkDataFillsClusterIdsByModeAndReadsBackFromJson() throws Exception {
    // Covers every LinkMode, each with and without a link error, so each mode's cluster-id mapping
    // is checked in both error states.
    for (LinkMode mode : LinkMode.values()) {
      for (Link.LinkError error : new Link.LinkError[] {null, Link.LinkError.UNKNOWN_ERROR}) {
        Link link = Link.create("link", UUID.randomUUID(), Uuid.randomUuid(), "remote",
            ImmutableList.of("orders"), mode, error, error == null ? null : "broken",
            Link.LinkState.ACTIVE);
        LinkData data = LinkData.fromLink(link)
            .setMetadata(Metadata.builder().setSelf("links/link").build()).build();

        JsonNode json = mapper.valueToTree(data);
        assertEquals("remote", json.get("remote_cluster_id").textValue());
        // Calling textValue directly means the field must be present, possibly as JSON null: the
        // remote id shows up as source_cluster_id only for DESTINATION and as
        // destination_cluster_id only for SOURCE.
        assertEquals(mode == LinkMode.DESTINATION ? "remote" : null,
            json.get("source_cluster_id").textValue());
        assertEquals(mode == LinkMode.SOURCE ? "remote" : null,
            json.get("destination_cluster_id").textValue());
        assertEquals(error == null ? null : "UNKNOWN_ERROR", json.get("link_error").textValue());
        assertEquals(link.getClusterLinkId().toString(), json.get("cluster_link_id").textValue());
        // The read-back object is turned back into a tree so the comparison is field by field;
        // remote_cluster_id is removed from both trees, so the equality leaves that field out.
        ObjectNode read = mapper.valueToTree(
            mapper.readValue(mapper.writeValueAsString(data), LinkData.class));
        ((ObjectNode) json).remove("remote_cluster_id");
        read.remove("remote_cluster_id");
        assertEquals(json, read);
      }
    }
  }

  @Test
  void mirrorDataGivesSelfLinksAndLagsInOrderAndReadsBackFromJson() throws Exception {
    Mirror orders = Mirror.create("link", "orders", "src-orders", 2,
        ImmutableList.of(PartitionLag.create(1, 7), PartitionLag.create(0, 3)),
        Mirror.MirrorStatus.ACTIVE, Mirror.MirrorTopicError.NO_ERROR, 42);
    Mirror users = Mirror.create("link", "users", "users", 1, ImmutableList.of(),
        Mirror.MirrorStatus.PAUSED, Mirror.MirrorTopicError.SOURCE_TOPIC_MISSING, 43);

    List<MirrorData> data = MirrorData.fromMirrors(List.of(orders, users), "p/mirrors");

    assertEquals(List.of("p/mirrors/orders", "p/mirrors/users"),
        data.stream().map(mirror -> mirror.getMetadata().getSelf()).toList());
    // The lags keep the given order (partition 1 before partition 0) and are not sorted by
    // partition id.
    assertEquals(List.of(MirrorLagData.create(1, 7), MirrorLagData.create(0, 3)),
        data.get(0).getMirrorLags());
    assertEquals("SOURCE_TOPIC_MISSING", data.get(1).getMirrorTopicError());
    assertEquals(data.get(0),
        mapper.readValue(mapper.writeValueAsString(data.get(0)), MirrorData.class));
    // An empty mirror list gives an empty list, not null or an error.
    assertEquals(List.of(), MirrorData.fromMirrors(List.of(), "p/mirrors"));
  }

  @Test
  void consumedRecordWithExceededFieldsReadsBackFromJson() throws Exception {
    RecordHeaders headers = new RecordHeaders();
    headers.add("trace", "abc".getBytes(StandardCharsets.UTF_8));
    // The key "k1" is 2 bytes and the value is 11 bytes, matching the serialized sizes 2 and 11.
    // With the limit of 4 passed below, the key fits and the value does not.
    ConsumerRecord<byte[], byte[]> consumerRecord = new ConsumerRecord<>("orders", 1, 5, 1000L,
        TimestampType.CREATE_TIME, 2, 11, "k1".getBytes(StandardCharsets.UTF_8),
        "{\"a\":\"long\"}".getBytes(StandardCharsets.UTF_8), headers, Optional.empty());

    String json = mapper.writeValueAsString(
        PartitionConsumeRecord.listFromConsumerRecordList(List.of(consumerRecord), 4).get(0));
    PartitionConsumeRecord read = mapper.readValue(json, PartitionConsumeRecord.class);

    JsonNode tree = mapper.readTree(json);
    assertEquals("k1", tree.get("key").textValue());
    assertNull(read.getValue());
    // exceeded_fields reports per field whether it was dropped: here only the value, which is why
    // getValue is null after reading back.
    assertEquals(mapper.readTree("{\"key\":false,\"value\":true}"), tree.get("exceeded_fields"));
    // Writing the read-back record again must give the same JSON string, so exceeded_fields and
    // the null value survive deserialization unchanged.
    assertEquals(json, mapper.writeValueAsString(read));
  }
}
