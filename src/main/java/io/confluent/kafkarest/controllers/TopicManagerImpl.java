/*
 * Looks up a topic through the Kafka Admin client in two asynchronous steps: it first reads the
 * cluster id, and only when that matches the requested one does it describe the topic. The
 * description becomes a Topic holding its partition numbers. An unknown-topic error becomes an
 * empty Optional rather than a failed future, while other errors still fail it.
 */
package io.confluent.kafkarest.controllers;

import io.confluent.kafkarest.entities.Partition;
import io.confluent.kafkarest.entities.Topic;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;

public final class TopicManagerImpl implements TopicManager {

  private final Admin adminClient;

  public TopicManagerImpl(Admin adminClient) {
    this.adminClient = adminClient;
  }

  @Override
  public CompletableFuture<Optional<Topic>> getTopic(String clusterId, String topicName) {
    // A different cluster id completes with empty at once, without describing the topic.
    return adminClient.describeCluster().clusterId().toCompletionStage().toCompletableFuture()
        .thenCompose(
            actualClusterId -> !actualClusterId.equals(clusterId)
                ? CompletableFuture.completedFuture(Optional.<Topic>empty())
                : adminClient.describeTopics(List.of(topicName)).allTopicNames()
                    .toCompletionStage()
                    .thenApply(topics -> Optional.of(toTopic(topics.get(topicName))))
                    .exceptionally(TopicManagerImpl::emptyIfUnknownTopic));
  }

  private static Topic toTopic(TopicDescription description) {
    return Topic.create(
        description.partitions().stream()
            .map(partition -> Partition.create(partition.partition()))
            .collect(Collectors.toList()));
  }

  private static Optional<Topic> emptyIfUnknownTopic(Throwable error) {
    // exceptionally may see the error wrapped in CompletionException, so it is unwrapped before
    // the type check; any other cause is rethrown wrapped, so the future still fails with it.
    Throwable cause = error instanceof CompletionException ? error.getCause() : error;
    if (cause instanceof UnknownTopicOrPartitionException) {
      return Optional.empty();
    }
    throw new CompletionException(cause);
  }
}
