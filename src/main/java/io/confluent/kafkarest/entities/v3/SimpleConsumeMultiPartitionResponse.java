/*
 * JSON response for a multi-partition read: the cluster id, the topic name and one
 * PartitionConsumeData per partition read, assembled through the AutoValue builder.
 */
package io.confluent.kafkarest.entities.v3;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
public abstract class SimpleConsumeMultiPartitionResponse {

  SimpleConsumeMultiPartitionResponse() {}

  @JsonProperty("cluster_id")
  public abstract String getClusterId();

  @JsonProperty("topic_name")
  public abstract String getTopicName();

  /**
   * Each entry carries its partition's records and the next_offset to pass back for the following
   * read.
   */
  @JsonProperty("partition_data_list")
  public abstract List<PartitionConsumeData> getPartitionDataList();

  public static Builder builder() {
    return new AutoValue_SimpleConsumeMultiPartitionResponse.Builder();
  }

  @AutoValue.Builder
  public abstract static class Builder {

    Builder() {}

    public abstract Builder setClusterId(String clusterId);

    public abstract Builder setTopicName(String topicName);

    public abstract Builder setPartitionDataList(List<PartitionConsumeData> partitionDataList);

    public abstract SimpleConsumeMultiPartitionResponse build();
  }
}
