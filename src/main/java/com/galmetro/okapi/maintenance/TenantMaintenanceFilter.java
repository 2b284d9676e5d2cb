/*
 * Serves one authenticated JSON command endpoint for tenant maintenance and passes every other
 * path down the filter chain. A request must pass, in order, the enabled check, a bearer-token
 * hash match, POST, a JSON content type and an 8192-byte limit before parsing. The command name
 * fixes the exact set of top-level fields, and tenantId must match the single X-Okapi-Tenant
 * header. Status goes straight to the barrier; other commands build a Close and go to the barrier
 * or, for create, verify and purge, to the optional Reconstruction. Every outcome is written back
 * as JSON.
 */
package com.galmetro.okapi.maintenance;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public final class TenantMaintenanceFilter implements Filter {
  public static final String PATH = "/_foundry/internal/v1/tenant-maintenance";
  /**
   * Rejects objects with repeated keys and any content after the first value, so one body cannot
   * carry two values for a field or a second appended document.
   */
  private static final ObjectMapper JSON = new ObjectMapper()
    .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)
    .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
  /**
   * Exact field sets per command family, compared with equals, so a body with one field missing or
   * one extra fails. CLOSE adds the operation coordinates to BASE; RESUME and EFFECT each extend
   * CLOSE.
   */
  private static final Set<String> BASE = Set.of("contractVersion", "command", "tenantId");
  private static final Set<String> CLOSE = Set.of(
    "contractVersion",
    "command",
    "tenantId",
    "operationId",
    "generation",
    "backendRuntimeRef"
  );
  private static final Set<String> RESUME = Set.of(
    "contractVersion",
    "command",
    "tenantId",
    "operationId",
    "generation",
    "backendRuntimeRef",
    "nextGeneration"
  );
  private static final Set<String> EFFECT = Set.of(
    "contractVersion",
    "command",
    "tenantId",
    "operationId",
    "generation",
    "backendRuntimeRef",
    "targetRuntimeRef",
    "tenantParameters"
  );

  /**
   * Performs a create, verify or purge step with the parsed flags and a command carrying their
   * SHA-256 intent hash. Its exceptions are mapped like any other: Rejected to 409,
   * IllegalArgumentException to 400, SQLException and the rest to 503.
   */
  @FunctionalInterface
  public interface Reconstruction {
    TenantWorkBarrier.Effect execute(
      TenantWorkBarrier.EffectCommand command,
      Map<String, Boolean> parameters
    ) throws Exception;
  }

  private final TenantWorkBarrier barrier;
  private final Reconstruction reconstruction;
  /**
   * Raw 32-byte SHA-256 of the expected bearer token, or null when the endpoint is disabled; the
   * token itself is not stored.
   */
  private final byte[] expectedTokenHash;

  /**
   * Without a Reconstruction, create, verify and purge commands are answered with 400.
   */
  public TenantMaintenanceFilter(TenantWorkBarrier barrier, String tokenSha256) {
    this(barrier, tokenSha256, null);
  }

  public TenantMaintenanceFilter(
    TenantWorkBarrier barrier,
    String tokenSha256,
    Reconstruction reconstruction
  ) {
    this.reconstruction = reconstruction;
    this.barrier = Objects.requireNonNull(barrier);
    // A null or blank hash disables the endpoint, so every request to PATH gets 404, instead of
    // failing construction; a non-blank value must be exactly 64 hex digits, which parse to 32
    // bytes.
    if (tokenSha256 == null || tokenSha256.isBlank()) {
      expectedTokenHash = null;
    } else {
      if (!tokenSha256.matches("[a-fA-F0-9]{64}")) {
        throw new IllegalArgumentException("Invalid executor credential hash");
      }
      expectedTokenHash = HexFormat.of().parseHex(tokenSha256);
    }
  }

  @Override
  public void doFilter(ServletRequest rawRequest, ServletResponse rawResponse, FilterChain chain)
    throws IOException, ServletException {
    var request = (HttpServletRequest) rawRequest;
    var response = (HttpServletResponse) rawResponse;
    // Path relative to the context: for context /app and URI
    // /app/_foundry/internal/v1/tenant-maintenance this yields PATH. The match is exact, so a
    // trailing slash or extra segment goes to the chain.
    var path = request.getRequestURI().substring(request.getContextPath().length());
    if (!PATH.equals(path)) {
      chain.doFilter(rawRequest, rawResponse);
      return;
    }

    // Set before any outcome so error and success replies alike are not cached.
    response.setHeader("Cache-Control", "no-store");
    // The disabled check comes first and authentication second, so a caller without the token sees
    // 401 whatever method, content type or body it sends.
    if (expectedTokenHash == null) {
      error(response, HttpServletResponse.SC_NOT_FOUND, "Maintenance endpoint disabled");
      return;
    }
    if (!authenticated(request)) {
      error(response, HttpServletResponse.SC_UNAUTHORIZED, "Executor authentication required");
      return;
    }
    if (!"POST".equals(request.getMethod())) {
      response.setHeader("Allow", "POST");
      error(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, "POST required");
      return;
    }
    var contentType = request.getContentType();
    // Only the media type before any parameters is compared, case-insensitively, so
    // application/json; charset=utf-8 is accepted.
    if (contentType == null || !contentType.split(";", 2)[0].trim()
      .equalsIgnoreCase("application/json")) {
      error(response, HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, "JSON required");
      return;
    }
    // Read one byte past the limit to detect oversized commands
    var body = request.getInputStream().readNBytes(8193);
    // A body of exactly 8192 bytes is accepted; 8193 bytes read means the body was larger, and the
    // rest is left unread.
    if (body.length > 8192) {
      error(response, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "Command too large");
      return;
    }

    try {
      // An empty body or a non-object JSON value fails the checks below, and contractVersion must
      // be the integer 1.
      var command = JSON.readTree(body);
      if (
        command == null ||
        !command.isObject() ||
        number(command, "contractVersion") != 1
      ) {
        throw new IllegalArgumentException();
      }
      var action = string(command, "command");
      // Unknown command names throw here and become 400 like every other malformed input.
      var fields = switch (action) {
        case "status" -> BASE;
        case "close", "drain", "operationStatus" -> CLOSE;
        case "resumeUnchanged", "resumeRebuilt" -> RESUME;
        case "create", "verify", "purge" -> EFFECT;
        default -> throw new IllegalArgumentException();
      };
      // Field order does not matter, but any unknown or missing name fails the equality check;
      // repeated names already failed during parsing.
      var received = new HashSet<String>();
      for (var iterator = command.fieldNames(); iterator.hasNext();) {
        received.add(iterator.next());
      }
      if (!received.equals(fields)) {
        throw new IllegalArgumentException();
      }
      var tenant = string(command, "tenantId");
      // Exactly one X-Okapi-Tenant header, equal to tenantId case-sensitively; no trimming or
      // lowercasing is applied here, so Diku in one and diku in the other is rejected.
      var tenants = request.getHeaders("X-Okapi-Tenant");
      if (
        tenants == null ||
        !tenants.hasMoreElements() ||
        !tenant.equals(tenants.nextElement()) ||
        tenants.hasMoreElements()
      ) {
        throw new IllegalArgumentException();
      }

      Object result;
      if ("status".equals(action)) result = barrier.status(tenant);
      else {
        var operationValue = string(command, "operationId");
        var operationId = UUID.fromString(operationValue);
        // Only the canonical lowercase form is accepted, because UUID.fromString also parses
        // uppercase or shortened groups that would not round-trip to the same text.
        if (!operationId.toString().equals(operationValue)) throw new IllegalArgumentException();
        // generation must be a non-negative integer that fits a long; see number.
        var close = new TenantWorkBarrier.Close(
          tenant,
          number(command, "generation"),
          string(command, "backendRuntimeRef"),
          operationId
        );
        result = switch (action) {
          case "close" -> barrier.closeAdmission(close);
          // Each drain request first calls acknowledgeClosed for the tenant and then returns the
          // result of tryDrain; a Rejected from either becomes 409.
          case "drain" -> {
            barrier.acknowledgeClosed(tenant);
            yield barrier.tryDrain(close);
          }
          case "operationStatus" -> barrier.operationEffects(close);
          // nextGeneration is validated like generation, but this filter does not compare the two
          // values.
          case "resumeUnchanged" -> barrier.resumeUnchanged(
            close,
            number(command, "nextGeneration")
          );
          case "resumeRebuilt" -> barrier.resumeRebuilt(
            close,
            number(command, "nextGeneration")
          );
          case "create", "verify", "purge" -> {
            if (reconstruction == null) throw new IllegalArgumentException();
            var rawParameters = command.get("tenantParameters");
            // At most two entries, each key loadReference or loadSample with a JSON boolean value;
            // since repeated keys fail in parsing, the only accepted shapes are {} and one or both
            // flags.
            if (rawParameters == null || !rawParameters.isObject() || rawParameters.size() > 2) {
              throw new IllegalArgumentException();
            }
            // A TreeMap sorts its keys, so {"loadSample":true,"loadReference":false} and the
            // reversed order both serialize, and hash, as
            // {"loadReference":false,"loadSample":true}.
            Map<String, Boolean> parameters = new TreeMap<>();
            for (
              var iterator = rawParameters.fields();
              iterator.hasNext();
            ) {
              var field = iterator.next();
              if (
                !Set.of("loadReference", "loadSample").contains(field.getKey()) ||
                !field.getValue().isBoolean()
              ) {
                throw new IllegalArgumentException();
              }
              parameters.put(field.getKey(), field.getValue().booleanValue());
            }
            // The intent is the 64-character lowercase hex SHA-256 of that canonical JSON; an
            // empty map hashes the text {}.
            var intent = HexFormat.of().formatHex(
              MessageDigest.getInstance("SHA-256")
                .digest(JSON.writeValueAsBytes(parameters))
            );
            // The command name becomes its Step constant by uppercasing, e.g. purge to PURGE; the
            // reconstruction receives a read-only view of the same parameters.
            yield reconstruction.execute(
              new TenantWorkBarrier.EffectCommand(
                close,
                TenantWorkBarrier.Step.valueOf(action.toUpperCase(Locale.ROOT)),
                string(command, "targetRuntimeRef"),
                intent
              ),
              Collections.unmodifiableMap(parameters)
            );
          }
          default -> throw new IllegalArgumentException();
        };
      }
      // Success is always 200 with the barrier or reconstruction result serialized as JSON,
      // whatever its type.
      response.setStatus(HttpServletResponse.SC_OK);
      response.setContentType("application/json");
      JSON.writeValue(response.getOutputStream(), result);
    } catch (TenantWorkBarrier.Rejected rejected) {
      // Rejections become 409 carrying only the reason's constant name.
      error(response, HttpServletResponse.SC_CONFLICT, rejected.reason().name());
    } catch (SQLException unexpected) {
      // Storage failures are reported as 503 without the SQL message.
      error(response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Maintenance storage unavailable");
    } catch (IllegalArgumentException | ArithmeticException | JsonProcessingException invalid) {
      // Every validation failure, including duplicate keys, trailing tokens and malformed JSON,
      // gets the same generic 400 text.
      error(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid maintenance command");
    } catch (Exception failed) {
      // Any other exception, such as one from a reconstruction step, is 503 with fixed text; the
      // cause is not exposed.
      error(
        response,
        HttpServletResponse.SC_SERVICE_UNAVAILABLE,
        "Maintenance effect failed; inspect its receipt before retrying"
      );
    }
  }

  /**
   * Requires exactly one Authorization header of the form Bearer followed by a non-empty token, at
   * most 4096 characters in all; the token's UTF-8 SHA-256 is compared with MessageDigest.isEqual,
   * whose running time does not depend on where the bytes differ.
   */
  private boolean authenticated(HttpServletRequest request) {
    var values = request.getHeaders("Authorization");
    if (values == null || !values.hasMoreElements()) return false;
    var header = values.nextElement();
    if (header == null || values.hasMoreElements()) return false;
    if (!header.startsWith("Bearer ") || header.length() > 4096 || header.length() == 7) return false;
    try {
      var presented = MessageDigest.getInstance("SHA-256")
        .digest(header.substring(7).getBytes(StandardCharsets.UTF_8));
      return MessageDigest.isEqual(expectedTokenHash, presented);
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  /**
   * Accepts only integral JSON numbers that fit a long and are zero or more; 1.0, "1", -1 and 2^64
   * are all rejected with IllegalArgumentException.
   */
  private static long number(JsonNode body, String field) {
    var value = body.get(field);
    if (
      value == null ||
      !value.isIntegralNumber() ||
      !value.canConvertToLong() ||
      value.longValue() < 0
    ) {
      throw new IllegalArgumentException();
    }
    return value.longValue();
  }

  /**
   * Only non-blank JSON strings pass; a number or null fails, and the text is returned untrimmed.
   */
  private static String string(JsonNode body, String field) {
    var value = body.get(field);
    if (value == null || !value.isTextual() || value.textValue().isBlank()) {
      throw new IllegalArgumentException();
    }
    return value.textValue();
  }

  /**
   * Every failure reply has the same JSON shape, {"error": message}.
   */
  private static void error(HttpServletResponse response, int status, String message) throws IOException {
    response.setStatus(status);
    response.setContentType("application/json");
    JSON.writeValue(response.getOutputStream(), Map.of("error", message));
  }
}
