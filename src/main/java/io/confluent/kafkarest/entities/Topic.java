/*
 * Immutable AutoValue holding a topic's partitions, in the order the Admin client's topic
 * description lists them.
 */
package io.confluent.kafkarest.entities;

import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
public abstract class Topic {

  Topic() {}

  public abstract List<Partition> getPartitions();

  public static Topic create(List<Partition> partitions) {
    return new AutoValue_Topic(partitions);
  }
}
