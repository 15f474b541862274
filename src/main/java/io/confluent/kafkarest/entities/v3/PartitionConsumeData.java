package io.confluent.kafkarest.entities.v3;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

/**
 * The records consumed from one partition, and the offset to pass back to read on from there.
 */
@AutoValue
public abstract class PartitionConsumeData {

  PartitionConsumeData() {}

  @JsonProperty("partition_id")
  public abstract int getPartitionId();

  @JsonProperty("next_offset")
  public abstract long getNextOffset();

  @JsonProperty("records")
  public abstract List<PartitionConsumeRecord> getRecords();

  public static PartitionConsumeData create(
      int partitionId, long nextOffset, List<PartitionConsumeRecord> records) {
    return new AutoValue_PartitionConsumeData(partitionId, nextOffset, records);
  }
}
