/*
 * Common base for v3 entities: each has a kind string and a Metadata whose self field is written
 * under "metadata". Subclass builders extend Builder with their own type as B, so setKind and
 * setMetadata return the subclass builder and calls keep chaining.
 */
package io.confluent.kafkarest.entities.v3;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

/**
 * The base of a v3 resource: its kind, and metadata that links to itself.
 */
public abstract class Resource {

  /**
   * Package-private, so only classes of this package can extend it.
   */
  Resource() {}

  @JsonProperty("kind")
  public abstract String getKind();

  @JsonProperty("metadata")
  public abstract Metadata getMetadata();

  public abstract static class Builder<B extends Builder<B>> {

    Builder() {}

    public abstract B setKind(String kind);

    public abstract B setMetadata(Metadata metadata);
  }

  @AutoValue
  public abstract static class Metadata {

    Metadata() {}

    @JsonProperty("self")
    public abstract String getSelf();

    public static Builder builder() {
      return new AutoValue_Resource_Metadata.Builder();
    }

    @JsonCreator
    static Metadata fromJson(@JsonProperty("self") String self) {
      return builder().setSelf(self).build();
    }

    @AutoValue.Builder
    public abstract static class Builder {

      Builder() {}

      public abstract Builder setSelf(String self);

      public abstract Metadata build();
    }
  }
}
