/*
 * Implements PaymentListener while declaring no fields or methods of its own.
 */
package adapters;

import io.PaymentListener;

public class EmptyListener implements PaymentListener {
}
