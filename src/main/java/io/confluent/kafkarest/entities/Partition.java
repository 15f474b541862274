/*
 * Immutable AutoValue holding only a partition's number, as TopicManagerImpl builds it from a
 * topic description.
 */
package io.confluent.kafkarest.entities;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class Partition {

  Partition() {}

  public abstract int getPartitionId();

  public static Partition create(int partitionId) {
    return new AutoValue_Partition(partitionId);
  }
}
