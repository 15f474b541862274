package io.confluent.kafkarest.controllers;

import io.confluent.kafkarest.entities.Topic;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface TopicManager {

  /**
   * Gives the topic, or empty when the cluster has no such topic or is not the cluster named.
   */
  CompletableFuture<Optional<Topic>> getTopic(String clusterId, String topicName);
}
