/*
 * Builds the JAX-RS exceptions that handlers throw; Jersey turns them into a 404 or a 400 response
 * that carries the given text.
 */
package io.confluent.kafkarest;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;

public final class Errors {

  private Errors() {}

  public static NotFoundException topicNotFoundException() {
    return new NotFoundException("Topic not found.");
  }

  public static BadRequestException invalidPayloadException(String message) {
    return new BadRequestException("Invalid payload: " + message);
  }
}
