package com.galmetro.okapi.remote_resources

import com.galmetro.okapi.http.OkapiHttpClient

import java.util.concurrent.ConcurrentHashMap

/** Fetches the remote resource of each link loaded for a connection source that it listens to. */
class RemoteOkapiLinkListener {
  public static final String FETCHED_PROPERTY_SUFFIX = 'Fetched'
  private static final Set<String> LISTENING = ConcurrentHashMap.newKeySet()

  private final OkapiHttpClient okapiClient

  RemoteOkapiLinkListener(OkapiHttpClient okapiClient) {
    this.okapiClient = okapiClient
  }

  static void listenForConnectionSourceName(String schema) {
    LISTENING.add(schema)
  }

  static void stopListeningForConnectionSourceName(String schema) {
    LISTENING.remove(schema)
  }

  /** Fills the link's fetched property with the pending remote value when its schema is listened to. */
  void onLoad(String schema, RemoteOkapiLink link) {
    if (!LISTENING.contains(schema) || !link.remoteId) return
    link["remoteId${FETCHED_PROPERTY_SUFFIX}"] = okapiClient.getAsync { request.uri = link.remoteId }
  }
}
