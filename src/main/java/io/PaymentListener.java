package io;

/**
 * Told of payment events; an implementation answers only those it needs, so every method it may
 * get has a default body.
 */
public interface PaymentListener {
}
