/*
 * JSON response for one partition's start position: the cluster, the topic, the partition number
 * and the offset that a read from that position would begin at.
 */
package io.confluent.kafkarest.entities.v3;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class SimpleConsumeOffsetsSinglePartitionResponse {

  SimpleConsumeOffsetsSinglePartitionResponse() {}

  @JsonProperty("cluster_id")
  public abstract String getClusterId();

  @JsonProperty("topic_name")
  public abstract String getTopicName();

  @JsonProperty("partition_id")
  public abstract int getPartitionId();

  /**
   * A long, like the offset that KafkaConsumer.position reports.
   */
  @JsonProperty("next_offset")
  public abstract long getNextOffset();

  public static Builder builder() {
    return new AutoValue_SimpleConsumeOffsetsSinglePartitionResponse.Builder();
  }

  @AutoValue.Builder
  public abstract static class Builder {

    Builder() {}

    public abstract Builder setClusterId(String clusterId);

    public abstract Builder setTopicName(String topicName);

    public abstract Builder setPartitionId(int partitionId);

    public abstract Builder setNextOffset(long nextOffset);

    /**
     * Fails if any of the four setters was not called.
     */
    public abstract SimpleConsumeOffsetsSinglePartitionResponse build();
  }
}
