package services.k_int.core

/** The token of a federation lock granted to this instance. */
class FederationLock {
  String name
  String family
  String owner
  String id
}
