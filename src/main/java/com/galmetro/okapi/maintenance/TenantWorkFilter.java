/*
 * Admits each request that names a tenant through the work barrier and holds the permit, bound to
 * the thread, for the rest of the chain. Requests without a tenant header pass straight through,
 * as do the two ordinary lifecycle paths in ordinaryLifecycle mode. A permit is forked from the
 * thread's current permit for the same tenant, or entered with a ticket left on the request by an
 * earlier dispatch, or entered fresh by tenant name. Unmanaged tenants fall through to the chain;
 * other rejections and storage errors give 503.
 */
package com.galmetro.okapi.maintenance;

import com.galmetro.okapi.maintenance.TenantWorkBarrier.Permit;
import com.galmetro.okapi.maintenance.TenantWorkBarrier.Reason;
import com.galmetro.okapi.maintenance.TenantWorkBarrier.Rejected;
import com.galmetro.okapi.maintenance.TenantWorkBarrier.Ticket;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Locale;

public final class TenantWorkFilter implements Filter {
  /**
   * Request attribute key holding the ticket, so a later dispatch of the same request enters the
   * barrier with that ticket rather than the tenant name.
   */
  private static final String TICKET = TenantWorkFilter.class.getName();

  private final TenantWorkBarrier barrier;
  /**
   * When true, /_/tenant and /_/tenant/disable bypass the barrier, and every other tenant request
   * first calls trackExisting.
   */
  private final boolean ordinaryLifecycle;

  public TenantWorkFilter(TenantWorkBarrier barrier) {
    this(barrier, false);
  }

  public TenantWorkFilter(TenantWorkBarrier barrier, boolean ordinaryLifecycle) {
    this.barrier = barrier;
    this.ordinaryLifecycle = ordinaryLifecycle;
  }

  @Override
  public void doFilter(ServletRequest rawRequest, ServletResponse response, FilterChain chain)
    throws IOException, ServletException {
    var request = (HttpServletRequest) rawRequest;
    var rawTenant = request.getHeader("X-Okapi-Tenant");
    if (rawTenant == null || rawTenant.isBlank()) {
      chain.doFilter(rawRequest, response);
      return;
    }
    // The header is trimmed and lowercased, so " Diku " and "diku" are admitted as the same
    // tenant.
    var tenant = rawTenant.trim().toLowerCase(Locale.ROOT);
    // The decoded path without path parameters, as the container routes it.
    var path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
    if (
      ordinaryLifecycle &&
      (path.equals("/_/tenant") || path.equals("/_/tenant/disable"))
    ) {
      chain.doFilter(rawRequest, response);
      return;
    }

    Permit permit;
    try {
      if (ordinaryLifecycle) barrier.trackExisting(tenant);
      var ticket = (Ticket) request.getAttribute(TICKET);
      var current = TenantWorkContext.current();
      // A ticket left by an earlier dispatch must belong to the same tenant; otherwise the request
      // gets 400.
      if (ticket != null && !ticket.tenant().equals(tenant)) {
        throw new IllegalArgumentException("Tenant changed during dispatch");
      }
      // Nested work on a thread already holding this tenant's permit forks it instead of entering
      // the barrier again.
      if (current != null && current.ticket().tenant().equals(tenant)) {
        permit = current.fork();
      } else {
        permit = ticket == null ? barrier.enter(tenant) : barrier.enter(ticket);
      }
      // Replaces any earlier ticket with the new permit's ticket for later dispatches.
      request.setAttribute(TICKET, permit.ticket());
    } catch (Rejected rejected) {
      // Requests for UNMANAGED tenants run without a permit; any other reason is 503.
      if (rejected.reason() == Reason.UNMANAGED) chain.doFilter(rawRequest, response);
      else ((HttpServletResponse) response).sendError(
        HttpServletResponse.SC_SERVICE_UNAVAILABLE,
        "Tenant unavailable for application work"
      );
      return;
    } catch (SQLException unexpected) {
      ((HttpServletResponse) response).sendError(
        HttpServletResponse.SC_SERVICE_UNAVAILABLE,
        "Tenant admission unavailable"
      );
      return;
    } catch (IllegalArgumentException invalid) {
      ((HttpServletResponse) response).sendError(
        HttpServletResponse.SC_BAD_REQUEST,
        "Invalid tenant"
      );
      return;
    }

    // Resources close in reverse order, so the thread's previous permit is restored before this
    // permit closes, whether the chain returns or throws.
    try (permit; var ignored = TenantWorkContext.bind(permit)) {
      // Admitted requests may not reach tenant lifecycle paths; in ordinaryLifecycle mode the two
      // exact paths were let through earlier, but others under /_/tenant/ still get 409.
      if (path.equals("/_/tenant") || path.startsWith("/_/tenant/")) {
        ((HttpServletResponse) response).sendError(
          HttpServletResponse.SC_CONFLICT,
          "Managed tenant lifecycle requires maintenance operation"
        );
        return;
      }
      // Async is refused because the permit closes when doFilter returns, so processing that
      // continued after return would run outside it.
      var continuationAware = new HttpServletRequestWrapper(request) {
        @Override
        public boolean isAsyncSupported() {
          return false;
        }

        @Override
        public AsyncContext startAsync() {
          throw asyncUnsupported();
        }

        @Override
        public AsyncContext startAsync(
          ServletRequest servletRequest,
          ServletResponse servletResponse
        ) {
          throw asyncUnsupported();
        }

        private IllegalStateException asyncUnsupported() {
          return new IllegalStateException(
            "Servlet async is not qualified for managed tenant maintenance"
          );
        }
      };
      chain.doFilter(continuationAware, response);
    }
  }
}
