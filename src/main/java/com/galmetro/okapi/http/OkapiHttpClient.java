/*
 * HTTP verbs each configured by a Groovy closure; only GET also has an asynchronous,
 * future-returning form.
 */
package com.galmetro.okapi.http;

import groovy.lang.Closure;

import java.util.concurrent.CompletableFuture;

public interface OkapiHttpClient {

    CompletableFuture<?> getAsync(Closure<?> cl);
    Object get(Closure<?> cl);
    Object post(Closure<?> cl);
    Object put(Closure<?> cl);
    Object patch(Closure<?> cl);
    Object delete(Closure<?> cl);

}
