/*
 * Request body for reading several partitions, read by Jackson through fromJson; its fields match
 * the nullable parameters of consumeFromMultiplePartitions. Passed there, null means unset: with
 * no offsets the partitions come from the topic's count, and the start comes from timestamp,
 * from_beginning or the end; null sizes keep the consumer defaults. PartitionOffset pairs a
 * partition number with an offset and is also used by the offsets responses.
 */
package io.confluent.kafkarest.entities.v3;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The body of a consume from several partitions. Every field may be left out.
 */
@AutoValue
public abstract class SimpleConsumeMultiPartitionRequest {

  SimpleConsumeMultiPartitionRequest() {}

  /**
   * When present, names each partition to read with its start offset, and only those partitions
   * are read.
   */
  @Nullable
  @JsonProperty("offsets")
  public abstract List<PartitionOffset> getOffsets();

  /**
   * Only TRUE reads from the start; FALSE and null both mean the end.
   */
  @Nullable
  @JsonProperty("from_beginning")
  public abstract Boolean getFromBeginning();

  /**
   * Wins over from_beginning but not over offsets; a partition with no record at or after it
   * starts at its end.
   */
  @Nullable
  @JsonProperty("timestamp")
  public abstract Long getTimestamp();

  @Nullable
  @JsonProperty("max_poll_records")
  public abstract Integer getMaxPollRecords();

  /**
   * When set, overrides fetch.max.bytes for the consumer of this read.
   */
  @Nullable
  @JsonProperty("fetch_max_bytes")
  public abstract Integer getFetchMaxBytes();

  @Nullable
  @JsonProperty("message_max_bytes")
  public abstract Integer getMessageMaxBytes();

  @JsonCreator
  static SimpleConsumeMultiPartitionRequest fromJson(
      @JsonProperty("offsets") @Nullable List<PartitionOffset> offsets,
      @JsonProperty("from_beginning") @Nullable Boolean fromBeginning,
      @JsonProperty("timestamp") @Nullable Long timestamp,
      @JsonProperty("max_poll_records") @Nullable Integer maxPollRecords,
      @JsonProperty("fetch_max_bytes") @Nullable Integer fetchMaxBytes,
      @JsonProperty("message_max_bytes") @Nullable Integer messageMaxBytes) {
    return new AutoValue_SimpleConsumeMultiPartitionRequest(
        offsets, fromBeginning, timestamp, maxPollRecords, fetchMaxBytes, messageMaxBytes);
  }

  @AutoValue
  public abstract static class PartitionOffset {

    PartitionOffset() {}

    @JsonProperty("partition_id")
    public abstract int getPartitionId();

    @JsonProperty("offset")
    public abstract long getOffset();

    /**
     * Built outside JSON too: getOffsetsForPartitions uses it to report each partition's position.
     */
    @JsonCreator
    public static PartitionOffset create(
        @JsonProperty("partition_id") int partitionId, @JsonProperty("offset") long offset) {
      return new AutoValue_SimpleConsumeMultiPartitionRequest_PartitionOffset(partitionId, offset);
    }
  }
}
