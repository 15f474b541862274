/*
 * Immutable JSON resource describing one cluster link, with its kind preset to "KafkaLinkData" by
 * builder(). Instances come from three paths: fromLink converts a domain Link, fromLinkData copies
 * another LinkData, and fromJson rebuilds one from a request or response body. fromLink and
 * fromLinkData return an unbuilt Builder rather than a LinkData, so the caller can still set
 * metadata before calling build(). Kind and metadata are inherited from Resource; the rest are
 * link-specific properties, several of them nullable.
 */
package io.confluent.kafkarest.entities.v3;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;

import io.confluent.kafkarest.entities.Link;

import java.util.UUID;

import javax.annotation.Nullable;

@AutoValue
public abstract class LinkData extends Resource {

  LinkData() {}

  @JsonProperty("source_cluster_id")
  @Nullable
  public abstract String getSourceClusterId();

  @JsonProperty("destination_cluster_id")
  @Nullable
  public abstract String getDestinationClusterId();

  @JsonProperty("remote_cluster_id")
  @Nullable
  public abstract String getRemoteClusterId();

  @JsonProperty("link_name")
  public abstract String getLinkName();

  @JsonProperty("link_id")
  public abstract UUID getLinkId();

  @JsonProperty("cluster_link_id")
  public abstract String getClusterLinkId();

  @JsonProperty("topic_names")
  public abstract ImmutableList<String> getTopics();

  @JsonProperty("link_error")
  @Nullable
  public abstract String getLinkError();

  @JsonProperty("link_error_message")
  @Nullable
  public abstract String getLinkErrorMessage();

  @JsonProperty("link_state")
  public abstract String getLinkState();

  public static Builder builder() {
    // The kind is fixed here for every factory path; fromJson calls setKind again and overwrites
    // it with whatever kind the JSON carried.
    return new AutoValue_LinkData.Builder().setKind("KafkaLinkData");
  }

  /**
   * Copies every link property but not metadata, and the kind comes from builder() rather than
   * from other, so the caller must supply metadata again.
   */
  public static Builder fromLinkData(LinkData other) {
    return builder().setLinkName(other.getLinkName())
            .setSourceClusterId(other.getSourceClusterId())
            .setDestinationClusterId(other.getDestinationClusterId())
            .setRemoteClusterId(other.getRemoteClusterId())
            .setLinkId(other.getLinkId())
            .setClusterLinkId(other.getClusterLinkId())
            .setTopics(other.getTopics())
            .setLinkError(other.getLinkError())
            .setLinkErrorMessage(other.getLinkErrorMessage())
            .setLinkState(other.getLinkState());
  }

  /**
   * The link mode decides which side the remote cluster is on. For DESTINATION the local cluster
   * receives data, so the remote id becomes source_cluster_id; for SOURCE it becomes
   * destination_cluster_id. Any other mode leaves both null, while remote_cluster_id is set in
   * every case.
   */
  public static Builder fromLink(Link link) {
    String sourceClusterId = null;
    String destinationClusterId = null;
    switch (link.getLinkMode()) {
      case DESTINATION:
        sourceClusterId = link.getRemoteClusterId();
        break;
      case SOURCE:
        destinationClusterId = link.getRemoteClusterId();
        break;
      default:
        break;
    }

    // The error enum is exposed by its constant name, and a link without an error yields null,
    // which the @Nullable property accepts.
    String linkError = link.getLinkError() != null ? link.getLinkError().name() : null;

    // getClusterLinkId() and getLinkState() are dereferenced without null checks, so the Link must
    // carry both; their string forms go into properties that build() requires.
    return builder().setLinkName(link.getLinkName())
            .setSourceClusterId(sourceClusterId)
            .setDestinationClusterId(destinationClusterId)
            .setRemoteClusterId(link.getRemoteClusterId())
            .setLinkId(link. getLinkId())
            .setClusterLinkId(link.getClusterLinkId().toString())
            .setTopics(link.getTopics())
            .setLinkError(linkError)
            .setLinkErrorMessage(link.getLinkErrorMessage())
            .setLinkState(link.getLinkState().name());
  }

  /**
   * There is no remote_cluster_id parameter, so a deserialized LinkData always has a null remote
   * cluster id. A missing required field reaches build() unset or null and fails there instead of
   * being defaulted.
   */
  @JsonCreator
  static LinkData fromJson(
          @JsonProperty("kind") String kind,
          @JsonProperty("metadata") Metadata metadata,
          @JsonProperty("source_cluster_id") String sourceClusterId,
          @JsonProperty("destination_cluster_id") String destinationClusterId,
          @JsonProperty("link_name") String linkName,
          @JsonProperty("link_id") UUID linkId,
          @JsonProperty("cluster_link_id") String clusterLinkId,
          @JsonProperty("topic_names") ImmutableList<String> topics,
          @JsonProperty("link_error") String linkError,
          @JsonProperty("link_error_message") String linkErrorMessage,
          @JsonProperty("link_state") String linkState) {
    return LinkData.builder()
            .setKind(kind)
            .setMetadata(metadata)
            .setLinkName(linkName)
            .setSourceClusterId(sourceClusterId)
            .setDestinationClusterId(destinationClusterId)
            .setLinkId(linkId)
            .setClusterLinkId(clusterLinkId)
            .setTopics(topics)
            .setLinkError(linkError)
            .setLinkErrorMessage(linkErrorMessage)
            .setLinkState(linkState)
            .build();
  }

  @AutoValue.Builder
  public abstract static class Builder extends Resource.Builder<Builder> {

    Builder() {}

    public abstract Builder setSourceClusterId(String sourceClusterId);

    public abstract Builder setDestinationClusterId(String destinationClusterId);

    public abstract Builder setRemoteClusterId(String remoteClusterId);

    public abstract Builder setLinkName(String linkName);

    public abstract Builder setLinkId(UUID linkId);

    public abstract Builder setClusterLinkId(String clusterLinkId);

    public abstract Builder setTopics(ImmutableList<String> topics);

    public abstract Builder setLinkError(String linkError);

    public abstract Builder setLinkErrorMessage(String linkErrorMessage);

    public abstract Builder setLinkState(String linkstate);

    public abstract LinkData build();
  }
}
