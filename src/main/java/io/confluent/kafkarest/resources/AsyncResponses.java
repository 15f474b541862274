package io.confluent.kafkarest.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.ws.rs.container.AsyncResponse;

public final class AsyncResponses {

  private AsyncResponses() {}

  /**
   * Resumes the response with the future's value, or with the cause of its failure, so that it is
   * mapped like an exception thrown by the handler.
   */
  public static <T> void asyncResume(AsyncResponse asyncResponse, CompletableFuture<T> future) {
    future.whenComplete(
        (value, error) -> {
          if (error == null) {
            asyncResponse.resume(value);
          } else if (error instanceof CompletionException && error.getCause() != null) {
            asyncResponse.resume(error.getCause());
          } else {
            asyncResponse.resume(error);
          }
        });
  }
}
