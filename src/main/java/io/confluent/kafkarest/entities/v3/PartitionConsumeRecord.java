/*
 * Turns one consumed Kafka record into a JSON-ready value holding its partition, offset, timestamp
 * and timestamp type, headers, key and value. fromConsumerRecord decodes key and value through
 * SimpleConsumeKeyValueDeserializer.jsonFromBytes, unless an optional byte limit drops them. A
 * dropped part becomes null and is flagged in ExceededFields, which is attached only when at least
 * one part was dropped. listFromConsumerRecordList converts a whole batch, and fromJson rebuilds a
 * record from JSON with key and value as strings. Headers keep raw bytes and are written as binary
 * JSON values.
 */
package io.confluent.kafkarest.entities.v3;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.BinaryNode;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;

import io.confluent.kafkarest.utils.SimpleConsumeKeyValueDeserializer;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.Headers;

@AutoValue
public abstract class PartitionConsumeRecord {

  /**
   * Holds which parts of the record were left out for exceeding the byte limit, so a JSON null key
   * or value can be told apart from a record that really had none.
   */
  public static class ExceededFields {

    /**
     * The parameter order is value first, then key, and the call in fromConsumerRecord passes the
     * flags in that same order.
     */
    @JsonCreator
    public ExceededFields(
        @JsonProperty("value") boolean value, @JsonProperty("key") boolean key){
      this.key = key;
      this.value = value; 
    }

    @Nullable
    @JsonProperty("key")
    private boolean key;

    @Nullable
    @JsonProperty("value")
    private boolean value;

  }

  @JsonProperty("partition_id")
  public abstract int getPartitionId();
  
  @JsonProperty("offset")
  public abstract long getOffset();
  
  @JsonProperty("timestamp")
  public abstract long getTimestamp();

  @Nullable
  @JsonProperty("key")
  public abstract Object getKey();

  @Nullable
  @JsonProperty("value")
  public abstract Object getValue();
  
  @Nullable
  @JsonProperty("timestamp_type")
  public abstract TimestampType getTimestampType();
  
  @JsonProperty("headers")
  public abstract List<Header> getHeaders();

  /**
   * NON_NULL omits "exceeded_fields" entirely when nothing was over the limit, because the
   * property is set only in that case.
   */
  @Nullable
  @JsonProperty("exceeded_fields")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public abstract ExceededFields getExceededFields();
  
  public static Builder builder() {
    return new AutoValue_PartitionConsumeRecord.Builder();
  }

  /**
   * A null messageMaxBytes disables the check. With a limit of 100, a 40-byte key and a 150-byte
   * value give isValueExceeded true and isKeyExceeded false. The result is
   * ExceededFields(value=true, key=false), a null value and a decoded key. The test is strictly
   * greater than, so a part of exactly 100 bytes is kept.
   */
  static PartitionConsumeRecord fromConsumerRecord(
      ConsumerRecord<byte[], byte[]> consumerRecord, Integer  messageMaxBytes) {
    Builder builder = PartitionConsumeRecord.builder()
        .setPartitionId(consumerRecord.partition())
        .setOffset(consumerRecord.offset())
        .setTimestamp(consumerRecord.timestamp())
        .setTimestampType(
            TimestampType.fromKafkaTimestampType(consumerRecord.timestampType()))
        .setHeaders(Header.listFromKafkaHeaders(consumerRecord.headers()));
    
    boolean isKeyExceeded = false;
    boolean isValueExceeded = false;
    if(messageMaxBytes != null){
      // A null key or value can never count as exceeded; it is passed on to jsonFromBytes like any
      // other part.
      if(consumerRecord.key() != null && consumerRecord.key().length > messageMaxBytes){
        isKeyExceeded = true;
      }
      if(consumerRecord.value() != null && consumerRecord.value().length >  messageMaxBytes) {
        isValueExceeded = true;
      }
    }

    // Attaching the flags only when something was dropped keeps exceeded_fields absent for
    // ordinary records.
    if(isValueExceeded || isKeyExceeded){
      builder.setExceededFields(new PartitionConsumeRecord.ExceededFields(isValueExceeded,isKeyExceeded));      
    }

    if(!isValueExceeded){
      builder.setValue(SimpleConsumeKeyValueDeserializer.jsonFromBytes(consumerRecord.value()));      
    }else{
      builder.setValue(null);
    }

    if(!isKeyExceeded){
      builder.setKey(SimpleConsumeKeyValueDeserializer.jsonFromBytes(consumerRecord.key()));
    }else{
      builder.setKey(null);
    }
    
    return builder.build();
  }
  
  @JsonCreator
  static PartitionConsumeRecord fromJson(
      @JsonProperty("partition_id")
      int partitionId,
      @JsonProperty("offset")
      long offset,
      @JsonProperty("timestamp")
      long timestamp,
      
      @JsonProperty("key")
      @Nullable
      String key,
      @JsonProperty("value")
      @Nullable
      String value,
      
      @JsonProperty("timestamp_type")
      @Nullable
      TimestampType timestampType,

      @JsonProperty("headers")
      @Nullable
      List<Header> headers,

      @JsonProperty("exceeded_fields")
      @Nullable
      PartitionConsumeRecord.ExceededFields fields) {

    return PartitionConsumeRecord.builder()
        .setPartitionId(partitionId)
        .setOffset(offset)
        .setTimestamp(timestamp)        
        .setKey(key)
        .setValue(value)
        .setTimestampType(timestampType)
        .setHeaders(headers == null ? Collections.emptyList() : headers)
        .setExceededFields(fields)
        .build();
  }

  /**
   * A null list gives an empty list. The mapping runs on a parallel stream, but collect(toList())
   * keeps encounter order, so the result still follows the input order; fromConsumerRecord touches
   * no shared state.
   */
  public static List<PartitionConsumeRecord> listFromConsumerRecordList(
      List<ConsumerRecord<byte[], byte[]>> consumerRecords, Integer messageMaxBytes) {
    return consumerRecords == null
        ? Collections.emptyList()
        : consumerRecords.parallelStream()
            .map(consumerRecord -> fromConsumerRecord(consumerRecord,messageMaxBytes))
            .collect(Collectors.toList());
  }
  
  @AutoValue.Builder
  public abstract static class Builder {

    public abstract Builder setPartitionId(int partitionId);

    public abstract Builder setOffset(long offset);

    public abstract Builder setTimestamp(long timestamp);

    public abstract Builder setTimestampType(TimestampType timestampType);

    public abstract Builder setHeaders(List<Header> headers);    

    public abstract Builder setKey(Object key);

    public abstract Builder setValue(Object value);

    public abstract Builder setExceededFields(
        PartitionConsumeRecord.ExceededFields exceededFields);

    public abstract PartitionConsumeRecord build();
  }
  
  /**
   * Mirrors Kafka's record TimestampType one-to-one, so the REST output does not expose the client
   * library's enum.
   */
  public enum TimestampType {
    NO_TIMESTAMP_TYPE,
    CREATE_TIME,
    LOG_APPEND_TIME;

    /**
     * Each Kafka constant maps to the constant of the same name; any other value throws
     * IllegalArgumentException and aborts the conversion of that record.
     */
    static TimestampType fromKafkaTimestampType(
        org.apache.kafka.common.record.TimestampType kafkaTimestampType) {
      switch (kafkaTimestampType) {
        case NO_TIMESTAMP_TYPE:
          return NO_TIMESTAMP_TYPE;
        case CREATE_TIME:
          return CREATE_TIME;
        case LOG_APPEND_TIME:
          return LOG_APPEND_TIME;
        default:
          throw new IllegalArgumentException(
              "Unknown timestamp type " + kafkaTimestampType);
      }
    }
  }

  /**
   * One record header whose key is text and whose value stays as raw bytes, with an absent value
   * held as an empty Optional.
   */
  @AutoValue
  public abstract static class Header {

    public Header() {}

    @JsonProperty("key")
    public abstract String getKey();

    @JsonIgnore
    public abstract Optional<ByteString> getValue();

    /**
     * Exposes the bytes to Jackson as a BinaryNode, which is written as base64 text. NON_ABSENT
     * drops "value" from the output when the Optional is empty.
     */
    @JsonProperty("value")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    final Optional<BinaryNode> getStringValue() {
      return getValue().map(value -> BinaryNode.valueOf(value.toByteArray()));
    }

    public static Header create(String key, @Nullable ByteString value) {
      return new AutoValue_PartitionConsumeRecord_Header(key, Optional.ofNullable(value));
    }

    /**
     * Jackson decodes a base64 string into the byte[] parameter. A missing or null value becomes
     * an empty Optional through create().
     */
    @JsonCreator
    static Header fromJson(
        @JsonProperty("key") String key, @JsonProperty("value") @Nullable byte[] value) {
      return create(key, value != null ? ByteString.copyFrom(value) : null);
    }

    /**
     * Kafka headers may carry a null value, and this maps it to an empty Optional instead of
     * failing. The bytes are copied into a ByteString.
     */
    static Header fromKafkaHeader(
        @Nonnull org.apache.kafka.common.header.Header header) {
      String key = header.key();
      byte[] value = header.value();
      return create(key, value != null ? ByteString.copyFrom(value) : null);
    }

    /**
     * Keeps the headers in Kafka's iteration order, duplicate keys included, and returns an
     * immutable list.
     */
    static List<Header> listFromKafkaHeaders(@Nonnull Headers headers) {
      ImmutableList.Builder<Header> listBuilder = ImmutableList.builder();
      for (org.apache.kafka.common.header.Header header : headers) {
        listBuilder.add(fromKafkaHeader(header));
      }
      return listBuilder.build();
    }

  }
}
