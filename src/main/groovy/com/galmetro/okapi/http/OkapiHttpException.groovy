package com.galmetro.okapi.http

/** An error status from Okapi, with the response body as its message. */
class OkapiHttpException extends RuntimeException {
  final int statusCode

  OkapiHttpException(int statusCode, String body) {
    super(body)
    this.statusCode = statusCode
  }
}
