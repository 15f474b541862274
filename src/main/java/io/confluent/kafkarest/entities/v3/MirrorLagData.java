/*
 * JSON form of one partition's mirror lag, written and read as {"partition": n, "lag": m}. It also
 * converts the Mirror.PartitionLag values into these entries.
 */
package io.confluent.kafkarest.entities.v3;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;

import io.confluent.kafkarest.entities.Mirror.PartitionLag;

import java.util.List;

@AutoValue
public abstract class MirrorLagData {

  MirrorLagData() {}

  @JsonProperty("partition")
  public abstract int getPartition();

  @JsonProperty("lag")
  public abstract long getLag();

  /**
   * Jackson builds instances through this factory; because the parameters are primitives, a
   * missing field reads as 0.
   */
  @JsonCreator
  public static MirrorLagData create(
      @JsonProperty("partition") int partition, @JsonProperty("lag") long lag) {
    return new AutoValue_MirrorLagData(partition, lag);
  }

  /**
   * One entry per partition lag, in input order.
   */
  public static ImmutableList<MirrorLagData> fromPartitionLagInfo(List<PartitionLag> lags) {
    // An empty input gives an empty list.
    return lags.stream()
        .map(lag -> create(lag.getPartition(), lag.getLag()))
        .collect(ImmutableList.toImmutableList());
  }
}
