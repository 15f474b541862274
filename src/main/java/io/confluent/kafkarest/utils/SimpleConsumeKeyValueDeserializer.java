package io.confluent.kafkarest.utils;

import java.nio.charset.StandardCharsets;

public final class SimpleConsumeKeyValueDeserializer {

  private SimpleConsumeKeyValueDeserializer() {}

  /**
   * Gives the UTF-8 text of a record's key or value, as PartitionConsumeRecord writes it to JSON
   * and reads it back. A null key or value stays null.
   */
  public static Object jsonFromBytes(byte[] bytes) {
    return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
  }
}
