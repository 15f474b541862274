/*
 * JSON response for a read of one partition, nesting its PartitionConsumeData under partition_data
 * next to the cluster id and the topic name.
 */
package io.confluent.kafkarest.entities.v3;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class SimpleConsumeSinglePartitionResponse {

  SimpleConsumeSinglePartitionResponse() {}

  @JsonProperty("cluster_id")
  public abstract String getClusterId();

  @JsonProperty("topic_name")
  public abstract String getTopicName();

  /**
   * Written as a nested object, so records and next_offset appear inside partition_data.
   */
  @JsonProperty("partition_data")
  public abstract PartitionConsumeData getPartitionData();

  public static Builder builder() {
    return new AutoValue_SimpleConsumeSinglePartitionResponse.Builder();
  }

  @AutoValue.Builder
  public abstract static class Builder {

    Builder() {}

    public abstract Builder setClusterId(String clusterId);

    public abstract Builder setTopicName(String topicName);

    public abstract Builder setPartitionData(PartitionConsumeData partitionData);

    /**
     * Fails if any of the three setters was not called.
     */
    public abstract SimpleConsumeSinglePartitionResponse build();
  }
}
