/*
 * Serves REST endpoints that read records, or next offsets, from one partition or from every
 * partition of a topic, and answers each request asynchronously. Each endpoint first checks its
 * query parameters or JSON body on the calling thread, throwing BadRequestException before any
 * work starts. It then loads the topic through TopicManager, checks any requested partition IDs
 * against the topic's partitions, and hands the read to SimpleConsumeManager. The manager's future
 * is mapped into a response entity carrying the cluster ID and topic name, and that future goes to
 * AsyncResponses.asyncResume. Errors raised after the lookup, such as an unknown topic or
 * partition, surface through that future rather than being thrown by the handler.
 */
package io.confluent.kafkarest.resources.v3;

import io.confluent.kafkarest.Errors;
import io.confluent.kafkarest.controllers.SimpleConsumeManager;
import io.confluent.kafkarest.controllers.TopicManager;
import io.confluent.kafkarest.entities.Partition;
import io.confluent.kafkarest.entities.Topic;
import io.confluent.kafkarest.entities.v3.SimpleConsumeMultiPartitionRequest;
import io.confluent.kafkarest.entities.v3.SimpleConsumeMultiPartitionRequest.PartitionOffset;
import io.confluent.kafkarest.entities.v3.SimpleConsumeMultiPartitionResponse;
import io.confluent.kafkarest.entities.v3.SimpleConsumeOffsetsMultiPartitionResponse;
import io.confluent.kafkarest.entities.v3.SimpleConsumeOffsetsSinglePartitionResponse;
import io.confluent.kafkarest.entities.v3.SimpleConsumeSinglePartitionResponse;
import io.confluent.kafkarest.extension.ResourceAccesslistFeature.ResourceName;
import io.confluent.kafkarest.resources.AsyncResponses;
import io.confluent.rest.annotations.PerformanceMetric;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.validation.Valid;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.MediaType;

import org.apache.kafka.common.TopicPartition;

/**
 * All paths below are relative to one topic of one cluster; clusterId and topicName are resolved
 * once per request through checkClusterTopicExist.
 */
@Path("/v3/clusters/{clusterId}/internal/topics/{topicName}")
@ResourceName("api.v3.simple-consume.*")
public final class SimpleConsumeAction {
  /**
   * Upper bound on max_poll_records for every consume endpoint. Only the maximum is enforced: 2000
   * passes and 2001 is rejected, while an absent value stays null and is passed on as null.
   */
  public static final int MAX_POLL_RECORDS_LIMIT = 2000;

  /**
   * The providers are dereferenced inside each handler, not in the constructor, so every request
   * asks the injector for its instance at call time.
   */
  private final Provider<TopicManager> topicManager;
  private final Provider<SimpleConsumeManager> simpleConsumeManager;

  @Inject
  public SimpleConsumeAction(
      Provider<TopicManager> topicManager,
      Provider<SimpleConsumeManager> simpleConsumeManager) {
    // Both providers are required, so a missing binding fails construction with
    // NullPointerException instead of failing at the first request.
    this.topicManager = Objects.requireNonNull(topicManager);
    this.simpleConsumeManager = Objects.requireNonNull(simpleConsumeManager);
  }

  /**
   * Reads records from one partition. The checks run in order: size limits, then the count of
   * position criteria, then parsing. So a request that gives both offset and timestamp is rejected
   * for the combination even if one of them is not numeric.
   */
  @GET
  @Path("/partitions/{partitionId}/records")
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces({MediaType.APPLICATION_JSON})
  @ResourceName("api.v3.simple-consume.1-partition")
  @PerformanceMetric("v3.simple-consume.1-partition")
  public void consumeFromPartition(
      @Suspended AsyncResponse asyncResponse,
      @PathParam("clusterId") String clusterId,
      @PathParam("topicName") String topicName,
      @PathParam("partitionId") Integer partitionId,
      @QueryParam("from_beginning") String fromBeginningParam,
      @QueryParam("offset") String offsetParam,
      @QueryParam("timestamp") String timestampParam,
      @QueryParam("max_poll_records") Integer maxPollRecords,
      @QueryParam("fetch_max_bytes") Integer fetchMaxBytes,
      @QueryParam("message_max_bytes") Integer messageMaxBytes) {
    // Zero is accepted; only negative sizes are refused.
    if (messageMaxBytes != null && messageMaxBytes < 0) {
      throw new BadRequestException("message_max_bytes cannot be negative.");
    }
    if (maxPollRecords != null && maxPollRecords > MAX_POLL_RECORDS_LIMIT) {
      throw new BadRequestException(
          String.format("max_poll_records cannot exceed the value of %d.",
              MAX_POLL_RECORDS_LIMIT));
    }
    int positionCriteriaCount =
        getPositionCriteriaCountConsumeFromPartition(
            fromBeginningParam,
            offsetParam,
            timestampParam);
    if (positionCriteriaCount > 1) {
      throw new BadRequestException(
          "At most one of 'offset', 'from_beginning' or 'timestamp' should be provided.");
    }
    // With no criteria the flag defaults to FALSE. With exactly one criterion the flag is parsed
    // from from_beginning, which yields null when that criterion was offset or timestamp. For
    // example, offset=5 gives a count of 1, fromBeginning null, offset 5 and timestamp null.
    Boolean fromBeginning = positionCriteriaCount == 0
        ? Boolean.FALSE : validateBooleanQueryParameter(fromBeginningParam);

    // Both parses reject non-numeric or negative text, and they run after the count check, so at
    // most one of offset and timestamp is non-null.
    Long offset = validateLongQueryParameter(offsetParam, "offset");
    Long timestamp = validateLongQueryParameter(timestampParam, "timestamp");

    SimpleConsumeManager manager = simpleConsumeManager.get();
    CompletableFuture<SimpleConsumeSinglePartitionResponse> responseFuture =
        checkClusterTopicExist(clusterId, topicName)
            .thenCompose(topic -> {
              validatePartitions(
                  Collections.singleton(partitionId),
                  topic.getPartitions());
              TopicPartition partition = new TopicPartition(topicName, partitionId);
              return manager.consumeFromPartition(
                  partition,
                  fromBeginning,
                  timestamp,
                  offset,
                  maxPollRecords,
                  fetchMaxBytes,
                  messageMaxBytes);
            })
            .thenApply(singlePartitionRecords ->
                SimpleConsumeSinglePartitionResponse.builder()
                    .setClusterId(clusterId)
                    .setTopicName(topicName)
                    .setPartitionData(singlePartitionRecords)
                    .build());

    // The suspended response is resumed from responseFuture via AsyncResponses.asyncResume; the
    // handler returns nothing itself.
    AsyncResponses.asyncResume(asyncResponse, responseFuture);
  }

  /**
   * Takes the same body and runs the same validation as the guarantee-progress endpoint; the two
   * differ only in the flag passed to doConsumeFromPartitions, which is false here.
   */
  @POST
  @Path("/partitions/-/records:consume")
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces({MediaType.APPLICATION_JSON})
  @ResourceName("api.v3.simple-consume.n-partitions")
  @PerformanceMetric("v3.simple-consume.n-partitions")
  public void consumeFromPartitions(
      @Suspended AsyncResponse asyncResponse,
      @PathParam("clusterId") String clusterId,
      @PathParam("topicName") String topicName,
      @Valid SimpleConsumeMultiPartitionRequest request) {
    CompletableFuture<SimpleConsumeMultiPartitionResponse> responseFuture =
        doConsumeFromPartitions(clusterId, topicName, request, false);

    AsyncResponses.asyncResume(asyncResponse, responseFuture);
  }

  /**
   * Identical to consumeFromPartitions except that guaranteeProgressForEachPartition is true; what
   * that flag changes is decided inside SimpleConsumeManager.
   */
  @POST
  @Path("/partitions/-/records:consume_guarantee_progress")
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces({MediaType.APPLICATION_JSON})
  @ResourceName("api.v3.simple-consume.n-partitions-guarantee-progress")
  @PerformanceMetric("v3.simple-consume.n-partitions-guarantee-progress")
  public void consumeFromPartitionsGuaranteeProgress(
      @Suspended AsyncResponse asyncResponse,
      @PathParam("clusterId") String clusterId,
      @PathParam("topicName") String topicName,
      @Valid SimpleConsumeMultiPartitionRequest request) {
    CompletableFuture<SimpleConsumeMultiPartitionResponse> responseFuture =
        doConsumeFromPartitions(clusterId, topicName, request, true);

    AsyncResponses.asyncResume(asyncResponse, responseFuture);
  }

  /**
   * Shared body of both POST endpoints. Payload checks run synchronously and throw before any
   * future exists; the topic lookup, partition check and read are chained after them.
   */
  private CompletableFuture<SimpleConsumeMultiPartitionResponse> doConsumeFromPartitions(
      String clusterId,
      String topicName,
      SimpleConsumeMultiPartitionRequest request,
      boolean guaranteeProgressForEachPartition) {
    // A null body is rejected with the invalid-payload error before any getter is called on it.
    if (request == null) {
      throw Errors.invalidPayloadException("Null input provided. Data is required.");
    }
    if (request.getMessageMaxBytes() != null && request.getMessageMaxBytes() < 0) {
      throw new BadRequestException("message_max_bytes cannot be negative.");
    }
    if (request.getMaxPollRecords() != null
        && request.getMaxPollRecords() > MAX_POLL_RECORDS_LIMIT) {
      throw new BadRequestException(
          String.format(
              "max_poll_records cannot exceed the value of %d.",
              MAX_POLL_RECORDS_LIMIT));
    }
    // Unlike the single-partition GET, from_beginning counts whenever it is non-null, even if
    // false. There is also no default: all three criteria may be absent and are then passed to the
    // manager as null.
    boolean isPositionCriteriaValid =
        checkPositionCriteriaInMultiPartitionRequest(
            request);
    if (!isPositionCriteriaValid) {
      throw new BadRequestException(
          "At most one of 'offsets', 'from_beginning' or 'timestamp' should be provided.");
    }
    // Every listed offset must be zero or more. The partition IDs themselves are checked only
    // after the topic is loaded.
    if (!checkOffsetsInMultiPartitionRequest(request)) {
      throw new BadRequestException("Offset must not be a negative number.");
    }
    SimpleConsumeManager manager = simpleConsumeManager.get();
    return checkClusterTopicExist(clusterId, topicName)
        .thenCompose(topic -> {
          List<PartitionOffset> offsetsList = request.getOffsets();
          // Turns the list into a map from partition ID to offset, so [{0,10},{2,0}] becomes
          // {0=10, 2=0}. A partition ID listed twice makes Collectors.toMap throw
          // IllegalStateException, which fails the returned future.
          Map<Integer, Long> offsets = offsetsList != null
              ? offsetsList.stream()
              .collect(Collectors.toMap(PartitionOffset::getPartitionId,
                  PartitionOffset::getOffset)) : null;
          List<Partition> partitions = topic.getPartitions();
          // Partition IDs are validated only when explicit offsets are given; otherwise nothing
          // names a partition and the manager gets only the count.
          if (offsets != null) {
            validatePartitions(offsets.keySet(), partitions);
          }
          // The manager receives the partition count, not the partition IDs, so a topic with 3
          // partitions passes 3 whatever the request lists.
          return manager.consumeFromMultiplePartitions(
              topicName,
              partitions.size(),
              offsets,
              request.getFromBeginning(),
              request.getTimestamp(),
              request.getMaxPollRecords(),
              request.getFetchMaxBytes(),
              request.getMessageMaxBytes(),
              guaranteeProgressForEachPartition);
        })
        .thenApply(multiPartitionRecords ->
            SimpleConsumeMultiPartitionResponse.builder()
                .setClusterId(clusterId)
                .setTopicName(topicName)
                .setPartitionDataList(multiPartitionRecords)
                .build());
  }

  /**
   * Returns the next offset for one partition, positioned from the beginning, at a timestamp, or
   * by neither. This endpoint has no offset parameter, so only two criteria are counted.
   */
  @GET
  @Path("/partitions/{partitionId}/records:offsets")
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces({MediaType.APPLICATION_JSON})
  @ResourceName("api.v3.simple-consume.offsets-1-partition")
  @PerformanceMetric("v3.simple-consume.offsets-1-partition")
  public void getOffsetsForPartition(
      @Suspended AsyncResponse asyncResponse,
      @PathParam("clusterId") String clusterId,
      @PathParam("topicName") String topicName,
      @PathParam("partitionId") Integer partitionId,
      @QueryParam("from_beginning") String fromBeginningParam,
      @QueryParam("timestamp") String timestampParam) {
    int positionCriteriaCount = 0;
    positionCriteriaCount += (fromBeginningParam != null) ? 1 : 0;
    positionCriteriaCount += (timestampParam != null) ? 1 : 0;
    if (positionCriteriaCount > 1) {
      throw new BadRequestException(
          "At most one of 'from_beginning' or 'timestamp' should be provided.");
    }
    // Same defaulting as the record endpoint: with no criteria the flag is FALSE, and with only
    // timestamp given, fromBeginning is null.
    Boolean fromBeginning = positionCriteriaCount == 0
        ? Boolean.FALSE : validateBooleanQueryParameter(fromBeginningParam);
    Long timestamp = validateLongQueryParameter(timestampParam, "timestamp");

    SimpleConsumeManager manager = simpleConsumeManager.get();
    CompletableFuture<SimpleConsumeOffsetsSinglePartitionResponse> responseFuture =
        checkClusterTopicExist(clusterId, topicName)
            .thenCompose(topic -> {
              validatePartitions(
                  Collections.singleton(partitionId),
                  topic.getPartitions());
              TopicPartition partition = new TopicPartition(topicName, partitionId);
              return manager.getOffsetForPartition(
                  partition,
                  fromBeginning,
                  timestamp);
            })
            .thenApply(nextOffset ->
                SimpleConsumeOffsetsSinglePartitionResponse.builder()
                    .setClusterId(clusterId)
                    .setTopicName(topicName)
                    .setPartitionId(partitionId)
                    .setNextOffset(nextOffset)
                    .build());

    AsyncResponses.asyncResume(asyncResponse, responseFuture);
  }

  /**
   * Returns offsets for every partition of the topic. No partition IDs are taken, so no partition
   * check runs, and the response also carries the total record count reported by the manager.
   */
  @GET
  @Path("/partitions/-/records:offsets")
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces({MediaType.APPLICATION_JSON})
  @ResourceName("api.v3.simple-consume.offsets-n-partitions")
  @PerformanceMetric("v3.simple-consume.offsets-n-partitions")
  public void getOffsetsForPartitions(
      @Suspended AsyncResponse asyncResponse,
      @PathParam("clusterId") String clusterId,
      @PathParam("topicName") String topicName,
      @QueryParam("from_beginning") String fromBeginningParam,
      @QueryParam("timestamp") String timestampParam) {
    int positionCriteriaCount = 0;
    positionCriteriaCount += (fromBeginningParam != null) ? 1 : 0;
    positionCriteriaCount += (timestampParam != null) ? 1 : 0;
    if (positionCriteriaCount > 1) {
      throw new BadRequestException(
          "At most one of 'from_beginning' or 'timestamp' should be provided.");
    }
    Boolean fromBeginning = positionCriteriaCount == 0
        ? Boolean.FALSE : validateBooleanQueryParameter(fromBeginningParam);
    Long timestamp = validateLongQueryParameter(timestampParam, "timestamp");

    SimpleConsumeManager manager = simpleConsumeManager.get();
    CompletableFuture<SimpleConsumeOffsetsMultiPartitionResponse> responseFuture =
        checkClusterTopicExist(clusterId, topicName)
            .thenCompose(topic -> {
              List<Partition> partitions = topic.getPartitions();
              return manager.getOffsetsForPartitions(
                  topicName,
                  partitions.size(),
                  fromBeginning,
                  timestamp);
            })
            .thenApply(partitionsOffsetsData ->
                SimpleConsumeOffsetsMultiPartitionResponse.builder()
                    .setClusterId(clusterId)
                    .setTopicName(topicName)
                    .setPartitionOffsetList(partitionsOffsetsData.getOffsetsList())
                    .setTotalRecords(partitionsOffsetsData.getTotalRecords())
                    .build());

    AsyncResponses.asyncResume(asyncResponse, responseFuture);
  }

  /**
   * Loads the topic through TopicManager and turns an empty Optional into the topic-not-found
   * error. That error is thrown inside thenApply, so it fails the future rather than the caller.
   * The clusterId is only forwarded to getTopic.
   */
  private CompletableFuture<Topic> checkClusterTopicExist(String clusterId, String topicName) {
    return topicManager.get()
        .getTopic(clusterId, topicName)
        .thenApply((topic) -> topic.orElseThrow(Errors::topicNotFoundException));
  }

  /**
   * Builds a lookup of the topic's partitions by ID and throws BadRequestException for the first
   * requested ID that is absent, in the requested set's iteration order. With partitions 0, 1 and
   * 2, a request for {5} yields "Cannot find partition with ID 5"; an empty requested set always
   * passes.
   */
  private static void validatePartitions(
      @Nonnull Set<Integer> requested, @Nonnull List<Partition> available) {
    Map<Integer, Partition> availableById =
        available.stream().collect(Collectors.toMap(Partition::getPartitionId, p -> p));
    for (int requestedId : requested) {
      if (!availableById.containsKey(requestedId)) {
        throw new BadRequestException("Cannot find partition with ID " + requestedId);
      }
    }
  }

  /**
   * Returns null for an absent parameter, otherwise the parsed value, which is never negative. The
   * negative check throws BadRequestException, which is not a NumberFormatException and so passes
   * through the catch unchanged. So "-3" gives the must-not-be-negative message, while "abc",
   * "1.5" or a value above Long.MAX_VALUE gives the must-be-numeric one.
   */
  private static Long validateLongQueryParameter(String paramValue, String paramName) {
    if (paramValue != null) {
      try {
        Long value = Long.valueOf(paramValue);
        if (value < 0) {
          throw new BadRequestException(
              "'" + paramName + "' must not be a negative number");
        }
        return value;
      } catch (NumberFormatException nfe) {
        throw new BadRequestException(
            "'" + paramName + "' must be numeric");
      }
    }
    return null;
  }

  /**
   * Counts the non-null criteria among offsets, from_beginning and timestamp; zero or one is
   * valid. An empty offsets list still counts, since only null is tested.
   */
  private static boolean checkPositionCriteriaInMultiPartitionRequest(
      SimpleConsumeMultiPartitionRequest request) {
    int positionCriteriaCount = 0;
    positionCriteriaCount += (request.getOffsets() != null) ? 1 : 0;
    positionCriteriaCount += (request.getFromBeginning() != null) ? 1 : 0;
    positionCriteriaCount += (request.getTimestamp() != null) ? 1 : 0;
    if (positionCriteriaCount > 1) {
      return false;
    }
    return true;
  }

  /**
   * True when there is no offsets list or every entry's offset is zero or more; the first negative
   * entry makes it false.
   */
  private static boolean checkOffsetsInMultiPartitionRequest(
      SimpleConsumeMultiPartitionRequest request) {
    if (request.getOffsets() != null) {
      List<PartitionOffset> offsets = request.getOffsets();
      for (PartitionOffset offset : offsets) {
        if (offset.getOffset() < 0) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Presence alone counts, whatever the text, so from_beginning=false still counts as a criterion
   * and rules out offset and timestamp.
   */
  private static int getPositionCriteriaCountConsumeFromPartition(
      String fromBeginningParam, String offsetParam, String timestampParam) {
    int positionCriteriaCount = 0;
    positionCriteriaCount += (fromBeginningParam != null) ? 1 : 0;
    positionCriteriaCount += (offsetParam != null) ? 1 : 0;
    positionCriteriaCount += (timestampParam != null) ? 1 : 0;
    return positionCriteriaCount;
  }

  /**
   * Boolean.valueOf yields true only for "true" in any letter case. Any other text, such as "yes"
   * or "1", gives false rather than an error, and null stays null.
   */
  private static Boolean validateBooleanQueryParameter(String paramValue) {
    if (paramValue != null) {
      return Boolean.valueOf(paramValue);
    }
    return null;
  }
}
