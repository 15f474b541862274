/*
 * Immutable AutoValue record of a mirror topic: the link it uses, the mirror and source topic
 * names, the partition count, the lag per partition, a status, an error and a time in
 * milliseconds. PartitionLag holds one partition's lag, and MirrorLagData turns a list of them
 * into response entries. No field is nullable, so create rejects any null argument.
 */
package io.confluent.kafkarest.entities;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;

/**
 * A mirror topic: a topic of this cluster that copies a source topic over a cluster link.
 */
@AutoValue
public abstract class Mirror {

  Mirror() {}

  public abstract String getLinkName();

  public abstract String getMirrorTopicName();

  public abstract String getSourceTopicName();

  public abstract int getNumPartitions();

  /**
   * One entry per reported partition; nothing here ties its size to numPartitions.
   */
  public abstract ImmutableList<PartitionLag> getPartitionLagList();

  public abstract MirrorStatus getMirrorStatus();

  /**
   * Not nullable: a mirror without a problem carries NO_ERROR rather than null.
   */
  public abstract MirrorTopicError getMirrorTopicError();

  public abstract long getStatusTimeMs();

  public static Mirror create(
      String linkName,
      String mirrorTopicName,
      String sourceTopicName,
      int numPartitions,
      ImmutableList<PartitionLag> partitionLagList,
      MirrorStatus mirrorStatus,
      MirrorTopicError mirrorTopicError,
      long statusTimeMs) {
    return new AutoValue_Mirror(linkName, mirrorTopicName, sourceTopicName, numPartitions,
        partitionLagList, mirrorStatus, mirrorTopicError, statusTimeMs);
  }

  /**
   * How far one partition of the mirror topic is behind its source partition.
   */
  @AutoValue
  public abstract static class PartitionLag {

    PartitionLag() {}

    public abstract int getPartition();

    public abstract long getLag();

    public static PartitionLag create(int partition, long lag) {
      return new AutoValue_Mirror_PartitionLag(partition, lag);
    }
  }

  public enum MirrorStatus {
    ACTIVE,
    PAUSED,
    STOPPED
  }

  public enum MirrorTopicError {
    NO_ERROR,
    SOURCE_TOPIC_MISSING
  }
}
