package io.confluent.kafkarest.entities.v3;

import com.google.auto.value.AutoValue;

import io.confluent.kafkarest.entities.v3.SimpleConsumeMultiPartitionRequest.PartitionOffset;

import java.util.List;

/**
 * The offset of each partition for a position, and the number of records from there to the end.
 */
@AutoValue
public abstract class PartitionsOffsetsData {

  PartitionsOffsetsData() {}

  public abstract List<PartitionOffset> getOffsetsList();

  public abstract long getTotalRecords();

  public static PartitionsOffsetsData create(List<PartitionOffset> offsetsList, long totalRecords) {
    return new AutoValue_PartitionsOffsetsData(offsetsList, totalRecords);
  }
}
