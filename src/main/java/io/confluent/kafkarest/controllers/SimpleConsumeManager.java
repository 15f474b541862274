package io.confluent.kafkarest.controllers;

import io.confluent.kafkarest.entities.v3.PartitionConsumeData;
import io.confluent.kafkarest.entities.v3.PartitionsOffsetsData;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.common.TopicPartition;

/**
 * Reads records and offsets of a topic's partitions, outside any consumer group. The start
 * position is the offset when one is given; else the timestamp; else the beginning when
 * fromBeginning is TRUE; else the end.
 */
public interface SimpleConsumeManager {

  CompletableFuture<PartitionConsumeData> consumeFromPartition(
      TopicPartition partition,
      Boolean fromBeginning,
      Long timestamp,
      Long offset,
      Integer maxPollRecords,
      Integer fetchMaxBytes,
      Integer messageMaxBytes);

  /**
   * Consumes the partitions that offsets names, each from its own offset, or else partitions 0 to
   * partitionCount - 1. With guaranteeProgressForEachPartition, each partition that has records
   * past its start gives at least one of them.
   */
  CompletableFuture<List<PartitionConsumeData>> consumeFromMultiplePartitions(
      String topicName,
      int partitionCount,
      Map<Integer, Long> offsets,
      Boolean fromBeginning,
      Long timestamp,
      Integer maxPollRecords,
      Integer fetchMaxBytes,
      Integer messageMaxBytes,
      boolean guaranteeProgressForEachPartition);

  CompletableFuture<Long> getOffsetForPartition(
      TopicPartition partition, Boolean fromBeginning, Long timestamp);

  CompletableFuture<PartitionsOffsetsData> getOffsetsForPartitions(
      String topicName, int partitionCount, Boolean fromBeginning, Long timestamp);
}
