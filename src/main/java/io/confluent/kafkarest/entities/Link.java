/*
 * Immutable AutoValue value for a cluster link, built only through create. The three nested enums
 * fix the allowed mode, error and state, and getLinkError and getLinkErrorMessage are the only
 * fields that may be null.
 */
package io.confluent.kafkarest.entities;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;

import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.kafka.common.Uuid;

/**
 * A cluster link: a link from this cluster to a remote one, over which topics are mirrored.
 */
@AutoValue
public abstract class Link {

  Link() {}

  public abstract String getLinkName();

  /**
   * Two ids side by side, of different types: a java.util.UUID and Kafka's own Uuid.
   */
  public abstract UUID getLinkId();

  public abstract Uuid getClusterLinkId();

  public abstract String getRemoteClusterId();

  /**
   * An ImmutableList, so the topic names cannot be changed through the value.
   */
  public abstract ImmutableList<String> getTopics();

  public abstract LinkMode getLinkMode();

  @Nullable
  public abstract LinkError getLinkError();

  @Nullable
  public abstract String getLinkErrorMessage();

  public abstract LinkState getLinkState();

  public static Link create(
      String linkName,
      UUID linkId,
      Uuid clusterLinkId,
      String remoteClusterId,
      ImmutableList<String> topics,
      LinkMode linkMode,
      @Nullable LinkError linkError,
      @Nullable String linkErrorMessage,
      LinkState linkState) {
    return new AutoValue_Link(linkName, linkId, clusterLinkId, remoteClusterId, topics, linkMode,
        linkError, linkErrorMessage, linkState);
  }

  public enum LinkMode {
    DESTINATION,
    SOURCE,
    BIDIRECTIONAL
  }

  public enum LinkError {
    AUTHENTICATION_ERROR,
    UNKNOWN_ERROR
  }

  public enum LinkState {
    ACTIVE,
    PAUSED,
    FAILED
  }
}
