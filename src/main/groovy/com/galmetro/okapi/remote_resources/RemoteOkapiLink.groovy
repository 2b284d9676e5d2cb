package com.galmetro.okapi.remote_resources

/** A link to a resource held by another Okapi module; remoteIdFetched holds its fetched value or a Future of it. */
class RemoteOkapiLink {
  String id
  Long version
  String remoteId
  Object remoteIdFetched
}
