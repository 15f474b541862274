/*
 * JSON response giving, for one topic, the offset each partition starts at for the chosen
 * position, and the total count of records from those offsets to the partitions' ends.
 */
package io.confluent.kafkarest.entities.v3;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import io.confluent.kafkarest.entities.v3.SimpleConsumeMultiPartitionRequest.PartitionOffset;

import java.util.List;

@AutoValue
public abstract class SimpleConsumeOffsetsMultiPartitionResponse {

  SimpleConsumeOffsetsMultiPartitionResponse() {}

  @JsonProperty("cluster_id")
  public abstract String getClusterId();

  @JsonProperty("topic_name")
  public abstract String getTopicName();

  /**
   * Uses the request's PartitionOffset, so entries are written as {"partition_id": n, "offset":
   * m}.
   */
  @JsonProperty("partition_offset_list")
  public abstract List<PartitionOffset> getPartitionOffsetList();

  /**
   * A sum over partitions of end offset minus start offset, like
   * PartitionsOffsetsData.getTotalRecords; e.g. starts 40 and 0 with ends 100 and 10 give 70.
   */
  @JsonProperty("total_records")
  public abstract long getTotalRecords();

  public static Builder builder() {
    return new AutoValue_SimpleConsumeOffsetsMultiPartitionResponse.Builder();
  }

  @AutoValue.Builder
  public abstract static class Builder {

    Builder() {}

    public abstract Builder setClusterId(String clusterId);

    public abstract Builder setTopicName(String topicName);

    public abstract Builder setPartitionOffsetList(List<PartitionOffset> partitionOffsetList);

    public abstract Builder setTotalRecords(long totalRecords);

    public abstract SimpleConsumeOffsetsMultiPartitionResponse build();
  }
}
