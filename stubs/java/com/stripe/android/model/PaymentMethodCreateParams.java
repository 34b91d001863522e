/*
 * Stand-in for the Stripe Android SDK (not served here; a billing service): a card and its
 * holder, to be saved as a payment method.
 */
package com.stripe.android.model;

public class PaymentMethodCreateParams {

    private final Card card;
    private final PaymentMethod.BillingDetails billingDetails;

    private PaymentMethodCreateParams(Card card, PaymentMethod.BillingDetails billingDetails) {
        this.card = card;
        this.billingDetails = billingDetails;
    }

    public static PaymentMethodCreateParams create(Card card, PaymentMethod.BillingDetails billingDetails) {
        return new PaymentMethodCreateParams(card, billingDetails);
    }

    public Card getCard() {
        return card;
    }

    /** A card's number, expiry and security code, as the card widget checked them. */
    public static class Card {
        private final String number;
        final int expiryMonth, expiryYear;
        final String cvc;

        public Card(String number, int expiryMonth, int expiryYear, String cvc) {
            this.number = number;
            this.expiryMonth = expiryMonth;
            this.expiryYear = expiryYear;
            this.cvc = cvc;
        }

        /** The brand by the number's first digit. */
        public String getBrand() {
            switch (number.charAt(0)) {
                case '3':
                    return "amex";
                case '4':
                    return "visa";
                case '5':
                    return "mastercard";
                default:
                    return "unknown";
            }
        }

        public String getLast4() {
            return number.substring(number.length() - 4);
        }
    }
}
