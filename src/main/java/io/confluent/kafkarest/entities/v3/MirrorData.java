/*
 * JSON resource for one mirror topic on a cluster link, with its kind preset to "KafkaMirrorData".
 * fromMirror maps a domain Mirror into a Builder, turning its partition lag list into
 * MirrorLagData entries and its status and error into strings. fromMirrors applies fromMirror to a
 * whole list and gives each entry a metadata self link before building it. fromJson rebuilds an
 * instance from JSON. None of the properties is @Nullable, so every one must be set and non-null
 * for build() to succeed.
 */
package io.confluent.kafkarest.entities.v3;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;

import io.confluent.kafkarest.entities.Mirror;

import java.util.List;
import java.util.stream.Collectors;

@AutoValue
public abstract class MirrorData extends Resource {

  MirrorData() {}

  @JsonProperty("link_name")
  public abstract String getLinkName();

  @JsonProperty("mirror_topic_name")
  public abstract String getMirrorTopicName();

  @JsonProperty("source_topic_name")
  public abstract String getSourceTopicName();

  @JsonProperty("num_partitions")
  public abstract int getNumPartitions();

  @JsonProperty("mirror_lags")
  public abstract ImmutableList<MirrorLagData> getMirrorLags();

  @JsonProperty("mirror_status")
  public abstract String getMirrorStatus();

  @JsonProperty("mirror_topic_error")
  public abstract String getMirrorTopicError();

  /**
   * Filled from Mirror.getStatusTimeMs(), so the JSON name and the source getter differ.
   */
  @JsonProperty("state_time_ms")
  public abstract long getStateTimeMs();

  public static Builder builder() {
    return new AutoValue_MirrorData.Builder().setKind("KafkaMirrorData");
  }

  /**
   * Jackson passes 0 for the primitive num_partitions and state_time_ms when they are absent,
   * while an absent string or list arrives as null and makes build() fail.
   */
  @JsonCreator
  static MirrorData fromJson(
      @JsonProperty("kind") String kind,
      @JsonProperty("metadata") Metadata metadata,
      @JsonProperty("link_name") String linkName,
      @JsonProperty("mirror_topic_name") String mirrorTopicName,
      @JsonProperty("source_topic_name") String sourceTopicName,
      @JsonProperty("num_partitions") int numPartitions,
      @JsonProperty("mirror_lags") ImmutableList<MirrorLagData> mirrorLags,
      @JsonProperty("mirror_status") String mirrorStatus,
      @JsonProperty("mirror_topic_error") String mirrorTopicError,
      @JsonProperty("state_time_ms") long stateTimeMs) {
    return builder()
        .setKind(kind)
        .setMetadata(metadata)
        .setLinkName(linkName)
        .setMirrorTopicName(mirrorTopicName)
        .setSourceTopicName(sourceTopicName)
        .setNumPartitions(numPartitions)
        .setMirrorLags(mirrorLags)
        .setMirrorStatus(mirrorStatus)
        .setMirrorTopicError(mirrorTopicError)
        .setStateTimeMs(stateTimeMs)
        .build();
  }

  /**
   * The self link is urlPrefix, a slash and the mirror topic name, so prefix "p" and topic "t"
   * give "p/t". The stream is sequential and ordered, so the result list follows the order of
   * mirrors.
   */
  public static List<MirrorData> fromMirrors(List<Mirror> mirrors, String urlPrefix) {
    return mirrors.stream()
        .map(
            mirror ->
                fromMirror(mirror)
                    .setMetadata(
                        Metadata.builder()
                            .setSelf(urlPrefix + "/" + mirror.getMirrorTopicName())
                            .build())
                    .build())
        .collect(Collectors.toList());
  }

  /**
   * getMirrorStatus() and getMirrorTopicError() are turned into strings with toString(), so both
   * must be non-null. Metadata is left unset for the caller.
   */
  public static Builder fromMirror(Mirror mirror) {
    return builder()
        .setLinkName(mirror.getLinkName())
        .setMirrorTopicName(mirror.getMirrorTopicName())
        .setSourceTopicName(mirror.getSourceTopicName())
        .setNumPartitions(mirror.getNumPartitions())
        .setMirrorLags(MirrorLagData.fromPartitionLagInfo(mirror.getPartitionLagList()))
        .setMirrorStatus(mirror.getMirrorStatus().toString())
        .setMirrorTopicError(mirror.getMirrorTopicError().toString())
        .setStateTimeMs(mirror.getStatusTimeMs());
  }

  @AutoValue.Builder
  public abstract static class Builder extends Resource.Builder<Builder> {

    Builder() {}

    public abstract Builder setLinkName(String linkName);

    public abstract Builder setMirrorTopicName(String mirrorTopicName);

    public abstract Builder setSourceTopicName(String sourceTopicName);

    public abstract Builder setNumPartitions(int numPartitions);

    public abstract Builder setMirrorLags(ImmutableList<MirrorLagData> mirrorLags);

    public abstract MirrorData.Builder setMirrorStatus(String mirrorStatus);

    public abstract MirrorData.Builder setMirrorTopicError(String mirrorTopicError);

    public abstract Builder setStateTimeMs(long stateTimeMs);

    public abstract MirrorData build();
  }
}
