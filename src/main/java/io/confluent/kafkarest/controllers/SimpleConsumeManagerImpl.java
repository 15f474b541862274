/*
 * Serves each read on the common ForkJoinPool through supplyAsync, opening a KafkaConsumer for
 * that call and closing it at the end, so no consumer state lives between calls. Every path first
 * goes through assignAndSeek to place the consumer. consume then polls and packs records per
 * partition, while the offsets methods read positions without polling. The config given at
 * construction is copied into each consumer, with auto commit off and optional overrides for
 * max.poll.records and fetch.max.bytes.
 */
package io.confluent.kafkarest.controllers;

import io.confluent.kafkarest.entities.v3.PartitionConsumeData;
import io.confluent.kafkarest.entities.v3.PartitionConsumeRecord;
import io.confluent.kafkarest.entities.v3.PartitionsOffsetsData;
import io.confluent.kafkarest.entities.v3.SimpleConsumeMultiPartitionRequest.PartitionOffset;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;

/**
 * Reads with a KafkaConsumer made for each call from the service's config: partitions are
 * assigned, with no consumer group and no commits.
 */
public final class SimpleConsumeManagerImpl implements SimpleConsumeManager {

  /**
   * How long a consume polls for records when the partitions are not at their end.
   */
  private static final long POLL_TIMEOUT_MS = 3000;

  /**
   * Base client settings; createConsumer copies them and never changes this object.
   */
  private final Properties config;

  public SimpleConsumeManagerImpl(Properties config) {
    this.config = config;
  }

  @Override
  public CompletableFuture<PartitionConsumeData> consumeFromPartition(
      TopicPartition partition,
      Boolean fromBeginning,
      Long timestamp,
      Long offset,
      Integer maxPollRecords,
      Integer fetchMaxBytes,
      Integer messageMaxBytes) {
    // A single offset becomes a one-entry map keyed by partition number so that consume uses the
    // same offsets path as the multi-partition read; null leaves the start to timestamp,
    // fromBeginning or the end.
    Map<Integer, Long> offsets = offset == null ? null : Map.of(partition.partition(), offset);
    return CompletableFuture.supplyAsync(() -> {
      try (KafkaConsumer<byte[], byte[]> consumer = createConsumer(maxPollRecords, fetchMaxBytes)) {
        // One partition in, one entry out, so get(0) is that partition's data.
        return consume(consumer, List.of(partition), offsets, fromBeginning, timestamp,
            messageMaxBytes).get(0);
      }
    });
  }

  @Override
  public CompletableFuture<List<PartitionConsumeData>> consumeFromMultiplePartitions(
      String topicName,
      int partitionCount,
      Map<Integer, Long> offsets,
      Boolean fromBeginning,
      Long timestamp,
      Integer maxPollRecords,
      Integer fetchMaxBytes,
      Integer messageMaxBytes,
      boolean guaranteeProgressForEachPartition) {
    // With offsets only their keys are read and partitionCount is ignored; e.g. offsets {2: 10, 5:
    // 0} reads partitions 2 and 5, in the map's iteration order.
    List<TopicPartition> partitions = toPartitions(topicName,
        offsets != null ? offsets.keySet().stream() : IntStream.range(0, partitionCount).boxed());
    return CompletableFuture.supplyAsync(() -> {
      // Here one consumer reads all partitions in a single poll loop that stops at the first
      // non-empty poll, so some partitions may come back with no records.
      if (!guaranteeProgressForEachPartition) {
        try (KafkaConsumer<byte[], byte[]> consumer =
            createConsumer(maxPollRecords, fetchMaxBytes)) {
          return consume(consumer, partitions, offsets, fromBeginning, timestamp, messageMaxBytes);
        }
      }
      // Each partition is read on its own, with its share of max_poll_records, so that no
      // partition is starved by the others.
      int maxPollRecordsEach = Math.max(1,
          (maxPollRecords != null ? maxPollRecords : ConsumerConfig.DEFAULT_MAX_POLL_RECORDS)
              / Math.max(1, partitions.size()));
      List<PartitionConsumeData> result = new ArrayList<>();
      // Example: max_poll_records 500 over 3 partitions gives 166 each; 2 over 5 partitions gives
      // 0, which is raised to 1. Without max_poll_records the Kafka default is what gets split.
      try (KafkaConsumer<byte[], byte[]> consumer =
          createConsumer(maxPollRecordsEach, fetchMaxBytes)) {
        // The same consumer is reused; each consume call reassigns it to just this one partition,
        // and the result keeps partition order.
        for (TopicPartition partition : partitions) {
          result.addAll(consume(consumer, List.of(partition), offsets, fromBeginning, timestamp,
              messageMaxBytes));
        }
      }
      return result;
    });
  }

  @Override
  public CompletableFuture<Long> getOffsetForPartition(
      TopicPartition partition, Boolean fromBeginning, Long timestamp) {
    return CompletableFuture.supplyAsync(() -> {
      // Only positions are read and no poll happens, so the size settings stay at their defaults.
      try (KafkaConsumer<byte[], byte[]> consumer = createConsumer(null, null)) {
        assignAndSeek(consumer, List.of(partition), null, fromBeginning, timestamp);
        // position resolves the pending seek to a concrete offset, asking the broker when
        // seekToBeginning or seekToEnd was used.
        return consumer.position(partition);
      }
    });
  }

  @Override
  public CompletableFuture<PartitionsOffsetsData> getOffsetsForPartitions(
      String topicName, int partitionCount, Boolean fromBeginning, Long timestamp) {
    List<TopicPartition> partitions =
        toPartitions(topicName, IntStream.range(0, partitionCount).boxed());
    return CompletableFuture.supplyAsync(() -> {
      try (KafkaConsumer<byte[], byte[]> consumer = createConsumer(null, null)) {
        assignAndSeek(consumer, partitions, null, fromBeginning, timestamp);
        // End offsets are read after the seek, so each partition counts the records from its start
        // to its end.
        Map<TopicPartition, Long> endOffsets = consumer.endOffsets(partitions);
        List<PartitionOffset> offsetsList = new ArrayList<>();
        long totalRecords = 0;
        for (TopicPartition partition : partitions) {
          long position = consumer.position(partition);
          offsetsList.add(PartitionOffset.create(partition.partition(), position));
          // Example: position 40 with end 100 adds 60; a partition positioned at its end adds 0.
          totalRecords += endOffsets.get(partition) - position;
        }
        return PartitionsOffsetsData.create(offsetsList, totalRecords);
      }
    });
  }

  /**
   * Each call builds fresh Properties so one consumer's overrides never reach config or other
   * consumers; a null argument keeps the value from config or the Kafka default.
   */
  private KafkaConsumer<byte[], byte[]> createConsumer(
      Integer maxPollRecords, Integer fetchMaxBytes) {
    Properties consumerConfig = new Properties();
    consumerConfig.putAll(config);
    // Nothing is committed: positions come only from the seek in assignAndSeek.
    consumerConfig.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
    if (maxPollRecords != null) {
      consumerConfig.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, maxPollRecords);
    }
    if (fetchMaxBytes != null) {
      consumerConfig.put(ConsumerConfig.FETCH_MAX_BYTES_CONFIG, fetchMaxBytes);
    }
    // Keys and values stay raw bytes; PartitionConsumeRecord turns them into response records.
    return new KafkaConsumer<>(
        consumerConfig, new ByteArrayDeserializer(), new ByteArrayDeserializer());
  }

  private static List<TopicPartition> toPartitions(
      String topicName, Stream<Integer> partitionIds) {
    return partitionIds.map(id -> new TopicPartition(topicName, id)).collect(Collectors.toList());
  }

  /**
   * Assigns the partitions and moves each to its start position: its offset when offsets names
   * it; else the earliest offset at or after the timestamp, or the end when there is none; else
   * the beginning when fromBeginning is TRUE; else the end.
   */
  private static void assignAndSeek(
      KafkaConsumer<byte[], byte[]> consumer,
      List<TopicPartition> partitions,
      Map<Integer, Long> offsets,
      Boolean fromBeginning,
      Long timestamp) {
    // assign replaces any earlier assignment, which the per-partition loop in
    // consumeFromMultiplePartitions relies on.
    consumer.assign(partitions);
    if (offsets != null) {
      // Each assigned partition's number must be a key of offsets; every caller that passes
      // offsets builds its partition list from those keys.
      partitions.forEach(partition -> consumer.seek(partition, offsets.get(partition.partition())));
    } else if (timestamp != null) {
      // One lookup covers all partitions with the same timestamp; a partition with no record at or
      // after it maps to null.
      Map<TopicPartition, OffsetAndTimestamp> found = consumer.offsetsForTimes(partitions.stream()
          .collect(Collectors.toMap(partition -> partition, partition -> timestamp)));
      // Seeking all to the end first makes the end the start for partitions whose lookup gave
      // null; the seeks below then override it for the rest.
      consumer.seekToEnd(partitions);
      found.forEach((partition, offset) -> {
        if (offset != null) {
          consumer.seek(partition, offset.offset());
        }
      });
    } else if (Boolean.TRUE.equals(fromBeginning)) {
      // Null and FALSE both fall through to the end, so only TRUE reads from the start.
      consumer.seekToBeginning(partitions);
    } else {
      consumer.seekToEnd(partitions);
    }
  }

  /**
   * Polls until records arrive, the partitions are at their end, or POLL_TIMEOUT_MS passes, and
   * gives each partition's records and its position after the poll.
   */
  private static List<PartitionConsumeData> consume(
      KafkaConsumer<byte[], byte[]> consumer,
      List<TopicPartition> partitions,
      Map<Integer, Long> offsets,
      Boolean fromBeginning,
      Long timestamp,
      Integer messageMaxBytes) {
    assignAndSeek(consumer, partitions, offsets, fromBeginning, timestamp);
    // Read once before polling, to tell when every partition has nothing left to give.
    Map<TopicPartition, Long> endOffsets = consumer.endOffsets(partitions);
    // The deadline bounds the whole loop, while each poll waits at most 100 ms.
    long deadline = System.currentTimeMillis() + POLL_TIMEOUT_MS;
    ConsumerRecords<byte[], byte[]> records = ConsumerRecords.empty();
    // Ends on the first poll that returns anything, at the deadline, or once every position has
    // reached its end offset; e.g. positions already at 100 with ends of 100 skip polling
    // altogether.
    while (records.isEmpty()
        && System.currentTimeMillis() < deadline
        && partitions.stream().anyMatch(p -> consumer.position(p) < endOffsets.get(p))) {
      records = consumer.poll(Duration.ofMillis(100));
    }
    List<PartitionConsumeData> result = new ArrayList<>();
    // next_offset is the position after the poll, so passing it back reads on from the first
    // record not returned; a partition that got nothing keeps its start position.
    for (TopicPartition partition : partitions) {
      result.add(PartitionConsumeData.create(
          partition.partition(),
          consumer.position(partition),
          PartitionConsumeRecord.listFromConsumerRecordList(
              records.records(partition), messageMaxBytes)));
    }
    return result;
  }
}
